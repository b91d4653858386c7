package com.mivorio.dev130378.app175220;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves playlists.
 *
 * <p>All actions take place on the service's background thread.</p>
 */
public class Radio6352_PlaylistManager extends IntentService {
    /**
     * Action strings share the prefix from getActionPrefix(), so the sent intents and the checks
     * in onHandleIntent and onStartCommand always use the same values.
     */
    private static final String ACTION_LOAD =
	    getActionPrefix() + "action.LOAD";

    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Extras use their own fixed prefix, which differs from the action prefix. Senders must build
     * keys from these constants, not from getActionPrefix().
     */
    private static final String EXTRA_PREFIX = 
    	    "com.mivorio.dev130378.app175220.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
	    EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
	    EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    	    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX =
	    getActionPrefix() + "broadcast.";
    /**
     * Broadcasts are sent through localBroadcastManager, so only receivers registered with it in
     * this process see them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
	    BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
	    BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
	    BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Load, save and cancel failures all use this same action too. Receivers tell them apart by
     * EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_EXPAND_ERROR =
	    BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED =
	    BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // The loader and expander currently at work, if any
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    // The current playlist as known by the PlaylistManager.
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
     * is never reset, so it lasts for the life of this service instance.
     */
    private volatile boolean cancelled = false;
    /**
     * The field is read by onDestroy on the main thread. Other components read the copy in shared
     * preferences instead, through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Radio6352_PlaylistManager() {
        super("Radio6352_PlaylistManager");
    }

    /* 
     * Builds an intent that loads the given playlist file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is used
        // however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio6352_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /*
     * Load a playlist from the given file. The state of the manager
     * is set based on what is read.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
    	// Returns null when the file is missing, unreadable, cancelled, failed or stale. Only the
    	// stale case leaves a readable file unparsed, with status STALE.
    	boolean loadSucceeded = false;
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		// Load the raw playlist from disk.
    		try {
    			long start_time = System.currentTimeMillis();
    			loader.load(this, fileName);
    			loadSucceeded = ! loader.isCancelled() &&
								! loader.hasFailed();
    			if (loadSucceeded) {
    				// A negative age means the stored timestamp is later than now. That is treated
    				// as stale, like an age past the limit. For example, with a one day limit of
    				// 86,400,000 ms, a file written 90,000,000 ms ago is stale.
    				long age = start_time - loader.timestamp;
    				// The staleness check runs only when maxAgeMilliSecs > 0. Zero or negative
    				// accepts any age.
    				if (maxAgeMilliSecs > 0L &&
    					(age < 0 || age > maxAgeMilliSecs)) {
    					// No playlist is parsed here, so the caller sees null and broadcasts
    					// PLAYLIST_NOT_LOADED with status STALE.
    					setStatus(PlaylistStatus.STALE);
    				} else {  // Parse the playlist
    					playlist = loader.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    	                // Tell the AudioService that we've loaded it.
    					AudioService.onPlaylistLoaded(playlist);
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch ( FileNotFoundException fnfe ) {
    			// FileNotFoundException is a subclass of IOException, so this catch must stay
    			// before the IOException one or NOT_FOUND would never be set.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch ( IOException ioe ) {
    			ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }

    /*
     * A package-private method that clients can use to find out what the
     * current status of the playlist is.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// UNKNOWN is returned when nothing has been stored yet. valueOf throws if the stored text
    	// is not an enum constant name.
    	PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    	
        // Restore our status from the shared prefs (if possible).
	    SharedPreferences prefs = context.getSharedPreferences(
	    		"com.mivorio.dev130378.app175220.Radio6352.PlaylistManager", Context.MODE_PRIVATE );
    	// Uses the same preference file and "STATUS" key as setStatus. The two must stay in step.
    	if ( prefs != null ) {
	    	if ( prefs.contains("STATUS") ) {
		    	currentStatus = PlaylistStatus.valueOf( prefs.getString("STATUS", 
		    		PlaylistStatus.UNKNOWN.name()));
	    	}
    	}	
    	return currentStatus;
    }

    /*
     * Returns the prefix of the intent actions used by this manager.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev130378.app175220.Radio6352.PlaylistManager.";
    }

    /*
     * A package-private method to set the current playlist in the manager.
     */
     static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

     /*
      * Only called from onHandleIntent in the PlaylistManager.
      */
     private void savePlaylist(Playlist playlist, String filename) {
    	// A null or empty filename, or a null playlist, skips the write and falls through to the
    	// ERROR_SAVING path below.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast that we saved
           		Intent broadcast = new Intent();
           		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
           		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
           		broadcast.putExtra(EXTRA_FILENAME, filename);
           		localBroadcastManager.sendBroadcast(broadcast);
           		// Done
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	// If we get here, we didn't return early, something failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error carries the filename, which may be null, and no playlist id.
		broadcastError(filename,null);
	}

