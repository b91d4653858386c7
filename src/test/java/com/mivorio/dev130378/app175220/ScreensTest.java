/*
 * Each parameterized run starts a local HTTP server and fakes the media player, the tag retriever
 * and external storage. It then opens the screen from the launcher through Host and waits until
 * the list shows every title. The server answers /7.html with a status page and any other path
 * with the screen's first asset track. Tests act as a user would, by tapping, clicking and picking
 * context-menu entries, and Host.await keeps running the app's services and main thread until the
 * expected state appears. statusPage and statusPageHits are touched by both the server thread and
 * the test thread. After each test the server stops and Host ends the activities and services.
 */
package com.mivorio.dev130378.app175220;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The playback screens as a user meets them: opened from the launcher, each job one test, run for
 * every screen listed in {@link #screens()}. A screen joins with one line there (and one in
 * {@link #BAD_STATUS_PAGE_WARNINGS} when it warns of a bad status page).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Per screen: its name, the context-menu groups of its download and delete actions (which it
	 * handles but offers in no menu) and its switch for the set-as-ringtone entry (off as built).
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each row fills the constructor's parameters in order. The ringtone switch is set by
		// reflection on the screen, so its name must match a boolean field of that screen's class.
		return Arrays.asList(new Object[][] {
				{ "Radio6350", 11, 19, "ringtoneAllowed" },
				{ "Radio52840", 11, 19, "ringtoneEnabled" },
				{ "Radio52841", 11, 19, "ringtoneAllowed" },
				{ "Radio52842", 11, 19, "ringtoneEnabled" },
				{ "Radio6354", 11, 19, "ringtoneAllowed" },
				{ "Radio6356", 11, 19, "ringtoneEnabled" },
				{ "Radio6357", 11, 19, "ringtoneEnabled" },
				{ "Radio71075", 11, 19, "ringtoneEnabled" },
				{ "Radio71076", 11, 19, "ringtoneAllowed" },
				{ "Radio71078", 11, 19, "ringtoneEnabled" },
				{ "Radio6351", 11, 19, "ringtoneAllowed" },
				{ "Radio6352", 11, 19, "ringtoneMenuEnabled" },
				{ "Radio6353", 11, 19, "ringtoneAllowed" },
				{ "Radio52832", 11, 19, "ringtoneAllowed" },
				{ "Radio52833", 11, 19, "ringtoneEnabled" },
				{ "Radio52834", 11, 19, "ringtoneAllowed" },
				{ "Radio100935", 11, 19, "ringtoneAllowed" },
				{ "Radio124570", 11, 19, "showRingtoneMenu" },
				{ "Radio125054", 11, 19, "ringtoneAllowed" },
				{ "Radio52835", 11, 19, "ringtoneAllowed" },
				{ "Radio52838", 11, 19, "ringtoneEnabled" },
				{ "Radio52839", 11, 19, "ringtoneAllowed" },
				{ "Radio19990", 11, 19, "ringtoneMenuEnabled" },
				{ "Radio19991", 11, 19, "ringtoneEnabled" },
				{ "Radio52831", 11, 19, "ringtoneAllowed" },
		});
	}

	/** Screens that title the track-info dialog with the file's tags alone, without the track's title. */
	private static final List<String> TAGS_AS_TITLE = Arrays.asList("Radio6356");

	/**
	 * The screens that answer a live stream's bad status page with a warning (an alert or a toast)
	 * rather than with the track info without the status, and the warning's text (formatted with
	 * the track's title).
	 */
	private static final Map<String, Integer> BAD_STATUS_PAGE_WARNINGS = new HashMap<>();
	static {
		// Each warning is formatted with the live stream's title, and the test waits for it in
		// either a toast or an alert.
		BAD_STATUS_PAGE_WARNINGS.put("Radio71075", R.string.error_shoutcast_message);
		BAD_STATUS_PAGE_WARNINGS.put("Radio71078", R.string.unable_to_get_track_info);
	}

	/** The screens whose track info shows a file's tags in its stream section, not under the title. */
	private static final List<String> TAGS_IN_STREAM_SECTION = Arrays.asList("Radio6352");

	/**
	 * Every asset file descriptor maps to this one key, so all asset tracks share the tags
	 * registered under it.
	 */
	private static final String ASSET_FD = "asset";
	/**
	 * From this page the test expects 12 and 9 as the listener figures and 128 as the bitrate.
	 */
	private static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Live Song</body></html>";

	private final String name;
	private final int downloadGroup;
	private final int deleteGroup;
	private final String ringtoneSwitch;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Incremented on the server thread for each status-page request, so tests can check the page
	 * is fetched only once.
	 */
	private final AtomicInteger statusPageHits = new AtomicInteger();
	/**
	 * Volatile because the server thread reads it while a test may swap in another page.
	 */
	private volatile String statusPage = STATUS_PAGE;
	private HttpServer server;
	private byte[] track;
	private Host host;
	private MainActivity launcher;
	private String label;
	private Activity screen;
	private String[] titles;

	public ScreensTest(String name, int downloadGroup, int deleteGroup, String ringtoneSwitch) {
		this.name = name;
		this.downloadGroup = downloadGroup;
		this.deleteGroup = deleteGroup;
		this.ringtoneSwitch = ringtoneSwitch;
	}

	@Before
	public void openTheScreenFromTheLauncher() throws Exception {
		// Every request other than the status page is answered with these bytes, whatever track
		// path it names, and the download test compares the cached file against them.
		try (InputStream in = app.getAssets().open(name + "/track1.wav")) {
			track = in.readAllBytes();
		}
		// Bound to the fixed local port that the screens' playlists point at. stop() releases it
		// after each test, so the next test can bind it again.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/", exchange -> {
			final boolean statusPageAsked = exchange.getRequestURI().getPath().equals("/7.html");
			if (statusPageAsked) statusPageHits.incrementAndGet();
			final byte[] body = statusPageAsked ? statusPage.getBytes(StandardCharsets.ISO_8859_1) : track;
			exchange.getResponseHeaders().set("Content-Type", statusPageAsked ? "text/html" : "audio/wav");
			// The exact body length is sent, so the response carries a fixed Content-Length
			// instead of being chunked.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The host's media: every track lasts ten seconds and is prepared at once; the asset
		// tracks carry tags
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Every file-descriptor data source, whatever its offset, becomes the ASSET_FD source that
		// the tags below are registered for.
		DataSource.setFileDescriptorTransform((fd, offset) -> ASSET_FD);
		final DataSource asset = DataSource.toDataSource(ASSET_FD);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "The Song");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Created before the launcher opens the screen, so AudioService is already registered for
		// bindService when the screen binds it.
		host = new Host();

		launcher = Robolectric.setupActivity(MainActivity.class);
		// The label comes from the string resource named <name>_activity_title, the same text the
		// launcher lists.
		label = app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName()));
		int entry = 0;
		while (entry < launcher.getListAdapter().getCount() - 1 && !launcher.getListAdapter().getItem(entry).toString().equals(label)) entry++;
		launcher.getListView().performItemClick(null, entry, entry);
		final Intent opened = shadowOf(launcher).getNextStartedActivity();
		// Host builds the activity from the intent the launcher started and takes it as far as
		// resumed.
		screen = host.start(opened);
		titles = app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
		// Rows appear only after the app's services and main thread have run, so Host keeps
		// running them until there is one row per title.
		host.await("the tracks", () -> rows().getChildCount() == titles.length);
	}

	@After
	public void stop() {
		// stop(0) closes the port at once instead of waiting for open exchanges.
		server.stop(0);
		host.stop();
	}

	@Test
	public void theLauncherOpensTheScreen() {
		assertEquals(app.getPackageName() + "." + name, screen.getComponentName().getClassName());
		assertEquals(label, screen.getTitle().toString());
	}

	@Test
	public void listsItsTracks() {
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) rows().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void aTappedTrackPlaysThroughTheService() {
		play(0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", time().getText().toString());
		// With a ten-second track, 2100 ms of fake main-thread time should move the shown time to
		// 0:02.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", time().getText().toString());
	}

	@Test
	public void pauseMakesTheTimeBlink() {
		play(0);
		screen.findViewById(R.id.pause).performClick();
		host.await("paused", () -> audio().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// One blinker interval hides the time, and the next interval shows it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Blinker.INTERVAL_MILLIS));
		assertEquals(View.INVISIBLE, time().getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Blinker.INTERVAL_MILLIS));
		assertEquals(View.VISIBLE, time().getVisibility());
	}

	@Test
	public void stopEndsPlaybackAndClearsTheTitle() {
		play(0);
		screen.findViewById(R.id.stop).performClick();
		host.await("stopped", () -> audio().isStopped());
		assertEquals("", title());
		assertEquals("0:00", time().getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() {
		play(0);
		screen.findViewById(R.id.next).performClick();
		host.await("the next track", () -> audio().isPlaying() && title().equals(titles[1]));
		screen.findViewById(R.id.prev).performClick();
		host.await("the previous track", () -> audio().isPlaying() && title().equals(titles[0]));
	}

	@Test
	public void theIndicatorsCycleRepeatAndSwitchShuffleOnAndOff() {
		// The first toast expected is for the current song, so the screen must open with repeat
		// off. Three taps then bring repeat back to off.
		for (int said : new int[] { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off }) {
			screen.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(app.getString(said), ShadowToast.getTextOfLatestToast());
		}
		for (int said : new int[] { R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off }) {
			screen.findViewById(R.id.indicator_shuffle).performClick();
			assertEquals(app.getString(said), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void trackInfoOfTheAssetTrackShowsItsTags() {
		final AlertDialog dialog = trackInfo(0);
		final String text = dialogText(dialog, R.id.title_text);
		// Screens in TAGS_AS_TITLE are exempt from the check that the title text starts with the
		// track's title.
		assertTrue(text, text.startsWith(titles[0]) || TAGS_AS_TITLE.contains(name));
		// Tags are looked for under the title, or in the stream section for screens in
		// TAGS_IN_STREAM_SECTION.
		final String tags = dialogText(dialog, TAGS_IN_STREAM_SECTION.contains(name) ? R.id.shoutcast_text : R.id.title_text);
		assertTrue(tags, tags.contains("The Artist") && tags.contains("The Song") && tags.contains("1999"));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsListenersAndBitrate() {
		// The info for the live stream fetches the status page from the local server.
		final String status = dialogText(trackInfo(liveStream()), R.id.shoutcast_text);
		assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
		// Exactly one request means the page was fetched once and not again on later refreshes.
		assertEquals(1, statusPageHits.get());
	}

	@Test
	public void aBadStatusPageIsNotFetchedAgain() {
		// Swapped in before any fetch, so the only fetch returns this page, which lacks the
		// comma-separated figures.
		statusPage = "<html><body>SHOUTcast Administrator</body></html>";
		final Integer warning = BAD_STATUS_PAGE_WARNINGS.get(name);
		AlertDialog dialog;
		if (warning == null) {
			// A screen without a warning shows the info dialog with its stream section hidden.
			dialog = trackInfo(liveStream());
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		} else {
			// The screen warns instead, in an alert or a toast
			select(liveStream(), R.string.audio_context_menu_track_info);
			final String text = app.getString(warning, titles[liveStream()]);
			host.await("the warning", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text) || alertSays(text));
			// Only an alert needs dismissing; after a toast, dialog stays null.
			dialog = alertSays(text) ? ShadowAlertDialog.getLatestAlertDialog() : null;
		}
		if (dialog != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Asking a second time must show the info without fetching again, so the hit count stays
		// at one.
		dialog = trackInfo(liveStream());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(1, statusPageHits.get());
	}

	@Test
	public void setAsRingtoneReachesSetRingtoneService() {
		// The entry is switched off as the screen is built; the user has allowed writing settings
		// and storage before
		ReflectionHelpers.setField(screen, ringtoneSwitch, true);
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		select(0, R.string.audio_context_menu_ringtone);
		host.await("the ringtone", () -> host.lastStarted(SetRingtoneService.class) != null);
		// The AudioItem is read from the extra the screen put it under when starting the service.
		final AudioItem item = host.lastStarted(SetRingtoneService.class).getParcelableExtra(
				"com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM");
		assertEquals(titles[0], item.title);
		// A default ringtone URI is expected once the service has run.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void shareSendsTheTrack() {
		select(1, R.string.audio_context_menu_share);
		final Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		final String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(titles[1]) && text.contains("http://127.0.0.1:18080/" + name + "/track2.wav"));
	}

	@Test
	public void refreshExpandsThePlaylistThroughItsManager() {
		final Playlist before = audio().getPlaylist();
		// Cleared so that the first intent started after the click is the one the refresh sends.
		host.started.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The comparison is by reference, so a new Playlist object must arrive, while
		// isSamePlaylist below must still hold.
		host.await("the expanded playlist", () -> audio().getPlaylist() != before);
		final Intent expand = host.started.get(0);
		assertEquals(app.getPackageName() + "." + name + "_PlaylistManager", expand.getComponent().getClassName());
		assertTrue(expand.getAction(), expand.getAction().endsWith(".action.EXPAND"));
		assertTrue(audio().getPlaylist().isSamePlaylist(before));
		assertEquals(titles.length, rows().getChildCount());
	}

	@Test
	public void downloadsATrackToTheCacheAndDeletesIt() throws Exception {
		final String uri = "http://127.0.0.1:18080/" + name + "/track2.wav";
		// The group comes from screens() because no menu offers these entries, and RoboMenuItem's
		// id carries the track position, 1.
		contextItem(downloadGroup, 1);
		host.await("the download", () -> host.service(AudioCacheService.class).isInCache(uri));
		final File file = new File(host.service(AudioCacheService.class).getFilePath(uri));
		// The server sends track1's bytes for every path, so the cached file for track2 must equal
		// them.
		assertArrayEquals(track, Files.readAllBytes(file.toPath()));
		contextItem(deleteGroup, 1);
		host.await("the track deleted", () -> !host.service(AudioCacheService.class).isInCache(uri));
		assertFalse(file.exists());
	}

	@Test
	public void upReturnsToTheLauncher() {
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	private AudioService audio() {
		return host.service(AudioService.class);
	}

	private ViewGroup rows() {
		// The recycler's first child holds the track rows, and its children are counted and tapped
		// as rows.
		return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	private TextView time() {
		return screen.findViewById(R.id.time_current);
	}

	private String title() {
		return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
	}

	private int liveStream() {
		// The tests take the last title in each screen's list to be its live stream.
		return titles.length - 1;
	}

	/** Taps the track and waits until the service plays it. */
	private void play(int track) {
		rows().getChildAt(track).performClick();
		host.await("playing", () -> audio().isPlaying());
		assertEquals(titles[track], title());
	}

	/** Picks the entry from the track's context menu. */
	private void select(int track, int entry) {
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Builds the context menu as a long press would, then finds the entry by its title text.
		rows().getChildAt(track).createContextMenu(menu);
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(app.getString(entry))) item = menu.getItem(i);
		}
		// Fails when the screen does not offer the entry, as when the ringtone switch is off.
		assertNotNull(app.getString(entry) + " is offered", item);
		screen.onContextItemSelected(item);
		// Runs any services the choice started, along with the main thread's pending work.
		host.run();
	}

	/** Hands the screen the context-menu choice of that group for the track. */
	private void contextItem(int group, int track) {
		// Context items are handed straight to the screen, because these groups appear in no menu.
		final RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.run();
	}

	/** Asks the track's info from its context menu and waits for the dialog. */
	private AlertDialog trackInfo(int track) {
		select(track, R.string.audio_context_menu_track_info);
		host.await("the track info", () -> {
			final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The check for title_text tells the track-info dialog apart from other alerts, such
			// as a warning.
			return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** @return whether the latest alert shows a message with the text */
	private static boolean alertSays(String text) {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null message into the text "null" instead of throwing.
		return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(text);
	}

	private static String dialogText(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
