/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads the file with a PlaylistLoader,
 * checks the stored timestamp against a maximum age and keeps the result in the static
 * currentPlaylist. An expand builds a full playlist from that stored playlist and four
 * string-array resources, and can save it afterwards; a save writes currentPlaylist to a file.
 * Each phase goes through setStatus, which also persists the status to shared preferences so the
 * static readStatus helpers can query it. A CANCEL intent is handled on the main thread in
 * onStartCommand, so it can interrupt work already running.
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

public class Radio6356_PlaylistManager extends IntentService {
    // Actions
    public static String getActionPrefix() {
    	return "com.mivorio.dev130378.app175220.Radio6356.PlaylistManager.";
    }
    /**
     * Recognised only in onStartCommand, before the intent reaches the worker queue, which is what
     * lets it reach a load or expand already in progress.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    
    // Extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Honoured only when the expand intent's filename is not the empty string; a missing filename
     * still reaches savePlaylist, which then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Carries PlaylistStatus.name() of the status at send time, in NOT_LOADED and ERROR
     * broadcasts.
     */
    public static final String EXTRA_STATUS  = "com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS";
    
    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + 
                                                           "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + 
                                                               "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + 
                                                             "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + 
                                                          "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + 
                                                 "broadcast.ERROR";
    
    // Standard Instance Fields
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every broadcast below relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;
    
    // Static Fields
    private static Playlist currentPlaylist;
    