     /*
      * Update the current status of the manager and store it in the shared preferences.
      */
     private void setStatus(PlaylistStatus status) {
    	// The status is written with commit(), which is synchronous. Callers on other threads that
    	// use readStatus then see it as soon as this returns.
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(
	    		"com.mivorio.dev130378.app175220.Radio6352.PlaylistManager", Context.MODE_PRIVATE );
    	if ( prefs != null ) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if ( editor != null ) {
	    		editor.putString("STATUS", status.name());
	    		editor.commit();
	    	}
    	}
	}

     /*
      * Broadcast an error with the most recent status to listeners.
      */
     private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPAND_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes with the error, so callers must set the failure status before
		// calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

     /** 
      * A package-private getter for the last playlist loaded or expanded by the
      * PlaylistManager. It may be null.
      **/
     static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * A package-private method that clients can use to find out if we're busy expanding
     * the playlist currently or not.
     */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

    /**
     * A package-private method that clients can use to find out if we're busy loading
     * or expanding the playlist currently or not.
     */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

    /**
     * A package-private method that clients can use to find out if we're busy saving
     * or expanding the playlist currently or not.
     */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate() {
		super.onCreate();
        // Must be set before any intent is handled, because every broadcast in this class goes
        // through it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Cancels any active loading and/or expanding activity. A save that has been
	 * started is not cancelled here.
	 */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not left half written. Loads and
        // expansions are marked cancelled.
        if ( (status != PlaylistStatus.SAVING) &&
        	 (loader != null) && 
        	 (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( (expander != null) &&
        	 (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }    	
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default age limit is one day: 86400 × 1000 =
                // 86,400,000 ms. createLoadIntent always sends 0, meaning no limit.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 86400 * 1000);
                Playlist playlist = null;
				if ( (filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMs);
				}
				// A cancel from onStartCommand can land during the load. In that case the result
				// is dropped, even if parsing succeeded.
				if ( cancelled ||
					 ((loader != null) && loader.isCancelled()) ||
					 ((expander != null) && expander.isCancelled()) )
				{
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							// Broadcast that we have the new playlist loaded
                    		Intent broadcast = new Intent();
                    		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		// The static current playlist is replaced only on a successful,
                    		// uncancelled load.
                    		currentPlaylist = playlist;
                    		broadcast.putExtra(EXTRA_FILENAME, filename);
                    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    		localBroadcastManager.sendBroadcast(broadcast);
						}
					}
					else {	// Broadcast that we don't have a playlist loaded
                		Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// The status (NOT_FOUND, STALE, ERROR_LOADING, and so on) tells receivers
                		// why no playlist came back.
                		broadcast.putExtra(EXTRA_STATUS, status.name());
                		broadcast.putExtra(EXTRA_FILENAME, filename);
                		localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist to expand
				Playlist current = currentPlaylist;
				String playlistId = null;
				String filename = null;
				Playlist playlist = null;
				if (current != null) {
					playlistId = current.id; // Kept for the error broadcasts
					// 0 is the default when a resource id extra is missing. getStringArray then
					// throws Resources.NotFoundException, which nothing here catches.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename that is not empty. A null filename
					// still passes this test, and savePlaylist then rejects it.
					final boolean save = ! "".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, current.id);
	    				return;
					} else if (current != null) { // Let's try to expand it
			    		Resources resources = getResources();
			            if (resources != null) {
				    		// Create a new expander to do the work.
				    		expander = new Playlist.PlaylistExpander(current.id, current.name);
			    			if (expander != null) {
				    			final String[] files = 
				    					resources.getStringArray(filesResId);
				            	final String[] titles = 
				            			resources.getStringArray(titlesResId);
				            	final String[] descriptions = 
				            			resources.getStringArray(descriptionsResId);
				            	final String[] trackTypes = 
				            			resources.getStringArray(trackTypesResId);
			            		// The local copy keeps using this expander even if the field
			            		// changes during setup.
			            		Playlist.PlaylistExpander expander = this.expander;
			            		expander.type = current.type;
			            		expander.source = current.source;
			            		expander.options = current.options;
			            		Playlist.PlaylistExpander expanderRef =
			            				expander.addTracks(files, 
			                                                  titles,
			                                                  descriptions,
			                                                  trackTypes);
								playlist = expanderRef.build();
			    			}
			            }
					}
    				// A cancelled expansion returns before any broadcast or save, and
    				// currentPlaylist stays unchanged.
    				if ( (expander != null) && expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
						return;
    				}
					
					// If we succeeded, then we'd like to tell people.
					if (playlist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
						// Tell the AudioService that we've expanded a playlist		    				
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast that we have the new playlist expanded
						if (playlist != null) {
                    		Intent broadcast = new Intent();
                    		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                		// The expanded playlist replaces the current one before listeners are
	                		// told, so getCurrentPlaylist() already returns it when they react.
	                		currentPlaylist = playlist;
                    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    		localBroadcastManager.sendBroadcast(broadcast);
						}
						// Depending on the flag, we might attempt to save this new version out.
						if (save) {
							// The save runs on this same worker thread, after the EXPANDED
							// broadcast has gone out.
							savePlaylist(playlist, filename);
						}
					} else { // Broadcast that we have an error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
			 	} else { // There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
			 	}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. This early set only makes SAVING visible before
				// the playlist and filename are read.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Done in onStartCommand
			}
		}
	}
    /*
     * Handles cancel requests as soon as they arrive, before they are queued
     * for the worker thread.
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread, so it takes effect at once instead of
			// waiting behind the running work in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels loads and expansions that are
				// pending or running.
				stopSelf();
			}
		}
		// Every intent, cancel included, is still queued, and onHandleIntent ignores
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
