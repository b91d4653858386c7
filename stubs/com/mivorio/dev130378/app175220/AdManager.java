// Plain stand-in for the ad service: it loads no ad. Only the members the app calls.
package com.mivorio.dev130378.app175220;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

	private AdManager() {
	}

	/** Would load a content ad into the container; the stand-in leaves it empty. */
	public static void loadContentAd(Activity activity, LinearLayout container) {
	}

	/** Would refresh the ad state when a screen comes back; the stand-in has none. */
	public static void refresh() {
	}
}
