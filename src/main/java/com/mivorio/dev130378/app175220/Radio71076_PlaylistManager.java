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

/**
 * Background service that loads, expands and saves one playlist at a time; IntentService runs each
 * request in turn on a single worker thread, while cancel requests act at once in onStartCommand
 * on the main thread.
 */
public class Radio71076_PlaylistManager extends IntentService {
	/**
	 * action to cause a playlist to be loaded
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.action.LOAD";
	/**
	 * action to cause a playlist to be expanded
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.action.EXPAND";
	/**
	 * action to cause a playlist to be saved
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.action.SAVE";
	/**
	 * action to cause the current loading, expanding, or saving to be cancelled
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.action.CANCEL";
	/**
	 * broadcast action indicating that a playlist has been successfully loaded
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * broadcast action indicating that a playlist has not been successfully loaded
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * broadcast action indicating that a playlist has been successfully expanded
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * broadcast action indicating that a playlist has been successfully saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * broadcast action indicating that an error occured while loading, expanding, or saving
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.broadcast.ERROR";
	/**
	 * extra containing the filename of the playlist
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME";
	/**
	 * extra containing the maximum age of playlists (in milliseconds)
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * extra containing a string representation of the status
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS";
	/**
	 * extra containing the id of the playlist
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * extra containing the resource id containing the list of file names
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * extra containing the resource id containing the list of titles
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * extra containing the resource id containing the list of descriptions
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * extra containing the resource id containing the list of track types
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * extra indicating whether the playlist should be saved after expanding
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * name of private shared preferences for Radio71076_PlaylistManager
	 */
	public static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev130378.app175220.Radio71076.PlaylistManager";
	/**
	 * key for the status value
	 */
	private static final String STATUS_KEY = "STATUS";
	/**
	 * the current playlist loaded in memory
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Status lives both here and in shared preferences so that other components can read it
	 * through readStatus without binding to the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Reused for both loading and saving, so onDestroy checks the status to avoid cancelling a
	 * save in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Default constructor
	 */
	public Radio71076_PlaylistManager() {
		// The name given to the superclass is used for the worker thread.
		super("Radio71076_PlaylistManager");
	}

