/*
 * Shows passcode preferences defined in an XML resource and enforces the app lock around them. On
 * resume it runs Util's password check; on pause, if the whole app is heading to the background,
 * it locks and flags data for reload. A Flurry session spans start to stop.
 */
package com.meltetec;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.flurry.android.FlurryAgent;
import com.meltetec.util.Util;

public class PasscodeSettingsActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.passcode_settings);
    }

    @Override
    public void onBackPressed () {
        this.finish();
        overridePendingTransition(R.anim.hold, R.anim.push_down_out);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	   Util.checkForPassword(this);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        // Locking only when leaving the app avoids re-prompting on moves between its own screens.
        if(Util.willApplicationEnterBackground()) {
        	Util.lockApp();
            Util.setShouldReloadData();  //force some reloading elements
        }
    }
    
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
