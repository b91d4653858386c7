/*
 * IntentService that loads, expands and saves a single playlist on its worker thread and reports
 * each outcome through local broadcasts. onHandleIntent handles each action intent in turn. It
 * drives a Playlist.PlaylistLoader or Playlist.PlaylistExpander and records a PlaylistStatus with
 * setStatus. That status is also written to shared preferences, so the static query methods can
 * read it from any context. The last loaded or expanded playlist is kept in a static field that
 * EXPAND and SAVE work on, so both end in an error status unless a load or setLoadedPlaylist has
 * filled it. Cancel intents are caught in onStartCommand, which flags the running tasks from the
 * main thread.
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

public class Radio125054_PlaylistManager extends IntentService {

	
	// Playlist management actions.
	public static final String ACTION_LOAD = "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.action.CANCEL";
	
	// Events broadcasted by the service.
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.broadcast.ERROR";
	
	// Extras.
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when EXTRA_FILENAME is not the empty string; the save then writes to that
	 * filename.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Status name sent with error and not-loaded broadcasts.
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so it outlives a single service instance; replaced after each successful load or
	 * expand and read by EXPAND and SAVE handling and by getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; setStatus keeps it in step with the stored
	 * copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by loadPlaylist and savePlaylist on the worker thread and read on the main thread to
	 * cancel a running load.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by onStartCommand on a cancel intent; onHandleIntent checks it after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Obtained in onCreate; every broadcast from this service stays inside the app process.
	 */
	private LocalBroadcastManager broadcaster;
	
	
	public Radio125054_PlaylistManager() {
		super("Radio125054_PlaylistManager");
	}
	
	
	/**
	 * Common prefix of the ACTION_ and BROADCAST_ constants; the EXTRA_ constants use a shorter
	 * prefix and do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.";
	}
	
	
	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE intents use, without a load.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	/**
	 * Reads the status stored by setStatus rather than the instance field, so it works from any
	 * context even when no service instance exists; with nothing stored it returns UNKNOWN. A
	 * stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = cw.getSharedPreferences("com.mivorio.dev130378.app175220.Radio125054.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so an existing file is
	 * accepted however old; without this extra, onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		intent = new Intent(ACTION_LOAD, null, context, Radio125054_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * commit writes synchronously, so the new status is stored before the broadcast that usually
	 * follows and receivers calling getStatus see it. broadcastError reads the field set here, so
	 * callers set the status first.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev130378.app175220.Radio125054.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// Cancel the loader unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			// During a save, loadTask holds the loader doing the write, so this only cancels a
			// load that is still pending or running.
			if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel a pending or running expander.
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		super.onDestroy();
	}
	
	
	/**
	 * Returns the playlist only when the file loads and is fresh enough; otherwise returns null
	 * with the reason in status. After a cancel it leaves the status for onHandleIntent to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					if (!loadTask.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long age = now - loadTask.timestamp;
				// Example: with maxAgeMilliSecs 86400000 and a file timestamp 90000000 ms before
				// now, age exceeds the limit, so the result is STALE with no playlist. A timestamp
				// in the future gives a negative age and is also STALE. A max age of 0 or less
				// skips the check.
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loadTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist in
					// loadedPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is an IOException, so this catch must come first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	/**
	 * Writes through a loader built from the playlist. On success it sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename; otherwise it sets ERROR_SAVING and sends an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Create a loader object from the current playlist.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null)
				return;
			try {
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
				error = true;
			}
		}
		
		// An error has occurred if
		//   * playlist is null
		//   * filename is null
		//   * filename is the empty string
		//   * an IOException was thrown by loadTask.save.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Sends the current status name along with whichever of filename and playlist id are non-null,
	 * so receivers tell failure kinds apart by EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		// LOADING is stored before the filename check, so a missing or empty filename moves
		// straight from LOADING to ERROR_LOADING.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation overrides any result, even a playlist that did load, because a cancel
			// intent can arrive on the main thread while the load runs.
			if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Null here means NOT_FOUND, STALE or ERROR_LOADING, and the status name in the
			// broadcast tells which.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting, so a receiver calling getLoadedPlaylist gets this
				// playlist.
				Radio125054_PlaylistManager.loadedPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String playlistId = null;
			boolean saveAfterExpanding = false;
			String filename = null;
			if (loadedPlaylist != null) {
				playlistId = loadedPlaylist.id;
				// Resource ids default to 0 when the extras are absent; each must name a string
				// array, and the four arrays go to the expander together.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test, so the flag is still read, and
				// savePlaylist then reports ERROR_SAVING for the null name.
				if ("".equals(filename) == false)
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Cancellation here reports the error and returns.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else {
					if (loadedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expandTask = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expandTask != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copy the current playlist's properties to the expander.
								expandTask.url = loadedPlaylist.url;
								expandTask.flags = loadedPlaylist.flags;
								expandTask.folder = loadedPlaylist.folder;
								expandTask.extras = loadedPlaylist.extras;
								playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// A cancel from onStartCommand during the expand shows up here, and any playlist built
			// is dropped without updating loadedPlaylist.
			if (expandTask != null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before loadedPlaylist is
				// replaced in the lines below.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Radio125054_PlaylistManager.loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				// The save runs after the expanded broadcast, so status moves from EXPANDED to
				// SAVING, then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever loadedPlaylist holds; if it is null, the save ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
    }
    
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel reaches the tasks that
		// onHandleIntent is still running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null)
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expandTask != null)
				expandTask.cancel();
			// stopSelf leads to onDestroy, which again cancels any task still pending or running.
			stopSelf();
		}
		// The cancel intent still goes to the base class; onHandleIntent takes no action for
		// ACTION_CANCEL if it receives it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
