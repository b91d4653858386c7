package com.mivorio.dev130378.app175220;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist}; bound by the screens and started with playback commands.
 * Asset tracks are played from the playlist's asset folder, the others from their URL. Every
 * change is told by local broadcast (category DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.mivorio.dev130378.app175220.audio.action.";
	private static final String ACTION_PLAY = ACTION + "PLAY";
	private static final String ACTION_PAUSE = ACTION + "PAUSE";
	private static final String ACTION_STOP = ACTION + "STOP";
	private static final String ACTION_NEXT = ACTION + "NEXT";
	private static final String ACTION_PREVIOUS = ACTION + "PREVIOUS";

	private static final String EXTRA = "com.mivorio.dev130378.app175220.extra.";
	private static final String BROADCAST = "com.mivorio.dev130378.app175220.broadcast.";

	/** The running service, to which the playlist managers hand their playlists. */
	private static AudioService instance;

	/** The player type the screens send with their commands. */
	public int playerType;

	private LocalBroadcastManager broadcaster;
	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoPlay;

	// A PLAY command for a playlist the service does not hold waits here until a manager hands
	// that playlist in.
	private String awaitedPlaylistId;
	private int awaitedIndex;
	private String awaitedTitle;
	private PendingIntent awaitedLoadIntent;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no command.
		if (intent == null) return START_NOT_STICKY;
		// A command without the extra keeps the last player type.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		final String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// Starts a track only when the playlist actually moved.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) start(playlist.getCurrentItem());
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) start(playlist.getCurrentItem());
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * @return whether the current track is being played from its URL over the network (a remote
	 * file or a live stream), not from the app's assets
	 */
	public boolean isStreaming() {
		return state != PlaybackState.Stopped && currentItem != null && !currentItem.isAsset();
	}

	/**
	 * @return whether the service has a current track: the one it plays, pauses or last stopped
	 */
	public boolean hasTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * @return the title of the current track, the title of a track that waits for its playlist,
	 * or the no_track text
	 */
	public String getNowPlayingText() {
		// Order: the current title, then its URI, then the awaited title, then no_track.
		if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) return currentItem.title;
		if (currentItem != null) return currentItem.uri;
		if (awaitedPlaylistId != null && awaitedTitle != null) return awaitedTitle;
		return getString(R.string.no_track);
	}

	/**
	 * @return the position in the current track in milliseconds, or -1 when no track is ready
	 */
	public int getPosition() {
		// getCurrentPosition is only asked of a prepared player.
		return player != null && prepared ? player.getCurrentPosition() : -1;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the playlist to play. The same logical playlist (another copy, as after a reload)
	 * goes on playing; another one stops the current track first.
	 */
	public void setPlaylist(Playlist playlist) {
		// The same object changes nothing, not even the current track.
		if (playlist == this.playlist) return;
		// A null playlist also stops playback and drops the current track.
		if (playlist == null || !playlist.isSamePlaylist(this.playlist)) {
			if (state != PlaybackState.Stopped) stop();
			currentItem = null;
		}
		this.playlist = playlist;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	/**
	 * Sets whether a playlist that a playlist manager hands in is played at once (at the track a
	 * PLAY command asked for). A PLAY command for a playlist the service does not hold turns it
	 * on; a screen that gives the service its playlist and sends its own PLAY turns it off.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * Moves the current track to this position, in milliseconds; POSITION_CHANGED tells the new
	 * position once the player has moved.
	 */
	public void seekTo(int position) {
		if (player != null && prepared) player.seekTo(position);
	}

	/**
	 * Called by a playlist manager (on any thread) with the playlist it loaded.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		handOver(playlist, false);
	}

	/**
	 * Called by a playlist manager (on any thread) with the playlist it expanded, before it saves
	 * it.
	 */
	public static void onPlaylistExpanded(final Playlist playlist) {
		handOver(playlist, true);
	}

	private static void handOver(final Playlist playlist, final boolean expanded) {
		// Posted to the main thread so service fields are touched only there. instance is read
		// when the post runs, so a service destroyed in between drops the playlist.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = instance;
				if (service != null && playlist != null) service.onPlaylistHandedOver(playlist, expanded);
			}
		});
	}

	private void onPlaylistHandedOver(Playlist handed, boolean expanded) {
		// Playlists other than the awaited one are ignored.
		if (awaitedPlaylistId == null || !awaitedPlaylistId.equals(handed.id)) return;
		if (expanded) {
			// The manager saves the expanded list next and handles a load after that: ask once.
			final PendingIntent loadIntent = awaitedLoadIntent;
			// Cleared before sending, so a later expansion does not ask again. The id stays so the
			// following load is still taken.
			awaitedLoadIntent = null;
			if (loadIntent != null) send(loadIntent);
			return;
		}
		// Ends the wait before setPlaylist, which may stop the current track.
		awaitedPlaylistId = null;
		setPlaylist(handed);
		// With autoPlay off the playlist is held, but nothing starts.
		if (autoPlay) play(awaitedIndex);
	}

	/**
	 * PLAY: plays TRACK_INDEX of the playlist (resuming it when it is the paused track). When
	 * PLAYLIST_ID names a playlist the service does not hold, fires PLAYLIST_LOAD_INTENT and plays
	 * the track once the playlist is handed in.
	 */
	private void play(Intent intent) {
		// -1 when the extra is missing; play(int) then falls back to a valid index.
		final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// Without PLAYLIST_ID the held playlist is played.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			awaitedPlaylistId = playlistId;
			awaitedIndex = index;
			awaitedTitle = intent.getStringExtra(EXTRA + "TITLE");
			awaitedLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			autoPlay = true;
			// Without a load intent, the wait ends only when a manager hands the playlist in by
			// itself.
			if (awaitedLoadIntent != null) send(awaitedLoadIntent);
			return;
		}
		play(index);
	}

	private void play(int index) {
		if (playlist == null) return;
		// In a 5-track list, index 7 with current 2 plays track 2; with no valid current it plays
		// track 0.
		if (!playlist.isValidIndex(index)) index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		final AudioItem item = playlist.getItem(index);
		if (item == null) return;
		playlist.setCurrentIndex(index);
		// The same loaded track resumes when paused and otherwise keeps going; anything else
		// starts afresh.
		if (player != null && AudioItem.areSame(item, currentItem)) {
			if (state == PlaybackState.Paused) resume();
			if (state != PlaybackState.Stopped) return;
		}
		start(item);
	}

	private void start(AudioItem item) {
		releasePlayer();
		// Starting any track ends a PLAY that was waiting for its playlist.
		awaitedPlaylistId = null;
		// Computed before currentItem is replaced.
		final boolean changed = !AudioItem.areSame(item, currentItem);
		currentItem = item;
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				final String folder = playlist != null ? playlist.folder : null;
				// Folder "jazz" and URI "a.mp3" open "jazz/a.mp3". The descriptor may be closed
				// once setDataSource returns.
				try (AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(item.uri);
			}
			// Playback begins in onPrepared, not here.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// currentItem is already the new track, so the ERROR message names it; TRACK_CHANGED
			// is not sent.
			fail();
			return;
		}
		setState(PlaybackState.Preparing);
		if (changed) broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
		broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	private void pause() {
		// A preparing track is only marked Paused, so onPrepared leaves it paused.
		if (state == PlaybackState.Playing) player.pause();
		if (state == PlaybackState.Playing || state == PlaybackState.Preparing) setState(PlaybackState.Paused);
	}

	private void resume() {
		if (prepared) player.start();
		// An unprepared player is marked Preparing so that onPrepared starts it.
		setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from an earlier, released player are ignored.
		if (mp != player) return;
		prepared = true;
		// A track paused while it was being prepared stays paused.
		if (state == PlaybackState.Preparing) resume();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) return;
		// The next track starts only when the playlist advanced; otherwise playback stops.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) start(playlist.getCurrentItem());
		else stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mp == player) broadcaster.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
	}

	/** Stops and tells ERROR with a message naming the current track. */
	private void fail() {
		stop();
		// "" when there is no current track; otherwise the title, or the URI when the title is
		// empty.
		final String name = currentItem == null ? "" : currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
		broadcaster.sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_cannot_play_track_with_filename, name)));
	}

	private void send(PendingIntent intent) {
		try {
			intent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled load intent ends the wait, so no track stays awaited.
			awaitedPlaylistId = null;
			broadcaster.sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_no_playlist)));
		}
	}

	private void setState(PlaybackState state) {
		this.state = state;
		// Sent even when the state is unchanged, always with the player type.
		broadcaster.sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void releasePlayer() {
		// Nulled after release so callbacks still queued from that player fail the mp == player
		// checks.
		if (player != null) player.release();
		player = null;
		prepared = false;
	}

	private static Intent broadcast(String name) {
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
	}
}
