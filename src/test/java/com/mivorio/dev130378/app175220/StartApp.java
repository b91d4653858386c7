package com.mivorio.dev130378.app175220;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (README): plays the host's part under Robolectric, starts the launcher
 * activity and prints what it shows. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// The host's media player knows every track: ten seconds long, prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		final MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		System.out.println(launcher.getTitle());
		final ListAdapter entries = launcher.getListAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			System.out.println("  " + entries.getItem(i));
		}
	}
}
