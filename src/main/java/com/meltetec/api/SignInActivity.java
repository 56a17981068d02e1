/*
 * Base class whose one helper lets ApiKeyAuthActivity and OAuthActivity finish sign-in the same
 * way.
 */
package com.meltetec.api;

import android.app.Activity;

import com.meltetec.util.Util;

/**
 * A sign-in screen. It hands the key it has produced to Util.authSucceededWithApiKey, which stores
 * the account asynchronously and closes the screen once that account is stored, or is found
 * already stored.
 */
public abstract class SignInActivity extends Activity {

	/**
	 * Package-private, so only classes in com.meltetec.api, such as its subclasses, can call it.
	 */
	void signedIn(String key) {
		Util.authSucceededWithApiKey(key, this);
	}
}
