/*
 * Runs playlist work on the IntentService worker thread: load intents read a playlist file through
 * Playlist.PlaylistLoader and check its age, expand intents build a full playlist from the shared
 * currentPlaylist and four string-array resources through Playlist.PlaylistExpander, and save
 * intents write currentPlaylist to a file. Each outcome goes out as a local broadcast, and every
 * step records a PlaylistStatus in shared preferences so other components can query it through the
 * static helpers. Expanding and saving work on currentPlaylist, so it must first be set by a
 * successful load or by setCurrentPlaylist. Cancel intents are acted on in onStartCommand on the
 * main thread, which sets flags that the worker thread checks.
 */
package com.mivorio.dev130378.app175220;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Handles loading and expanding playlists in background thread
// and saving playlists to a file

public class Radio71075_PlaylistManager extends IntentService {
	static final String PACKAGE_NAME = "com.mivorio.dev130378.app175220.Radio71075.PlaylistManager";
	static private final String PREF_NAME = PACKAGE_NAME;
	static private final String BROADCAST_PREFIX = PACKAGE_NAME + ".broadcast.";

	private static final String ACTION_PREFIX = PACKAGE_NAME + ".action.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app175220.PlaylistManager.extra.";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String PREF_STATUS = "STATUS";
	public static String actionPrefix() { return PACKAGE_NAME + "."; } // common prefix of this service's actions and broadcasts

	/**
	 * Static, so it outlives a single service instance; it is replaced only by a successful load
	 * or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read on the main thread in onDestroy; broadcastError copies
	 * its name into the error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand and never reset to false, so once set, any later load or expand
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Held in fields so that the main thread can cancel whatever the worker last created;
	 * savePlaylist also reuses the loader field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio71075_PlaylistManager() {
		super("Radio71075_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save loader, so it is not marked cancelled; a
		// pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			// Cancel any loading playlist
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This is called on a background thread so we don't need to do
		// asynchronous work here.

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns off the stale check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

				Playlist playlist = null;

				// A null or empty name sets ERROR_LOADING without touching the loader;
				// broadcastError leaves out the file extra when the name is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Create a playlist and load its tracks
					playlist = loadPlaylist(filename, maxAge);

					// Checked after loading returns, so a playlist that loaded fine is still
					// thrown away if a cancel arrived meanwhile; an expander left cancelled by an
					// earlier expand also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Kept only on success, so later expand and save intents work on this
						// playlist.
						currentPlaylist = playlist;

						broadcast.putExtra(EXTRA_FILE_NAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

						broadcastManager.sendBroadcast(broadcast);
					} else {
						// The status extra tells receivers why loading failed: loadPlaylist leaves
						// it at STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILE_NAME, filename);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static once, so the rest of the method works on one playlist even if
				// setCurrentPlaylist runs on another thread.
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;

				// All four resource ids must be supplied by the sender, since each is passed
				// straight to getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				// Saving needs the flag and a non-empty name; a null name passes this test, but
				// savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean bSaveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before expanding, so onStartCommand or onDestroy can
						// cancel it while expand runs.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							String files[] = res.getStringArray(filesResId);
							String titles[] = res.getStringArray(titlesResId);
							String descriptions[] = res.getStringArray(descriptionsResId);
							String trackTypes[] = res.getStringArray(trackTypesResId);

							expander.baseUrl = playlistToExpand.baseUrl;
							expander.options = playlistToExpand.options;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is tested before success, so a cancelled expansion is reported as
				// cancelled even if build still returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// The expanded playlist is passed here, matching the one the broadcast below
					// carries.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Replacing the shared playlist makes a later save write the expanded version.
					currentPlaylist = expandedPlaylist;

					broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

					broadcastManager.sendBroadcast(broadcast);

					// Save playlist
					if (bSaveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The file name comes from the intent, and the playlist is whatever
				// currentPlaylist holds at the moment this intent is handled.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
	 * and leaves the reason in status. Age is the start time minus the loader's timestamp. For
	 * example, with maxAge 86,400,000 and a file stamped 90,000,000 ms before the start, the age
	 * of 90,000,000 is over the limit, so the result is STALE and null. A negative age also counts
	 * as stale, and a maxAge of 0 or less skips the check. AudioService is told only about fresh
	 * playlists.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist ret = null;

		// Assigned to the field, so a cancel from the main thread can reach this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = startTime - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(ret);
					}
				} else
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is an IOException, so it must be caught first to report
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Wraps the playlist in a new loader to write it out and broadcasts SAVED on success; a null
	 * playlist, a null or empty name, or an IOException leads to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean bError = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(EXTRA_FILE_NAME, filename);

					broadcastManager.sendBroadcast(intent);

				} catch (IOException ex) {
					ex.printStackTrace();

					bError = true;
				}
			} else
				return;
		} else
			bError = true;

		if (bError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// When the PlaylistManager is called with ACTION_CANCEL then just
		// record the request and let a running loader or expander know to stop.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// Records the status and persists it in the shared preferences
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call made right after this returns already
		// sees the new value.
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}

	}

	// Reads the persisted status, UNKNOWN if none was stored
	static PlaylistStatus getStatus(ContextWrapper wrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// The stored string always comes from status.name() in setStatus, so valueOf finds
				// a matching constant.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	// Broadcast error if Load, Expand or Save fails
	private void broadcastError(String filename, String playListId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Uses the current field, so callers set the status before calling this, as every call
		// here does.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILE_NAME, filename);
		if (playListId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playListId);

		broadcastManager.sendBroadcast(intent);

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist cpl) {
		currentPlaylist = cpl;
	}

	/**
	 * These read the persisted status rather than a service field, so they work from any component
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The intent targets this service with the file name; the sender starts it with startService.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio71075_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // set max age to 0 to load even if stale
		return intent;
	}


}
