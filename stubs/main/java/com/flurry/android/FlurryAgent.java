// Stand-in for the Flurry analytics SDK, which cannot be had here: it sends nothing anywhere and
// only writes each session and event to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	/**
	 * apiKey goes unused here, whereas Flurry starts the session under that key.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "start session: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "end session: " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "event: " + eventId);
	}
}
