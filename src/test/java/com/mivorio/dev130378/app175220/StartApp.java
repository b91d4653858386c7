package com.mivorio.dev130378.app175220;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (README): plays the host's part under Robolectric, starts the launcher
 * activity and prints what it shows, then opens its first screen as a tap would and prints the
 * screen's tracks. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// The host's media player knows every track: ten seconds long, prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		final Host host = new Host();
		final MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		System.out.println(launcher.getTitle());
		final ListAdapter entries = launcher.getListAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			System.out.println("  " + entries.getItem(i));
		}

		// Taps the first entry, position 0, with no row view.
		launcher.getListView().performItemClick(null, 0, 0);
		final Intent opened = shadowOf(launcher).getNextStartedActivity();
		final Activity screen = host.start(opened);
		final ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
		// The tracks arrive after the screen starts, so the rows are read only once some exist.
		host.await("the screen's tracks", () -> rows.getChildCount() > 0);
		System.out.println(screen.getTitle());
		for (int i = 0; i < rows.getChildCount(); i++) {
			System.out.println("  " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText()
					+ ": " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_description)).getText());
		}
		host.stop();
	}
}
