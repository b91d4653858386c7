// Plain stand-in for the analytics service: it logs each event. Only the members the app calls.
package com.mivorio.dev130378.app175220;

import android.util.Log;

public final class Analytics {

	private static final String TAG = "Analytics";

	private Analytics() {
	}

	/** @param label may be null */
	public static void trackEvent(String category, String action, String label) {
		Log.i(TAG, category + " / " + action + " / " + label);
	}

	public static void trackFeatureUsed(String feature) {
		Log.i(TAG, "feature used: " + feature);
	}
}
