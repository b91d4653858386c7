/*
 * Handles playlist intents one at a time on the IntentService worker thread. LOAD reads a playlist
 * file into the static loadedPlaylist. EXPAND builds a new playlist from that one plus tracks from
 * four string-array resources, and may save it. SAVE writes loadedPlaylist to a file. Each step
 * records progress through setStatus, which keeps the status in a field and in shared preferences,
 * so other components can query it through readStatus and the is... helpers. Results go out as
 * local broadcasts, and a CANCEL intent is acted on in onStartCommand.
 */
package com.mivorio.dev130378.app175220;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio52831_PlaylistManager extends IntentService {
	/**
	 * The playlist that was last loaded or expanded.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy cancel it on the main thread while
	 * onHandleIntent replaces it on the worker thread; it holds the loader of the latest load or
	 * save.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent; LOAD and EXPAND check it and report a cancelled status instead of a
	 * result.
	 */
	private volatile boolean cancelled;

	/**
	 * Last status passed to setStatus; broadcasts copy its name into the STATUS extra, and
	 * onDestroy reads it to leave a save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Radio52831_PlaylistManager() {
		super("Radio52831_PlaylistManager");
	}

	/**
	 * The max age of 0 is treated by loadPlaylist as no age limit, so the file is accepted however
	 * old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			"com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.action.LOAD", null, context,
			Radio52831_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the prefix of the actions and broadcasts of this service.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.";
	}

	/**
	 * Returns the loaded playlist, or null when the loader was cancelled or failed, or the file is
	 * stale, missing or unreadable; each null case except cancellation leaves a matching status
	 * for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return null;
		}
		try {
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled loader returns null without changing the status, so the status stays
			// LOADING; a failed one sets ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} else {
				// Example: with maxAge of one day (86,400,000 ms) and a timestamp 25 hours old,
				// playlistAge is 90,000,000, above maxAge, so the result is STALE; a future
				// timestamp gives a negative age and is STALE too.
				long playlistAge = currentTime - loader.timestamp;
				// A non-positive maxAge disables the age check.
				if (0 < maxAge && (playlistAge < 0L || maxAge < playlistAge)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns the status stored in the shared preferences, or
	 * {@link PlaylistStatus#UNKNOWN} if no status is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
			"com.mivorio.dev130378.app175220.Radio52831.PlaylistManager", Context.MODE_PRIVATE);
		if (null != preferences && preferences.contains("STATUS")) {
			// setStatus stores enum names, so valueOf maps the stored string back; any other
			// string would make valueOf throw.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Replaces the shared playlist that SAVE and EXPAND read.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Writes the playlist and reports SAVED with a PLAYLIST_SAVED broadcast; a null playlist, a
	 * null or empty filename, or an IOException end in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		if (null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(
				"com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the field first so later broadcasts read the new status; commit writes synchronously,
	 * so readStatus elsewhere sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(
			"com.mivorio.dev130378.app175220.Radio52831.PlaylistManager", Context.MODE_PRIVATE);
		if (null == preferences) {
			return;
		}
		SharedPreferences.Editor prefsEditor = preferences.edit();
		if (null == prefsEditor) {
			return;
		}
		prefsEditor.putString("STATUS", status.name());
		prefsEditor.commit();
	}

	/**
	 * The STATUS extra is the current status, so callers set the specific error status before
	 * calling; filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(
			"com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns the playlist that was last loaded or expanded, or null if there
	 * is none.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any component
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent reaches onHandleIntent, and every
		// broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a loader or expander still pending or running at destruction, except the loader
	 * while a save is in progress.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
				&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != expander
			&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
			// Intents without a max age extra fall back to 24 hours.
			long maxAge = intent.getLongExtra(
				"com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Cancellation is checked after loading, so a playlist read while a CANCEL arrived is
			// discarded with CANCELLED_LOADING.
			Playlist playlist = loadPlaylist(filename, maxAge);
			if (cancelled
				|| (null != loader && loader.isCancelled())
				|| (null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (null != playlist) {
				if (null != playlist) {
					Intent broadcast = new Intent();
					broadcast.setAction(
						"com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Only a successful load replaces the static playlist that SAVE and EXPAND use
					// later.
					loadedPlaylist = playlist;
					broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// The STATUS extra carries what loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing was loaded.
				Intent broadcast = new Intent();
				broadcast.setAction(
					"com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if ("com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.action.EXPAND".equals(action)) {
			// The local loadedPlaylist shadows the static field and keeps a snapshot of it for the
			// whole expansion.
			Playlist playlist = null, loadedPlaylist = Radio52831_PlaylistManager.loadedPlaylist;
			String playlistId = null;
			setStatus(PlaylistStatus.EXPANDING);
			if (null != loadedPlaylist) {
				int filesResId = intent.getIntExtra(
					"com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", 0), titlesResId = intent
					.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", 0), descriptionsResId = intent
					.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0), trackTypesResId = intent
					.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(
						"com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				playlistId = loadedPlaylist.id;
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (null != loadedPlaylist) {
					Resources resources = getResources();
					if (null != resources) {
						// The expander takes the loaded playlist's id and name, then its
						// description, author and timestamps, appends the tracks from the four
						// resource arrays, and build yields the new playlist.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if (null != expander) {
							String[] files = resources.getStringArray(filesResId), titles = resources
								.getStringArray(titlesResId), descriptions = resources
								.getStringArray(descriptionsResId), trackTypes = resources
								.getStringArray(trackTypesResId);
							expander.description = loadedPlaylist.description;
							expander.createdAt = loadedPlaylist.createdAt;
							expander.author = loadedPlaylist.author;
							expander.updatedAt = loadedPlaylist.updatedAt;
							playlist = expander.addTracks(files, titles, descriptions,
								trackTypes).build();
						}
					}
				}
				// As with LOAD, cancellation is checked after the work, so a playlist built while
				// the expander was cancelled is dropped with CANCELLED_EXPANDING.
				if (null != expander && expander.isCancelled()) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist, which the static field
					// below also takes.
					AudioService.onPlaylistExpanded(playlist);
					if (null != playlist) {
						Intent broadcast = new Intent();
						broadcast.setAction(
							"com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Radio52831_PlaylistManager.loadedPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// Saves the expanded playlist to the intent's filename.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// With no loaded playlist there is nothing to expand, so the error broadcast
				// carries neither filename nor id.
				playlist = null;
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// When no playlist is loaded, savePlaylist reports ERROR_SAVING.
			Playlist playlistToSave = loadedPlaylist;
			String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
			savePlaylist(playlistToSave, filename);
		} else if ("com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * onStartCommand runs on the main thread as each intent arrives, so a CANCEL reaches running
	 * work at once instead of waiting behind it in the queue; super still queues the CANCEL
	 * intent, whose branch in onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent
			&& "com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
