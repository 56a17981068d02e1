/*
 * Robolectric tests of how a user gets into the app: the launcher screen's choice between login
 * and main screen, sign-in with an API key, and sign-in through the OAuth web page. Each test
 * reads the outcome from the screens each activity started, from Util's stored preferences and
 * from its current account details. The OAuth helper posts the sign-in form itself over HTTP. It
 * then hands the redirect to the page's WebViewClient, as the WebView would.
 */
package com.meltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TextView;

import com.meltetec.api.ApiKeyAuthActivity;
import com.meltetec.api.OAuthActivity;
import com.meltetec.util.Util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {
	// Guards the launcher: login screen without an account, main screen with its tabs and menu with one.
	@Test
	public void launcherOpensLoginOrMainScreen() {
		LoginActivity login = start(LoginActivity.class, new Intent());
		assertFalse(login.isFinishing());
		login.findViewById(R.id.signup_button).performClick();
		Intent next = nextStarted(login);
		assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(login.getString(R.string.signup_url), next.getStringExtra("url"));
		// A second nextStarted giving null shows that the signup click started the browser screen
		// once only.
		assertNull(nextStarted(login));

		signIn(ANN, ANN_KEY);
		login = start(LoginActivity.class, new Intent());
		// With an account stored, the login screen finishes at once. The intent it started is
		// passed to the main screen, so that screen opens as the launcher would open it.
		assertTrue(login.isFinishing());
		MainActivity main = start(MainActivity.class, nextStarted(login));
		TabWidget tabs = main.getTabWidget();
		String[] names = { "Chatter", "Reports", "Lists" };
		// Tab order is checked here: index 0, 1 and 2 must carry Chatter, Reports and Lists. Each
		// name is read from the android.R.id.title view of its tab indicator.
		for (int i = 0; i < 3; i++) assertEquals(names[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
		assertTrue(main.getCurrentActivity() instanceof ChatterActivity);

		// items and screens are parallel arrays: the menu item at index i must start the screen at
		// index i, so both arrays change together.
		int[] items = { R.id.subscribe_item, R.id.accounts_item, R.id.passcode_item, R.id.rewards_item, R.id.mailchimp_item };
		Class<?>[] screens = { SelectListActivity.class, AccountsActivity.class, PasscodeSettingsActivity.class, RewardsActivity.class, MoreActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf((Activity) main).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), nextStarted(main).getComponent().getClassName());
		}
	}

	// Guards API key sign-in from the login menu: the account is stored and current with its details, and the login screen then opens the main one.
	@Test
	public void apiKeySignInOpensMainScreen() {
		// Built through a controller so that this same login screen can be paused and resumed once
		// the key is stored below.
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		shadowOf(login.get()).clickMenuItem(R.id.use_apikey);
		Intent next = nextStarted(login.get());
		assertEquals(ApiKeyAuthActivity.class.getName(), next.getComponent().getClassName());

		ApiKeyAuthActivity auth = start(ApiKeyAuthActivity.class, next);
		((EditText) auth.findViewById(R.id.apikey)).setText(ANN_KEY);
		auth.findViewById(R.id.connect_button).performClick();
		// The key is not checked within the click, so the test waits for the screen to finish
		// before it reads what was stored.
		waitUntil(auth::isFinishing);
		assertEquals(ANN, Util.getStringPref(Util.ACCOUNTS_CURRENT_USERNAME_PREFS_KEY));
		assertEquals(ANN_KEY, Util.getStringPref(Util.ACCOUNTS_CURRENT_API_KEY_PREFS_KEY));
		assertEquals(ANN, Util.currentAccountDetails.optString("username"));
		// Resuming makes the login screen look at the stored account again. Only now, with an
		// account present, does it forward to the main screen.
		login.pause().resume();
		assertEquals(MainActivity.class.getName(), nextStarted(login.get()).getComponent().getClassName());
	}

	// Guards re-adding a stored account: the sign-in screen closes; the accounts, the current one and its details stay.
	@Test
	public void storedAccountSignInChangesNothing() {
		signIn(ANN, ANN_KEY);
		signIn(BOB, BOB_KEY);
		ApiKeyAuthActivity auth = start(ApiKeyAuthActivity.class, new Intent());
		((EditText) auth.findViewById(R.id.apikey)).setText(ANN_KEY);
		auth.findViewById(R.id.connect_button).performClick();
		waitUntil(auth::isFinishing);
		// Each name appears once, so the repeated key made no second entry. The current account
		// stays the last one signed in.
		assertEquals("[annlee, bobshop]", AccountsTest.usernames());
		assertEquals(BOB, Util.getStringPref(Util.ACCOUNTS_CURRENT_USERNAME_PREFS_KEY));
		assertNull(Util.currentAccountDetails);
	}

	// Guards the refusal of an empty or unknown key: alert, nothing stored.
	@Test
	public void wrongKeyShowsRefusal() {
		ApiKeyAuthActivity auth = start(ApiKeyAuthActivity.class, new Intent());
		auth.findViewById(R.id.connect_button).performClick();
		assertEquals("Please enter your API key.", alertMessage());
		ShadowDialog.getLatestDialog().dismiss();
		((EditText) auth.findViewById(R.id.apikey)).setText("nope-us2");
		auth.findViewById(R.id.connect_button).performClick();
		assertTrue(alertMessage().startsWith("Invalid API key"));
		assertEquals(0, Util.getLoggedInAccounts().size());
	}

	// Guards OAuth sign-in from the connect button: the sign-in page's redirect ends in a stored, current account.
	@Test
	public void oauthSignInStoresAccount() throws Exception {
		OAuthActivity auth = oauth("username=annlee&allow=Log+in");
		waitUntil(auth::isFinishing);
		assertEquals(ANN, Util.getStringPref(Util.ACCOUNTS_CURRENT_USERNAME_PREFS_KEY));
		assertEquals(ANN_KEY, Util.getStringPref(Util.ACCOUNTS_CURRENT_API_KEY_PREFS_KEY));
	}

	// Guards the OAuth refusal: alert, nothing stored.
	@Test
	public void oauthDenialShowsAlert() throws Exception {
		OAuthActivity auth = oauth("username=annlee&deny=Deny");
		assertEquals("Access was not granted.", alertMessage());
		assertFalse(auth.isFinishing());
		assertEquals(0, Util.getLoggedInAccounts().size());
	}

	/** Opens the sign-in page as the connect button does, posts its form and hands the redirect to the page's client. */
	static OAuthActivity oauth(String fields) throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		login.findViewById(R.id.connect_button).performClick();
		OAuthActivity auth = start(OAuthActivity.class, nextStarted(login));
		WebView web = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
		// page[0] is the form's address and page[1] its query. The query goes back as the POST
		// body with the test's fields appended, for example "&username=annlee&allow=Log+in".
		String[] page = shadowOf(web).getLastLoadedUrl().split("\\?");
		HttpURLConnection post = (HttpURLConnection) new URL(page[0]).openConnection(Proxy.NO_PROXY);
		// Redirects are not followed, so the 302 and its Location header stay readable and can be
		// given to the WebViewClient.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) { out.write((page[1] + "&" + fields).getBytes()); }
		assertEquals(302, post.getResponseCode());
		// true means the client took the redirect over instead of letting the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, post.getHeaderField("Location")));
		return auth;
	}
}
