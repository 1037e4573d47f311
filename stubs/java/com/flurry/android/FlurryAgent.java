/*
 * Stand-in for the Flurry analytics SDK (an outside analytics service, not rebuilt here).
 * It only logs what the app hands it.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session ended");
	}

	public static void logEvent(String event) {
		Log.i(TAG, "event: " + event);
	}

	public static void setUserId(String userId) {
		Log.i(TAG, "user: " + userId);
	}
}
