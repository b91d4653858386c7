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
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand and onDestroy run on the main thread, which is why the shared fields are
 * volatile.
 */
public class Radio19991_PlaylistManager
extends
IntentService {

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Radio19991_PlaylistManager() {
		super("Radio19991_PlaylistManager");
	}


	/**
	 * Use this method to create an Intent to trigger loading a Playlist. 
	 * 
	 * @param context 
	 * 		context used to create this Intent
	 * @param playlistFilename
	 * 		filename of Playlist to load
	 * @return
	 * 		Intent that can be used with onHandleIntent()
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio19991_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns the age check off in loadPlaylist, so this intent accepts a
        // playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }


	/**
	 * Load a Playlist and (if maxAgeMillisecs has been set) mark a stale Playlist
	 * 
	 * @param filename
	 * 		Filename of the playlist
	 * @param maxAgeMillisecs
	 * 		How long after creation the Playlist is considered stale
	 * @return
	 * 		Playlist, or null if Playlist doesn't exist, is too old or couldn't be loaded
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
        // Replaces any earlier loader, so a cancel from onStartCommand reaches only the load that
        // is running now.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
            	long started = System.currentTimeMillis();
            	loader.load(this, filename);
            	// If the loader was cancelled, status stays LOADING and null is returned; the
            	// caller then checks for cancellation. A failed loader sets ERROR_LOADING.
            	if (!loader.isCancelled() && !loader.hasFailed()) { // load done
            		// check playlist age and return null if it's too old
            		long age = started - loader.timestamp;  
            		// With a max age of 86400000 ms (one day), a playlist saved 90000000 ms
            		// earlier is stale, while one saved 3600000 ms earlier is fresh.
            		if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
            			playlist = loader.getPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
            			AudioService.onPlaylistLoaded(playlist);
            		} else {
            			setStatus(PlaylistStatus.STALE);
            		}
            	} else if (loader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            } catch (FileNotFoundException e) {
            	// A missing file gives NOT_FOUND and no stack trace, so the caller can tell an
            	// absent playlist from a broken one.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            } 
        }
     
        return playlist;
	}

	/**
	 * Reads PlaylistManager status value from shared preferences
	 * 
	 * @param ctx
	 * 		Context used for getting the shared preferences
	 * @return
	 * 		Status
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		// UNKNOWN is returned when no status has been written yet; a stored name that is not a
		// constant makes valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status is kept in shared preferences rather than only in the field, so other components
		// can read it without a reference to the service.
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.mivorio.dev130378.app175220.Radio19991.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(
					prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;	
	}

	// set the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a Playlist, updating status and sending a broadcast when done
	 * 
	 * @param playlist
	 * 		Playlist to save
	 * @param filename
	 * 		Filename of the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty or null filename goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
				// Returning here skips the error path below; only an IOException from save falls
				// through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// save status to a shared preference
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev130378.app175220.Radio19991.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so a status read right after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	// broadcast an error message
	private void broadcastError(String filename, String playListId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status set just before the call, so callers must call setStatus before this
		// method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playListId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playListId);
		localBroadcastManager.sendBroadcast(intent);
	}


	// get the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed, so it can finish
		// writing the file.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Handle load, expand, save or cancel actions
	 * 
	 * @param intent
	 * 		One of the following:
	 * 
	 * 		ACTION_LOAD requires EXTRA_FILENAME
	 * 		ACTION_EXPAND requires EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, 
	 * 		EXTRA_TRACK_TYPES_RES_ID, EXTRA_FILENAME
	 * 		ACTION_SAVE requires EXTRA_FILENAME
	 * 		ACTION_CANCEL 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the max age defaults to one day;
				// createLoadIntent always sets it to 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (
							loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { 				
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						notifyPlaylistLoaded(playlist, filename);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The extra carries the status set by loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);					
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The id is taken before expanding so that error broadcasts can name the
					// playlist the expansion started from.
					String currentPlaylistId = playlist.id;
					// Resource ids default to 0 when missing, and getStringArray throws for an id
					// that does not exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then turns it into
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);

								// copy the track properties from the current playlist
								expander.artist = playlist.artist;
								expander.album = playlist.album;
								expander.genre = playlist.genre;

								expandedPlaylist = expander
										.expand(
												fileNames,
												titles, 
												descriptions, 
												types
												).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and currentPlaylist all get the expanded
						// playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						notifyPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again only when its input is usable.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	// broadcast PLAYLIST_LOADED
	private void notifyPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes the current one before the broadcast, so receivers that
			// call getCurrentPlaylist get it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	// broadcast PLAYLIST_EXPANDED
	private void notifyPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// A cancel has to act here on the main thread, because onHandleIntent would only see
			// it after the running load or expansion finished.
			if (ACTION_CANCEL.equals(action)) {
				// This flag is never reset, so every later intent handled by this instance is
				// treated as cancelled.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Calling the superclass is needed so the intent, including a cancel, is still queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	// keys for shared preferences 
	private static final String STATUS = "STATUS";

	// actions
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// broadcasts
	static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	static final String ERROR = getActionPrefix() + "broadcast.ERROR";

	// common extras
	static final String EXTRA_FILENAME = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME";

	// extras when loading
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// extras when expanding static
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// extra when playlist loaded 
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID";

	// extra when loading, saving, expanding or loading was cancelled
	static final String EXTRA_STATUS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS";

	// return intent action prefix
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app175220.Radio19991.PlaylistManager.";
	}
}
