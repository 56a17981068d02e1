/*
 * Drives the sign-in in three steps chained through callbacks. The WebView loads the authorize
 * page, and shouldOverrideUrlLoading catches the redirect and hands its code to exchangeCode.
 * exchangeCode posts the code to the token endpoint, then uses the token to fetch the metadata
 * whose dc completes the key. Every failed step shows the same alert and leaves the screen open;
 * only signedIn closes it.
 */
package com.meltetec.api;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meltetec.util.Util;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * Signs in with username and password through the OAuth2 code flow: the sign-in page in a
 * WebView, its redirect caught here, the code exchanged for a token, the token's datacenter read
 * from the metadata. The API key is "<token>-<dc>"; the screen closes once that account is
 * stored. Needs the "client_id" and "client_secret" extras.
 */
public class OAuthActivity extends SignInActivity {

	/** Never really loaded: the WebViewClient recognises it by prefix. */
	public static final String REDIRECT_URI = "meltetec://oauth-complete";

	/** The system property meltetec.signin.url replaces it (runs here point it at this machine). */
	final String signinUrl = System.getProperty("meltetec.signin.url", "https://login.mailchimp.com/oauth2");

	String clientId;
	String clientSecret;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the WebView is built, since both the authorize address and exchangeCode use
		// them.
		clientId = getIntent().getStringExtra("client_id");
		clientSecret = getIntent().getStringExtra("client_secret");

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every other page, the sign-in form's own steps included, loads normally inside
				// the WebView.
				if(!url.startsWith(REDIRECT_URI)) {
					return false;
				}
				// The redirect carries either the code or an error such as access_denied.
				String code = Uri.parse(url).getQueryParameter("code");
				if(code == null) {
					Util.showAlert(OAuthActivity.this, "Sign In Failed", "Access was not granted.");
				} else {
					exchangeCode(code);
				}
				// Returning true stops the WebView from trying to open the custom-scheme redirect
				// itself.
				return true;
			}
		});
		setContentView(webView);

		webView.loadUrl(signinUrl + "/authorize?response_type=code&client_id=" + Uri.encode(clientId)
				+ "&redirect_uri=" + Uri.encode(REDIRECT_URI));
	}

	private void exchangeCode(String code) {
		RequestParams params = new RequestParams();
		params.put("grant_type", "authorization_code");
		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		// The same value as in the authorize request, as the code flow expects.
		params.put("redirect_uri", REDIRECT_URI);
		params.put("code", code);

		ChimpBot.client.post(signinUrl + "/token", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				final String token = response.optString("access_token");
				if(token.length() == 0) {
					signInFailed();
					return;
				}
				Header[] headers = { new BasicHeader("Authorization", "OAuth " + token) };
				// The metadata request authenticates with the new token in an Authorization
				// header, not as a parameter.
				ChimpBot.client.get(OAuthActivity.this, signinUrl + "/metadata", headers, null, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject metadata) {
						FlurryAgent.logEvent("logged_in_with_oauth");
						// E.g. token "abc" and dc "us2" give the key "abc-us2", which ChimpBot
						// splits at the last '-' to reach the us2 datacenter.
						signedIn(token + "-" + metadata.optString("dc"));
					}

					@Override
					public void onFailure(Throwable e) {
						signInFailed();
					}
				});
			}

			@Override
			public void onFailure(Throwable e) {
				signInFailed();
			}
		});
	}

	private void signInFailed() {
		Util.showAlert(this, "Sign In Failed", "Unable to sign in right now.");
	}
}
