package com.mivorio.dev130378.app175220;

import java.util.Locale;

public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** @return the playback position in milliseconds as "m:ss" */
	public static String format(int position) {
		final int seconds = position / 1000;
		// Minutes are not split into hours: 3,725,000 ms gives "62:05"; 125,000 gives "2:05".
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
