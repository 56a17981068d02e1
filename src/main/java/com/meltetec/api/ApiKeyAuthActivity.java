/*
 * Checks a typed API key by calling getAccountDetails with it. When the answer carries no error,
 * it passes that same trimmed key to signedIn, which stores it as the current account. An empty
 * field, a refused key or a failed request each show only an alert and leave the screen open for
 * another try.
 */
package com.meltetec.api;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.meltetec.R;
import com.meltetec.util.Util;

import org.json.JSONObject;

/**
 * Signs in with an API key. The key is checked with the API first; an accepted key is stored as
 * the current account, and the screen closes once it is stored.
 */
public class ApiKeyAuthActivity extends SignInActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apikey_login);

		findViewById(R.id.connect_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String key = ((EditText) findViewById(R.id.apikey)).getText().toString().trim();
				if(key.length() == 0) {
					Util.showAlert(ApiKeyAuthActivity.this, "Invalid API Key", "Please enter your API key.");
					return;
				}

				// ChimpBot takes its datacenter from the key's text after the last '-' and adds
				// the key as the apikey parameter itself, so null params are enough here.
				new ChimpBot(key).call("getAccountDetails", null, new JsonHttpResponseHandler() {
					// A refused key still answers HTTP 200, with an "error" message.
					@Override
					public void onSuccess(JSONObject response) {
						if(response.has("error")) {
							Util.showAlert(ApiKeyAuthActivity.this, "Invalid API Key", response.optString("error"));
							return;
						}
						FlurryAgent.logEvent("logged_in_with_apikey");
						signedIn(key);
					}

					@Override
					public void onFailure(Throwable e) {
						Util.showAlert(ApiKeyAuthActivity.this, "Network Trouble", "Unable to reach MailChimp right now.");
					}
				});
			}
		});
	}
}
