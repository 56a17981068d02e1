/*
 * Base screen that checks for the app password on each resume, locks the app and flags data for
 * reload when it pauses into the background, and opens and closes a Flurry session around each
 * visible period.
 */
package com.meltetec;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.meltetec.util.Util;

public class BaseActivity extends Activity {

	@Override
	public void onResume() {
		super.onResume();
		Util.checkForPassword(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if(Util.willApplicationEnterBackground()) {
			Util.lockApp();
			Util.setShouldReloadData();
		}
	}

	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
