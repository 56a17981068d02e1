package com.meltetec.api;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.meltetec.util.Util;

/**
 * A sign-in screen. It hands the key it has produced to Util.authSucceededWithApiKey, which stores
 * the account asynchronously, and closes once that account is current.
 */
public abstract class SignInActivity extends Activity {

	/** The new account's key, set once the sign-in has produced it. */
	String apiKey = null;

	/** Held in a field because SharedPreferences keeps its listeners only weakly. */
	final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if(apiKey != null && apiKey.equals(Util.getStringPref(Util.ACCOUNTS_CURRENT_API_KEY_PREFS_KEY))) {
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.getSharedPreferences().registerOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Util.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefListener);
	}

	void signedIn(String key) {
		apiKey = key;
		Util.authSucceededWithApiKey(key);
	}
}
