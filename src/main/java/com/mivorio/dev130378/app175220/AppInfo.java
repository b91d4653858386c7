package com.mivorio.dev130378.app175220;

import android.content.Context;

/** The app's display name, as the screens' share text names it. */
public final class AppInfo {

	private AppInfo() {
	}

	/**
	 * @return the app label's string resource, which getAppName takes, or 0 when the label is
	 * plain text
	 */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int key) {
		// 0 is what getAppNameResId returns for a plain-text label, so the label is then loaded
		// from the package manager.
		if (key != 0) {
			return context.getString(key);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
