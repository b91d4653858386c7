/*
 * Tests AudioService through the paths the screens use. setUp registers 1000 ms media info with
 * Robolectric's ShadowMediaPlayer for the asset, remote and stream tracks, binds the service and
 * unwraps it from its ServiceBinder, records its local broadcasts, and builds the Radio6350
 * playlist from resource arrays. Tests then send play and control actions through onStartCommand
 * and idle the main looper, so the shadow player's callbacks and the broadcasts arrive before the
 * asserts on the service's state, the playlist index and the broadcast extras.
 */
package com.mivorio.dev130378.app175220;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the playback service as the screens do: bound, handed a playlist, and started with the
 * actions it names.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String EXTRA = "com.mivorio.dev130378.app175220.extra.";
	private static final String BROADCAST = "com.mivorio.dev130378.app175220.broadcast.";
	private static final String REMOTE = "http://127.0.0.1:18080/Radio6350/track2.wav";
	private static final String STREAM = "http://127.0.0.1:18080/Radio6350/stream";
	/**
	 * Length of every registered track; finishTrack advances the clock by this much so the shadow
	 * player reaches the end.
	 */
	private static final int DURATION = 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws IOException {
		// The asset track is known by its offset in the package, whichever descriptor opens it
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Registers track1.wav through a descriptor opened here and closed at once; only its
		// offset counts for the lookup.
		try (AssetFileDescriptor fd = app.getAssets().openFd("Radio6350/track1.wav")) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
					new MediaInfo(DURATION, 0));
		}
		// Network URIs are known to the shadow player by their string alone, with a preparation
		// delay of 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(DURATION, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(DURATION, 0));

		final IntentFilter filter = new IntentFilter();
		// Every broadcast of these five actions is recorded in order; states() and last() read the
		// list.
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction(BROADCAST + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);

		// Bound as the screens bind it
		final AudioService created = Robolectric.buildService(AudioService.class).create().get();
		final Intent start = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, app, AudioService.class);
		// Makes bindService hand back the binder of the instance created above instead of building
		// another.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), created.onBind(start));
		app.bindService(start, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Unwraps the weakly held service from the ServiceBinder that onBind returned.
				service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// onServiceConnected runs only once the main looper is idled.
		idle();
		assertSame(created, service);
		// Drops the starts recorded so far, so a later getNextStartedService sees the playlist
		// load intent first.
		shadowOf(app).clearStartedServices();

		// The tests expect index 0 to be the asset track1.wav, index 1 the remote track titled
		// "Radio6350 remote track" and index 2 the stream.
		playlist = expander().addTracks(app, R.array.Radio6350_track_files, R.array.Radio6350_track_titles,
				R.array.Radio6350_track_descriptions, R.array.Radio6350_track_types).build();
	}

	@Test
	public void playsAnAssetTrackPausesResumesSeeksAndStops() {
		service.setPlaylist(playlist);
		// Player type 3 is set directly and must come back in the STATE_CHANGED extras.
		service.playerType = 3;
		service.setAutoPlay(false);
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
		// Before any track the position is -1, as after STOP.
		assertEquals(-1, service.getPosition());

		play(0);
		assertEquals(3, last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", 0));
		// A first play passes through Preparing and then Playing; states() removes them, so later
		// checks see only new ones.
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(service.isPlaying());
		assertTrue(service.hasTrack());
		assertFalse(service.isStreaming());
		assertEquals("Radio6350 asset track", service.getNowPlayingText());
		assertEquals("Radio6350 asset track", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));

		command(service.getPauseAction());
		assertEquals(List.of("Paused"), states());
		assertTrue(service.isPaused());
		service.seekTo(400);
		idle();
		// The seek is reported through POSITION_CHANGED with the new position.
		assertEquals(400, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));

		// PLAY of the paused track resumes it where it was
		play(0);
		assertEquals(List.of("Playing"), states());
		assertEquals(400, service.getPosition());
		// Another copy of the same playlist, as after a reload, goes on playing
		service.setPlaylist(expander().addTracks(app, R.array.Radio6350_track_files, R.array.Radio6350_track_titles,
				R.array.Radio6350_track_descriptions, R.array.Radio6350_track_types).build());
		assertTrue(service.isPlaying());

		command(service.getStopAction());
		assertEquals(List.of("Stopped"), states());
		assertTrue(service.isStopped());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
		service.setPlaylist(playlist);
		play(2);
		assertTrue(service.isStreaming());

		// Repeat off: no track after the last; the last one ends playback
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		command(service.getNextAction());
		// With repeat off, NEXT at the last index leaves the index at 2.
		assertEquals(2, playlist.getCurrentIndex());
		// Advancing the clock by the track length lets the shadow player complete the stream
		// track.
		finishTrack();
		assertTrue(service.isStopped());

		// Repeat one: a finished track starts again, NEXT still moves on
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(1);
		finishTrack();
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		command(service.getNextAction());
		// NEXT from index 1 reaches the stream at index 2, even under repeat one.
		assertEquals(STREAM, service.getCurrentItem().uri);

		// Repeat all: round from the last to the first, and back
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		finishTrack();
		// From index 2, the end of the track wraps to index 0.
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("track1.wav", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
		command(service.getPreviousAction());
		assertEquals(STREAM, service.getCurrentItem().uri);

		// Shuffle: another track, and PREVIOUS goes back to the one played before
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		command(service.getNextAction());
		final int shuffled = playlist.getCurrentIndex();
		// The test requires a shuffled NEXT to leave index 2 while playback goes on.
		assertTrue(shuffled != 2 && service.isPlaying());
		command(service.getPreviousAction());
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(STREAM, service.getCurrentItem().uri);
	}

	@Test
	public void aTrackThatCannotBePlayedStopsWithAnError() {
		// Makes the shadow player throw for the remote URI, so preparing index 1 fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
		service.setPlaylist(playlist);
		play(1);
		assertTrue(service.isStopped());
		// The error message names the track by its title.
		assertEquals(app.getString(R.string.error_cannot_play_track_with_filename, "Radio6350 remote track"),
				last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void playOfAPlaylistItDoesNotHoldLoadsItAndThenPlaysTheTrack() throws Exception {
		final String filename = "Radio6350_playlist.json";
		// Saves the playlist to a file the manager can load back.
		new Playlist.PlaylistLoader(playlist).save(app, filename);
		final Intent loadIntent = Radio6350_PlaylistManager.createLoadIntent(app, filename);
		final Intent play = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY", null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 3)
				.putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
				.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Radio6350_PlaylistManager.getPrefix())
				.putExtra(EXTRA + "TITLE", "Radio6350 remote track")
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(app, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		idle();
		// Without a playlist, the service shows the TITLE extra while it waits for the load.
		assertNull(service.getPlaylist());
		assertEquals("Radio6350 remote track", service.getNowPlayingText());

		// The load intent went to the manager; its answer reaches the service
		final Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(loadIntent.getAction(), sent.getAction());
		final Radio6350_PlaylistManager manager = Robolectric.buildService(Radio6350_PlaylistManager.class).create().get();
		// onHandleIntent is called directly on the test thread, in place of the IntentService
		// worker.
		manager.onHandleIntent(sent);
		idle();
		assertEquals(playlist.id, service.getPlaylist().id);
		// Once the load arrives, the service picks TRACK_INDEX 1, the remote track, and plays it.
		assertEquals(REMOTE, service.getCurrentItem().uri);
		assertTrue(service.isPlaying());

		// Another playlist stops it
		service.setPlaylist(new Playlist.PlaylistExpander("another", null).build());
		// A playlist with another id stops playback and clears the track.
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
	}

	/**
	 * Each call builds a new expander, so each build gives a separate Playlist object.
	 */
	private Playlist.PlaylistExpander expander() {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Radio6350/radio_playlist_175220_130378_6350";
		return expander;
	}

	private void play(int index) {
		// Every play sends TRACK_INDEX and player type 3 with start id 1, then idles so
		// preparation and its broadcasts complete.
		service.onStartCommand(new Intent(service.getPlayAction(), null, app, service.getClass())
				.putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 3), 0, 1);
		idle();
	}

	private void command(String action) {
		service.onStartCommand(new Intent(action, null, app, service.getClass()), 0, 1);
		idle();
	}

	private void finishTrack() {
		// idleFor moves the shadow clock ahead by DURATION, to the track's end, and idle then runs
		// whatever that posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** @return the states told since the last call */
	private List<String> states() {
		final List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) states.add(intent.getStringExtra(EXTRA + "STATE"));
		// Only STATE_CHANGED intents are removed; other actions stay for last().
		broadcasts.removeIf(intent -> intent.getAction().equals(BROADCAST + "STATE_CHANGED"));
		return states;
	}

	/**
	 * Returns the latest intent of that action and leaves the list as it is; if there is none, it
	 * throws an AssertionError.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(BROADCAST + action)) found = intent;
		if (found == null) throw new AssertionError("no " + action + " among " + broadcasts);
		return found;
	}
}
