/*
 * Chooses the first screen: onResume sends the user straight to MainActivity and finishes whenever
 * a current API key is stored. Otherwise the layout's buttons start the OAuth sign-in, with the
 * client extras it requires, or the sign-up page in BrowserActivity, and the menu starts the API
 * key screen. Sign-in screens store the account themselves, so the same check simply runs again
 * each time this screen comes back to the front.
 */
package com.meltetec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.meltetec.api.ApiKeyAuthActivity;
import com.meltetec.api.OAuthActivity;
import com.meltetec.util.Util;

/**
 * The launcher. With a current account it opens the main screen; otherwise it offers to connect,
 * sign up, or (menu) use an API key. No passcode check here.
 */
public class LoginActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		findViewById(R.id.connect_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent("login_with_oauth");
				Intent intent = new Intent(LoginActivity.this, OAuthActivity.class);
				// OAuthActivity reads both extras in its onCreate and sends them in its authorize
				// and token requests.
				intent.putExtra("client_id", Util.AUTH_CLIENT_ID);
				intent.putExtra("client_secret", Util.AUTH_CLIENT_SECRET);
				startActivity(intent);
			}
		});

		findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent("signup");
				Intent intent = new Intent(LoginActivity.this, BrowserActivity.class);
				intent.putExtra("url", getString(R.string.signup_url));
				startActivity(intent);
			}
		});
	}

	/**
	 * Runs at start and on return from a sign-in screen, which closes only once its account is
	 * stored and current.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(Util.getStringPref(Util.ACCOUNTS_CURRENT_API_KEY_PREFS_KEY) != null) {
			startActivity(new Intent(this, MainActivity.class));
			// finish() takes this screen off the back stack, so backing out of MainActivity does
			// not land here again.
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.login_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.use_apikey) {
			FlurryAgent.logEvent("login_with_apikey");
			startActivity(new Intent(this, ApiKeyAuthActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