    // Other Instance Fields
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true in this class, so once a CANCEL arrives, later loads and expands
     * handled by this service instance also report cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, because of its maxAgeMillis >
     * 0 guard, so any file read without error counts as FRESH.
     */
    static Intent buildLoadIntent(Context cntxt, String playlistFilename) {
    	Intent loadPlaylistIntent = new Intent(ACTION_LOAD, 
                                               null, 
                                               cntxt, 
                                               Radio6356_PlaylistManager.class);
    	loadPlaylistIntent.putExtra(EXTRA_FILENAME, 
    	                            playlistFilename);
    	loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
                                    0L);
    	return loadPlaylistIntent;
    }
    
    public Radio6356_PlaylistManager() {
        super("Radio6356_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread while onHandleIntent may be busy on the worker; a queued CANCEL
    	// would only be seen after the current work finished, so the flags are set here.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
            // Stopping leads to onDestroy, which cancels any loader or expander still pending or
            // running.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent matches no action
        // for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// While SAVING, the loader is the one writing the file, so it is not marked cancelled on
    	// destroy.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and unrecognised actions fall through without changing status or
        // broadcasting.
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set before the filename is validated so isLoading reports true from the moment
            	// the intent is picked up.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra, a cached playlist older than one day counts as
            	// stale; buildLoadIntent always sends 0 instead.
            	final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                    DateUtils.DAY_IN_MILLIS);
            	// A missing or empty filename ends as ERROR_LOADING; broadcastError omits the null
            	// filename extra.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
            	// and returns non-null only for FRESH; a cancelled load returns null and leaves
            	// status at LOADING.
            	Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
            	// Checked after the load, so a cancel that arrives during it turns even a
            	// successful result into CANCELLED_LOADING and currentPlaylist is not replaced.
            	if (cancelled ||
            		(loader != null && loader.isCancelled()) || 
            		(expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	if (playlist != null) {
            		// Playlist loaded - broadcast
            		if (playlist != null) {
            			// Playlist valid
            			Intent playlistLoadedIntent = new Intent();
            			playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// Kept statically so a following EXPAND or SAVE, or other code through
            			// getCurrentPlaylist, can use it; receivers get only the id.
            			currentPlaylist = playlist;
            			playlistLoadedIntent.putExtra(EXTRA_FILENAME, 
            						                  filename);
            			playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                                      playlist.id);
            			broadcaster.sendBroadcast(playlistLoadedIntent);
            		}
            	} else {
            		// Playlist not loaded- broadcast
            		Intent playlistNotLoadedIntent = new Intent();
            		playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// This is the status loadPlaylist left, such as STALE or NOT_FOUND, which lets
            		// receivers tell an outdated file from a missing one.
            		playlistNotLoadedIntent.putExtra(EXTRA_STATUS, 
                                                     status.name());
            		playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, 
                                                     filename);
        			broadcaster.sendBroadcast(playlistNotLoadedIntent);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Read once into a local so the whole expand works on one playlist even if
            	// setCurrentPlaylist runs meanwhile.
            	final Playlist compactPlaylist = currentPlaylist;
            	Playlist playlist = null;
            	if (compactPlaylist != null) {
                	final String origPlaylistId = compactPlaylist.id;
            		// All four resource ids are needed: the 0 default is not a valid resource id,
            		// and getStringArray throws Resources.NotFoundException for it.
            		int filesResName = 
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResName = 
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResName = 
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResName = 
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = 
                            intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = 
                            (!"".equals(filename) && 
                             intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel received earlier by this service instance stops the expand before
                    // any resources are read.
                    if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, compactPlaylist.id);
	            		return;
	            	} else if (compactPlaylist != null) {
	                    Resources resources = getResources();
	                    if (resources != null) {
	                        expander = new Playlist.PlaylistExpander(compactPlaylist.id, 
	                                                                 compactPlaylist.name);
	                        if (expander != null) {
	                            String[] filesRes = 
	                                    resources.getStringArray(filesResName);
	                            String[] titlesRes = 
	                                    resources.getStringArray(titlesResName);
	                            String[] descriptionsRes = 
	                                    resources.getStringArray(descriptionsResName);
	                            String[] ringtoneTypeNames = 
	                                    resources.getStringArray(trackTypesResName);
	                            // The playback settings are copied so the expanded playlist keeps
	                            // the shuffle, repeat and auto-play settings of the compact one.
	                            expander.shuffleMode = compactPlaylist.shuffleMode;
	                            expander.repeatMode = compactPlaylist.repeatMode;
	                            expander.autoPlay = compactPlaylist.autoPlay;
	                            playlist = expander.expand(filesRes, 
	                                                       titlesRes, 
	                                                       descriptionsRes, 
	                                                       ringtoneTypeNames).build();
	                        }
	                    }
	                }
	                
	                // A cancel during expand, through onStartCommand or onDestroy, discards the
	                // result; the original id is reported because playlist may be null here.
	                if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, origPlaylistId);
	            		return;
	            	}
	            	
	                // Expansion succeeded - broadcast
	                if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is told with the expanded playlist before the static field
	                	// is swapped for it.
	                	AudioService.onPlaylistExpanded(playlist);

	                	if (playlist != null) {
	                    	Intent playlistExpandedIntent = new Intent();
	                    	playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    	playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	// From here on getCurrentPlaylist returns the expanded playlist rather
	                    	// than the compact one.
	                    	currentPlaylist = playlist;
	                    	playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
	                    		                            playlist.id);
	                    	broadcaster.sendBroadcast(playlistExpandedIntent);
	                	}
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, origPlaylistId);
	                	return;
	                }
	                
	                // Runs only after a successful expand; savePlaylist then replaces EXPANDED
	                // with SAVING and then SAVED or ERROR_SAVING.
	                if (saveAfterExpanding) {
	                	savePlaylist(playlist, filename);
	                }
            	}
            	
                // Expansion failed - broadcast
                else {
                	// With no stored playlist there is nothing to expand, so the error broadcast
                	// carries neither a filename nor an id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds at this moment, compact or expanded; a null
            	// playlist ends as ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, 
                             intent.getStringExtra(Radio6356_PlaylistManager.EXTRA_FILENAME));
            }
        }
    }

    /**
     * Load a playlist from persistent storage 
     * @param filename the filename of the playlist
     * @param maxAgeMillis the maximum age in milliseconds for the playlist to be considered fresh
     * @return playlist if fresh, null if not and status indicates if was not found or stale
     */
    private Playlist loadPlaylist(	String filename, 
    						    	long maxAgeMillis) {
    	Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// Taken before loading so the time the load takes does not add to the computed
        		// age.
        		final long currentTimeMillis = System.currentTimeMillis();
        		loader.load(this, filename);
        		// Returns null without touching status; onHandleIntent then sees the cancellation
        		// and sets CANCELLED_LOADING.
        		if (loader.isCancelled()) {
        			return playlist;
        		}
        		if (loader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			return playlist;
        		}
        		// Example with maxAgeMillis of one day (86,400,000): a timestamp 90,000,000 ms
        		// before now gives an age above the limit, so STALE; a timestamp in the future
        		// gives a negative age, also STALE.
        		final long ageMillis = currentTimeMillis - loader.timestamp;
        		if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
        			setStatus(PlaylistStatus.STALE);
        			return playlist;
        		}
        		playlist = loader.getPlaylist(this);
        		setStatus(PlaylistStatus.FRESH);
        		// AudioService is told only on the FRESH path; stale, missing and failed loads do
        		// not notify it.
        		AudioService.onPlaylistLoaded(playlist);
        	} catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
    			e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename ends as ERROR_SAVING before anything is
    	// written.
    	if ((playlist == null) ||
            (filename == null) || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}

    	// Save playlist
    	setStatus(PlaylistStatus.SAVING);
    	// Reuses the loader field, so a CANCEL through onStartCommand also reaches a save, while
    	// onDestroy leaves it alone because status is SAVING.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) {
    		return;
    	}
    	try {
    		loader.save(this, filename);
    		// SAVED is set only once save returns without an IOException, and the broadcast
    		// follows it.
    		setStatus(PlaylistStatus.SAVED);
    		
    		// Playlist saved - broadcast
    		Intent playlistSavedIntent = new Intent();
    		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistSavedIntent.putExtra(EXTRA_FILENAME, 
                                         filename);
    		broadcaster.sendBroadcast(playlistSavedIntent);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
        	return;
    	}
    }
    
    /**
     * Reads the status field, so callers call setStatus first; null filename or id is left out, so
     * receivers must check for each extra before using it.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(BROADCAST_ERROR);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(EXTRA_STATUS, 
                                 status.name());
		if (filename != null) {
			notLoadedIntent.putExtra(EXTRA_FILENAME, 
                                     filename);
		}
		if (playlistId != null) {
			notLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                     playlistId);
		}
		broadcaster.sendBroadcast(notLoadedIntent);
		return;
    }
    
    /**
     * The field changes first, then commit() writes the preference synchronously, so readStatus
     * elsewhere sees the new value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences settings = 
    	getSharedPreferences("com.mivorio.dev130378.app175220.Radio6356.PlaylistManager", 
    			             0);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString("STATUS", 
                                 status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Returns UNKNOWN until setStatus has stored a value, otherwise the last status it persisted.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = 
        	contextWrapper.getSharedPreferences("com.mivorio.dev130378.app175220.Radio6356.PlaylistManager", 
        			             0);
        if (settings != null) {
        	if (settings.contains("STATUS")) {
        		theStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
        
        return theStatus;
    }
    
    /**
     * Both LOADING and EXPANDING count as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus loadStatus = Radio6356_PlaylistManager.readStatus(contextWrapper);
        return (loadStatus == PlaylistStatus.LOADING ||
               loadStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus loadStatus = Radio6356_PlaylistManager.readStatus(contextWrapper);
        return loadStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
    	final PlaylistStatus loadStatus = Radio6356_PlaylistManager.readStatus(contextWrapper);
        return (loadStatus == PlaylistStatus.SAVING ||
                loadStatus == PlaylistStatus.EXPANDING);
    }
    
    static Playlist getCurrentPlaylist() {
    	return Radio6356_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE acts on without first
     * sending a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	Radio6356_PlaylistManager.currentPlaylist = playlist;
    }
    
}
