package com.mivorio.dev130378.app175220;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

	private static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * @return the player type set in the preferences; STREAM when none or an unknown one is set
	 */
	public static PlayerType getPlayerType(Context context) {
		// A missing key reads as STREAM's name, so a fresh install gets STREAM.
		final String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		// A loop rather than valueOf, so a stale or unknown stored name falls back to STREAM
		// instead of throwing IllegalArgumentException.
		for (PlayerType type : PlayerType.values())
			if (type.name().equals(name)) return type;
		return PlayerType.STREAM;
	}
}