	/**
	 * Create a start intent for ACTION_LOAD
	 * 
	 * @param context
	 *            the context from which to start the service
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		// create the intent
		final Intent startIntent = new Intent(ACTION_LOAD, null, context,
				Radio71076_PlaylistManager.class);
		// indicate the playlist file to be loaded
		startIntent.putExtra(EXTRA_FILENAME, fileName);
		// indicate the maximum acceptable age of cached playlist
		startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		// A maximum age of 0 disables the staleness check in loadPlaylist, so any cached playlist
		// is accepted, unlike the one-day default used when the extra is absent.
		return startIntent;
	}

	/**
	 * Perform the task of loading the playlist
	 * 
	 * @param location
	 *            the name of the file containing the playlist
	 * @param maxAgeMillis
	 *            if greater than 0 the loader will ignore the cached playlist after this time period
	 * @return the playlist or null if the playlist cannot be loaded
	 */
	private Playlist loadPlaylist(final String location, final long maxAgeMillis) {
		// Stays null on every failure path, including cancellation and a stale file, so callers
		// tell the outcome apart by the status written through setStatus.
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		try {
			if (this.playlistStore != null) {
				// load the playlist if required
				final long now = System.currentTimeMillis();
				// Restore may be cancelled from onStartCommand while it runs; the cancelled and
				// failed checks below must come before the playlist is read.
				this.playlistStore.load(this, location);
				// publish the playlist if restore was successful
				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
					// The age is measured from just before the restore began, so time spent
					// restoring does not count. For example, a timestamp of 1000 with now at 5000
					// gives an age of 4000.
					final long age = now - this.playlistStore.timestamp;
					// A negative age means the stored timestamp lies in the future, which is
					// treated as stale too; with a limit of 3000, an age of 4000 or of -10 both
					// return null.
					if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.playlistStore.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist in
					// sharedPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.playlistStore.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (final FileNotFoundException e) {
			// A missing file gets its own status, separate from other IO errors, so receivers can
			// tell "no cache yet" apart from a read failure.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * returns the status of the service
	 * 
	 * @param context
	 *            a context
	 * @return the status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// read the status from the shared preferences
		final SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * returns the action prefix
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.";
	}

	/**
	 * allows the shared playlist to be set from another component
	 * 
	 * @param playlist
	 *            the playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * indicates whether a playlist is currently being expanded
	 * 
	 * @param context
	 *            a context
	 * @return true if expanding
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Status comes from shared preferences, so this can also report EXPANDING after the
		// service has been stopped partway through an expansion.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * indicates whether a playlist is currently being loaded
	 * 
	 * @param context
	 *            a context
	 * @return true if loading
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * indicate cases where the user should not be allowed to make another request that might interfere
	 * with the current one if the status is not EXPANDING or SAVING (LOADING is OK here) we allow the
	 * user to do anything
	 * 
	 * @param context
	 *            a context
	 * @return true if saving or expanding
	 */
	static boolean isBusy(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// LOADING is left out on purpose: a new request may go ahead during a load, but not during
		// a save or an expansion.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// cancel the current load or expand operation if required
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null) {
			// A save is never cancelled here, because stopping midway could leave a partly written
			// file.
			if (this.playlistStore.isPending() || this.playlistStore.isRunning()) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null
				&& (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age is one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			if (fileName != null && !"".equals(fileName)) {
				playlist = this.loadPlaylist(fileName, maxAge);
				// Any cancel, through the flag or through either worker, turns the result into
				// CANCELLED_LOADING, even if a playlist did load.
				if (!this.cancelled
						&& (this.playlistStore == null || !this.playlistStore
								.isCancelled())
						&& (this.playlistExpander == null || !this.playlistExpander
								.isCancelled())) {
					if (playlist != null) {
						// notify listeners that the playlist is loaded
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is replaced only on a successful, uncancelled
							// load, so it is already set when receivers handle the broadcast.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							this.localBroadcastManager
									.sendBroadcast(broadcastIntent);
						}
					} else {
						// tell interested parties that the playlist could not be loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// put the status in the intent
						broadcastIntent.putExtra(EXTRA_STATUS,
								this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						this.localBroadcastManager
								.sendBroadcast(broadcastIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(fileName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist already in memory, so a load or setCurrentPlaylist
			// must come first or this ends in ERROR_EXPANDING.
			Playlist playlist = sharedPlaylist;
			if (playlist != null) {
				// Kept aside because playlist may be set to null below, while error broadcasts
				// still need the id.
				String playlistID = playlist.id;

				// get the required parameters
				final int fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titleListId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionListId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typeListId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test, but savePlaylist later rejects it with
				// ERROR_SAVING.
				final boolean save = !"".equals(fileName)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				// perform the expansions after checking that a cancel request has not
				// been received while waiting
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources res = this.getResources();
					if (res != null) {
						this.playlistExpander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
						if (this.playlistExpander != null) {
							final String[] urls = res
									.getStringArray(fileListId);
							final String[] titles = res
									.getStringArray(titleListId);
							final String[] descriptions = res
									.getStringArray(descriptionListId);
							final String[] trackTypes = res
									.getStringArray(typeListId);
							this.playlistExpander.description = playlist.description;
							this.playlistExpander.imageUrl = playlist.imageUrl;
							this.playlistExpander.author = playlist.author;
							this.playlistExpander.category = playlist.category;
							playlist = this.playlistExpander
									.expand(urls, titles, descriptions, trackTypes)
									.build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}

				if (this.playlistExpander != null
						&& this.playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistID);
				} else if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist, although
					// sharedPlaylist is replaced only afterwards.
					AudioService.onPlaylistExpanded(playlist);

					// notify listeners that the playlist is expanded
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						sharedPlaylist = playlist;
						broadcastIntent
								.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.localBroadcastManager
								.sendBroadcast(broadcastIntent);
					}

					if (save) {
						this.savePlaylist(playlist, fileName);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistID);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}

		} else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is in memory at the moment; a null playlist or name is
			// reported as ERROR_SAVING.
			this.savePlaylist(sharedPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before the request is queued, so it reaches a load or
				// expansion already running on the worker thread; queueing the CANCEL intent
				// itself does nothing.
				this.cancelled = true;

				// cancel the load operation if required
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// cancel the expand operation if required
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}

				// stop the service
				this.stopSelf();
			}
		}
		// The CANCEL intent is still handed to the superclass so the start id is tracked as usual.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save the current playlist
	 * 
	 * @param fileName
	 *            the name of the file to which to save
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// An empty or null name is rejected before any file is touched.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistStore = new Playlist.PlaylistLoader(playlist);
		if (this.playlistStore != null) {
			try {
				this.playlistStore.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// indicate the file to which the playlist was saved
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				this.localBroadcastManager
						.sendBroadcast(broadcastIntent);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(fileName, null);
			}
		}
	}

	/**
	 * sets the status to the supplied value
	 * 
	 * @param status
	 *            the new status
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// ensure that the status is stored in private shared prefs for Radio71076_PlaylistManager
		final SharedPreferences prefs = this.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast that readers may act on.
				editor.commit();
			}
		}
	}

	/**
	 * The receiver tells the failure kind from the status extra; the file name and playlist id are
	 * added only when they are known.
	 */
	private void broadcastError(final String fileName, final String playlistID) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// indicate the error status
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		this.localBroadcastManager
				.sendBroadcast(broadcastIntent);
	}

	/**
	 * returns the shared playlist
	 * 
	 * @return the shared playlist
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
}
