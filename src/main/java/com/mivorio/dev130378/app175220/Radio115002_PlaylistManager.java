/*
 * An IntentService that runs load, expand and save requests for a playlist one at a time on its
 * worker thread, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through getStatus, isLoading, isSaving and isExpanding. The static currentPlaylist links the
 * actions: broadcastLoaded and broadcastExpanded set it, and expand and save read it, so these
 * need a prior load or a setCurrentPlaylist call. A cancel request reaches onStartCommand on the
 * main thread and sets volatile flags that the worker checks.
 */
package com.mivorio.dev130378.app175220;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio115002_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError and the not-loaded broadcast copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus			status							= PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance for as long as the process lives.
	 */
	private static Playlist					currentPlaylist;

	/**
	 * Shared by the request actions and the broadcast actions, so receivers can match broadcasts
	 * by this prefix via getActionPrefix.
	 */
	private static final String				ACTION_PREFIX					= "com.mivorio.dev130378.app175220.Radio115002.PlaylistManager.";
	private static final String				ACTION_LOAD						= ACTION_PREFIX + "action.LOAD";
	private static final String				ACTION_EXPAND					= ACTION_PREFIX + "action.EXPAND";
	private static final String				ACTION_SAVE						= ACTION_PREFIX + "action.SAVE";
	private static final String				ACTION_CANCEL					= ACTION_PREFIX + "action.CANCEL";

	private static final String				BROADCAST_PLAYLIST_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String				BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String				BROADCAST_PLAYLIST_EXPANDED		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String				BROADCAST_PLAYLIST_SAVED		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String				BROADCAST_ERROR					= ACTION_PREFIX + "broadcast.ERROR";

	private static final String				EXTRA_PREFIX					= "com.mivorio.dev130378.app175220.PlaylistManager.extra.";
	private static final String				EXTRA_FILENAME					= EXTRA_PREFIX + "FILENAME";
	private static final String				EXTRA_MAX_AGE_MILLISECS			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String				EXTRA_STATUS					= EXTRA_PREFIX + "STATUS";
	private static final String				EXTRA_PLAYLIST_ID				= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String				EXTRA_FILES_RES_ID				= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String				EXTRA_TITLES_RES_ID				= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String				EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String				EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String				EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String				PLAYLIST_MANAGER_PREFERENCES	= "com.mivorio.dev130378.app175220.Radio115002.PlaylistManager";
	private static final String				PREF_STATUS						= "STATUS";

	private LocalBroadcastManager			broadcastManager;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Radio115002_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Radio115002_PlaylistManager.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; further intents wait in the queue until this one returns.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the default is 86,400,000 ms, which is 24 hours.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The flags are checked after loading returns, because a cancel request can
					// set any of them while loadPlaylist runs.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist means loadPlaylist left NOT_FOUND, STALE or
						// ERROR_LOADING in status, and receivers can tell these apart by the
						// status extra.
						if (playlist == null) {
							// Not loaded.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							// Broadcast the not loaded message.
							broadcastManager.sendBroadcast(notLoadedIntent);
						} else {
							if (playlist != null) {
								// Broadcast the playlist loaded message.
								broadcastLoaded(filename, playlist);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static playlist is read once into a local, so a concurrent
				// setCurrentPlaylist cannot change it in the middle of an expansion.
				final Playlist base = currentPlaylist;
				if (base == null) {
					// No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String id = base.id;
					// All four resource ids must be supplied, because each one is passed to
					// getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expanded = null;
					// A cancel that arrived before expansion started ends the request here, and
					// nothing is built.
					if (cancelled) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else if (base == null) {
						// No playlist to expand.
					} else {
						final Resources resources = getResources();
						if (resources == null) {
							// Resources not available (?!).
						} else {
							// A new expander is made for each request and kept in a field so that
							// onStartCommand and onDestroy can cancel it.
							playlistExpander = new Playlist.PlaylistExpander(base.id, base.name);
							if (playlistExpander == null) {
								// Expander not available (?!).
							} else {
								// Four parallel string arrays from resources are merged with the
								// base metadata copied below to build the expanded playlist.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.author = base.author;
								playlistExpander.album = base.album;

								playlistExpander.description = base.description;
								playlistExpander.imageUrl = base.imageUrl;

								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand returns, because a cancel during expansion only flags
					// the expander.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} else {
						// The audio service is notified before the broadcast replaces
						// currentPlaylist; an optional save then moves status through SAVING to
						// SAVED or ERROR_SAVING and sends its own broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service of the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						// Broadcast the playlist expanded message.
						broadcastExpanded(base, expanded);
						if (save) {
							savePlaylist(expanded, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist base = currentPlaylist;
				// Saves whatever playlist is current, whether it was loaded or expanded.
				savePlaylist(base, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	// Loader.

	private volatile boolean	cancelled;
	private volatile Playlist.PlaylistLoader	playlistLoader;

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio115002_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero accepts cached data of any age.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24 * 0);
		return result;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the data is
	 * fresh enough; every path leaves a status. Example: maxAgeMillisecs 86,400,000 and a
	 * timestamp 25 hours old give 90,000,000 > max, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the load's own duration does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Loading was cancelled or failed.
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long timeSinceLastUpdate = now - playlistLoader.timestamp;
					// A negative age, meaning a timestamp later than now, also counts as stale
					// unless maxAgeMillisecs is 0 or less.
					if (maxAgeMillisecs <= 0 || timeSinceLastUpdate >= 0 && timeSinceLastUpdate <= maxAgeMillisecs) {
						// Cached data was loaded and is not too old.
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notify the audio service of the loaded playlist.
						AudioService.onPlaylistLoaded(result);
					} else {
						// Cached data was loaded, but is too old.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Cache not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Error loading or caching file.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	// Expander.

	private volatile Playlist.PlaylistExpander	playlistExpander;

	// Utilities.

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends with ERROR_SAVING and an error
		// broadcast, and no loader is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy skips cancelling the loader while status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
			} else {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast the playlist saved message.
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading, and isSaving likewise reports true while expanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing is stored yet; a stored name that matches no constant
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context
				.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void setStatus(PlaylistStatus statusIn) {
		// commit writes synchronously, so getStatus sees the new value as soon as this returns.
		status = statusIn;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
			// the new playlist.
			currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			// Broadcast the playlist loaded message.
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	private void broadcastExpanded(Playlist base, Playlist expanded) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_EXPANDED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Same as in broadcastLoaded: the expanded playlist becomes current before receivers are
		// told.
		currentPlaylist = expanded;
		result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		// Broadcast the playlist expanded message.
		broadcastManager.sendBroadcast(result);
	}

	private void broadcastSaved(String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * The status extra comes from the field, so callers call setStatus first; a null filename or
	 * playlist id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this manager, which exists from onCreate onward.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread when the intent arrives, so a cancel takes effect
		// at once instead of waiting behind queued requests; the intent still reaches the queue,
		// where onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel everything.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is still running or pending is cancelled when the service stops, unless a
		// save is under way.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
