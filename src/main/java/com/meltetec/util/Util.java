/*
 * Static helpers shared across the app for preference access, signed-in accounts, the passcode
 * lock, number formatting and alerts. Accounts live as one JSON array string under a single
 * preference key, sorted by username ignoring case. The current username and API key are kept
 * under two separate keys. getAccountInfo fetches details through ChimpBot, and its success
 * handler stores the account, makes it current if new, and caches the response. appContext must be
 * set before any preference helper runs, and account changes raise the reload flags of the list,
 * report and chatter screens.
 */
package com.meltetec.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.meltetec.ChatterActivity;
import com.meltetec.EnterPasscodeActivity;
import com.meltetec.ListsActivity;
import com.meltetec.ReportsActivity;
import com.meltetec.api.ChimpBot;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	public static final String LOG_TAG = "MailChimp";

	public static final String AUTH_CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String AUTH_CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	public static final String API_KEY_PREFS_KEY = "api_key_key";

	public static final String LOGGED_IN_ACCOUNTS_PREFS_KEY  = "logged_in_accounts_key";

	public static final String USERNAME_PREFS_KEY = "username_key";
	public static final String ACCOUNTS_CURRENT_USERNAME_PREFS_KEY = "current_username_key";
	public static final String ACCOUNTS_CURRENT_API_KEY_PREFS_KEY = "current_api_key_key";

	public static final String CAMPAIGN = "campaign";
	public static final String LIST = "list";
	public static final String KEEP_EXISTING_DATA = "keep_existing_data";
	public static final String MEMBER = "member";

	/**
	 * Every preference read and write passes this to PreferenceManager, and
	 * willApplicationEnterBackground uses it too, so it must be assigned first.
	 */
	public static Context appContext = null;

	/**
	 * Details of the current account, filled by the fetch's success handler and reset to null by
	 * setCurrentAccount when the username changes.
	 */
	public static JSONObject currentAccountDetails = null;

	/**
	 * Compares stored usernames ignoring case, so "bob" sorts before "Carol". A missing username
	 * compares as the empty string and sorts first.
	 */
	private static class AccountComparator implements Comparator<JSONObject> {
		@Override
		public int compare(JSONObject a, JSONObject b) {
			String aUsername = a.optString(USERNAME_PREFS_KEY);
			String bUsername = b.optString(USERNAME_PREFS_KEY);

			return aUsername.compareToIgnoreCase(bUsername);
		}
	}

	/**
	 * For example, 1234567 formats as "1,234,567", 12.5 as currency as "12.5", and 0.1234 as a
	 * percent as "12.34%", since the percent pattern multiplies by 100.
	 */
	public static NumberFormat commaFormatter = new DecimalFormat("###,###,###");
	public static NumberFormat currencyFormatter = new DecimalFormat("###,###,###.##");
	public static NumberFormat percentFormatter = new DecimalFormat("###.##%");

	/**
	 * The dialog cannot be cancelled by the back key. Its one button only dismisses it.
	 */
	public static void showAlert(Activity activity, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title)
		       .setMessage(msg)
		       .setCancelable(false)
		       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Raises the static reload flags of the three screens so each knows account data changed.
	 */
	public static void setShouldReloadData() {
		ListsActivity.shouldReloadData = true;
		ReportsActivity.shouldReloadData = true;
		ChatterActivity.shouldReloadData = true;
	}

	public static SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}

	/**
	 * commit writes synchronously before returning, so a later read sees the value.
	 */
	public static void setPref(String key, String value) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void setPref(String key, boolean value) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Missing keys read as null and false.
	 */
	public static String getStringPref(String key) {
		return getSharedPreferences().getString(key, null);
	}

	public static boolean getBooleanPref(String key) {
		return getSharedPreferences().getBoolean(key, false);
	}

	public static void removePref(String key) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.remove(key);
		editor.commit();
	}

	public static void deleteAccount(String username) {
		try {
			// Keeps each entry whose username differs, ignoring case. A JSON failure before the
			// write leaves the stored list as it was, and the reload flags are still raised
			// afterwards.
			JSONArray accounts = new JSONArray(getStringPref(LOGGED_IN_ACCOUNTS_PREFS_KEY));
			JSONArray newAccounts = new JSONArray();
			for (int i=0;i<accounts.length();i++) {
				JSONObject account = accounts.getJSONObject(i);
				String accountUsername = account.optString(USERNAME_PREFS_KEY);
				if (!username.equalsIgnoreCase(accountUsername)) {
					newAccounts.put(account);
				}
			}
			setPref(LOGGED_IN_ACCOUNTS_PREFS_KEY, newAccounts.toString());

			String currentUsername = getStringPref(ACCOUNTS_CURRENT_USERNAME_PREFS_KEY);
			// If the deleted account was the current one, the first remaining entry becomes
			// current and its details are fetched, or the current account is cleared when none
			// remain. Filtering keeps the stored order, so that entry is the alphabetically first.
			if (username.equalsIgnoreCase(currentUsername)) {
				// We're deleting the "current" account, change to the first account if there is one
				JSONObject newAccount = null;
				if (newAccounts.length() > 0) {
					newAccount = newAccounts.getJSONObject(0);
				}

				if (newAccount != null) {
					setCurrentAccount(newAccount.optString(USERNAME_PREFS_KEY), newAccount.optString(API_KEY_PREFS_KEY));
					// The fetch is asynchronous. Its success handler finds the account already
					// stored, so nothing is added, and then caches the details because the account
					// is current.
					getAccountInfo(newAccount.optString(API_KEY_PREFS_KEY));
				} else {
					clearCurrentAccount();
				}
			}
		} catch (JSONException e) {
			Log.d("MailChimp", "Couldn't delete account");
		}
		setShouldReloadData();
	}

	/**
	 * A username already present, ignoring case, returns early: the stored API key, sort order and
	 * current account stay unchanged. Otherwise the entry is added, the list re-sorted, and the
	 * new account made current.
	 */
	public static void storeNewAccount(String username, String apiKey) {
		try {
			List<JSONObject> newAccounts = getLoggedInAccounts();
			for (JSONObject storedAccount : newAccounts) {
				String usernameString = storedAccount.optString(USERNAME_PREFS_KEY);

				if (username.equalsIgnoreCase(usernameString)) {
					// Duplicate account, return
					return;
				}
			}

			JSONObject account = new JSONObject();
			account.put(USERNAME_PREFS_KEY, username);
			account.put(API_KEY_PREFS_KEY, apiKey);
			newAccounts.add(account);

			// Sort the accounts
			Collections.sort(newAccounts, new AccountComparator());

			// Built from the sorted list, so the stored array keeps alphabetical order for
			// deleteAccount to rely on.
			JSONArray jsonAccounts = new JSONArray(newAccounts);
			setPref(LOGGED_IN_ACCOUNTS_PREFS_KEY, jsonAccounts.toString());

			// And set this as the current account
			setCurrentAccount(username, apiKey);

		} catch (JSONException e) {
			Log.d("MailChimp", "Couldn't add new account");
		}
	}

	/**
	 * An absent preference or an unparsable string yields an empty list. Entries that are not
	 * objects are skipped one at a time.
	 */
	public static List<JSONObject> getLoggedInAccounts() {
		String accountsDefinition = getStringPref(LOGGED_IN_ACCOUNTS_PREFS_KEY);

		JSONArray accounts = new JSONArray();
		if (accountsDefinition != null) {
			try {
				accounts = new JSONArray(accountsDefinition);
			} catch (JSONException e) {
				Log.d("MailChimp", "Couldn't parse accounts");
			}
		}

		List<JSONObject> accountList = new ArrayList<JSONObject>();
		for (int i=0;i<accounts.length();i++) {
			try {
				accountList.add(accounts.getJSONObject(i));
			} catch (JSONException e) {
				Log.d("MailChimp", "Couldn't parse account");
			}
		}

		return accountList;
	}

	public static void setCurrentAccount(String username, String apiKey) {
		String currentUsername = getStringPref(ACCOUNTS_CURRENT_USERNAME_PREFS_KEY);
		// The check ignores case, so switching from "Alice" to "alice" keeps the cached details.
		// Both keys are rewritten and reload flags raised either way.
		if (!username.equalsIgnoreCase(currentUsername)) {
			// Changing current accounts, kill the current cached info
			currentAccountDetails = null;
		}

		setPref(ACCOUNTS_CURRENT_USERNAME_PREFS_KEY, username);
		setPref(ACCOUNTS_CURRENT_API_KEY_PREFS_KEY, apiKey);
		setShouldReloadData();
	}

	/**
	 * Only the two current-account keys are removed. Cached details and reload flags are left as
	 * they are.
	 */
	public static void clearCurrentAccount() {
		removePref(ACCOUNTS_CURRENT_USERNAME_PREFS_KEY);
		removePref(ACCOUNTS_CURRENT_API_KEY_PREFS_KEY);
	}

	
	/**
	 * The sign-in screen closes once the key's account is stored, or found already stored.
	 */
	public static void authSucceededWithApiKey(final String apiKey, final Activity signInScreen) {
		getAccountInfo(apiKey, signInScreen);
	}
	
	/**
	 * Used for background refreshes: there is no sign-in screen to close.
	 */
	public static void getAccountInfo(final String apiKey) {
		getAccountInfo(apiKey, null);
	}

	private static void getAccountInfo(final String apiKey, final Activity signInScreen) {
		final ChimpBot cb = new ChimpBot(apiKey);

		cb.call("getAccountDetails", null, new JsonHttpResponseHandler() {	        
			// The response arrives asynchronously. Its "username" keys the stored account, and its
			// details are kept only while that account is current. On failure it is only logged,
			// and no account is stored or made current.
			@Override
			public void onSuccess(JSONObject response){
				Log.d("MailChimp", "RESPONSE IS: " + response);

				String username = response.optString("username");

				// Store the new account as one of the logged in accounts
				storeNewAccount(username, apiKey);
				// A newly added account was just made current by storeNewAccount, so its response
				// is cached. A response for an already stored, non-current account is discarded.
				if (username.equalsIgnoreCase(getStringPref(ACCOUNTS_CURRENT_USERNAME_PREFS_KEY))) {
					currentAccountDetails = response;
				}
				if (signInScreen != null) {
					signInScreen.finish();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Log.d("MailChimp", "Error IS: " + e);
			}
		});
	}


	/**
	 * Preference keys checkForPassword reads for the stored passcode and its on/off switch.
	 */
	public static final String PASSCODE = "passcode_preference";
	public static final String PASSCODE_ENABLED = "passcode_enabled_preference";

	public static void lockApp() {
		appUnlocked = false;
	}

	/**
	 * Stays true for the process once set, until lockApp clears it.
	 */
	public static boolean appUnlocked = false;

	public static void checkForPassword(Activity activity) {
		String storedAppPasscode = Util.getStringPref(PASSCODE);
		boolean passcodeEnabled = Util.getBooleanPref(PASSCODE_ENABLED);

		// The passcode screen opens only when the app is locked, the lock is enabled and a
		// non-empty passcode is stored. In every other case the app is marked unlocked at once, so
		// disabling or clearing the passcode skips the prompt.
		if (appUnlocked == false && passcodeEnabled && !TextUtils.isEmpty(storedAppPasscode)) {
			Intent i = new Intent().setClass(activity, EnterPasscodeActivity.class);
			activity.startActivity(i);
		} else {
			appUnlocked = true;
		}
	}
	
	/**
	 * Looks only at the most recent running task. It returns true when that task's top activity
	 * belongs to another package, and false when it belongs to this app or the list is empty.
	 */
	public static boolean willApplicationEnterBackground() {
	    ActivityManager am = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
	    List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
	    if (!taskInfo.isEmpty()) {
	        ComponentName topActivity = taskInfo.get(0).topActivity;
	        if (!topActivity.getPackageName().equals(appContext.getPackageName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
