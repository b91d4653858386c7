/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome with local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so static helpers such as getStatus can read
 * progress from any context. A successful load or expand stores its result in the static
 * currentPlaylist, which the expand and save actions read, so they need an earlier load or
 * setCurrentPlaylist. Cancel requests are handled in onStartCommand, which marks the running
 * loader or expander while onHandleIntent is busy.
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

public class Radio52833_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app175220.Radio52833.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app175220.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app175220.Radio52833.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";    

    /**
     * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class, so after one cancel it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
	/**
	 * The loader from the most recent load or save; onStartCommand and onDestroy mark it CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives this service instance and is shared with every caller of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio52833_PlaylistManager() {
        super("Radio52833_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age is
     * accepted; without the extra onHandleIntent would use one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio52833_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    

    /**
     * Returns the playlist only if the loader finished without failing and its timestamp is young
     * enough; otherwise returns null after setting STALE, ERROR_LOADING or NOT_FOUND. Example:
     * with maxAge 86,400,000 and a timestamp two days before startTime, age is 172,800,000, which
     * is over the limit, so the result is STALE and null. With maxAge above 0, a negative age
     * (timestamp after startTime) is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	PlaylistStatus failedStatus = PlaylistStatus.ERROR_LOADING;
    	Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
        	try {
        		// Taken before load so the time spent loading does not count toward the playlist's
        		// age.
        		long startTime = System.currentTimeMillis();
        		playlistStore.load(this, filename);
        		if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
        			long ageMilliseconds = startTime - playlistStore.timestamp;
            		if (maxAgeMilliseconds <= 0l || (ageMilliseconds >= 0l && ageMilliseconds <= maxAgeMilliseconds)) {
                		playlist = playlistStore.getPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		// AudioService is told about the playlist before onHandleIntent sends the
                		// loaded broadcast.
                		AudioService.onPlaylistLoaded(playlist);
            		} else {
            			setStatus(PlaylistStatus.STALE);
            			return null;
            		}
        		} else if (playlistStore.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        		// A cancelled load also ends here and returns null without setting an error status.
        		return playlist;
        	} catch (FileNotFoundException e) {
        		// Only a missing file gets NOT_FOUND; any other IOException keeps the initial
        		// ERROR_LOADING.
        		failedStatus = PlaylistStatus.NOT_FOUND;
        	} catch (IOException e) {
				e.printStackTrace();
			}
        	
    		setStatus(failedStatus);
        }
        return playlist;
    }
    
    /**
     * Reads from preferences rather than the field, so it works from other components and across
     * service instances. It returns UNKNOWN if no status was ever stored, and valueOf throws
     * IllegalArgumentException if the stored string is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
    	if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS)) {
    		status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    public static String getActionPrefix() {
		return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast, as does an IOException. Only a completed save sends PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
	    	playlistStore = new Playlist.PlaylistLoader(playlist);
	    	if (playlistStore == null) {
	    		return;
	    	}
	    	try {
	    		playlistStore.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
	    	} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     * Mode 0 is MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
    	if (preferences != null) {
    		SharedPreferences.Editor prefEditor = preferences.edit();
    		if (prefEditor != null) {
    			prefEditor.putString(PREFERENCES_KEY_STATUS, status.name());
    			prefEditor.commit();
    		}
    	}
    }
    
    /**
     * Carries the current status name, so it must run after setStatus for receivers to tell which
     * error happened.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
    }
    
    static Playlist getCurrentPlaylist() {
       	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);    	
    }
    
    /**
     * Reads persisted state, so it can report LOADING left over from an instance that ended
     * without writing a later status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast in this class goes through this manager, and onCreate runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);	
	}	

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		// Set before the filename is checked, so even an invalid request briefly shows
        		// LOADING.
        		setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
             	if (filename != null && !"".equals(filename)) {
             		Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
             		// The result is thrown away if any cancel flag is set, including one on an
             		// expander left from an earlier expand in this instance, and CANCELLED_LOADING
             		// is reported.
             		if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
             			if (playlist != null) {
             				if (playlist != null) {
                        		Intent broadcast = new Intent();
                        		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        		// Replaced only on a successful, uncancelled load.
                        		currentPlaylist = playlist;
                        		broadcast.putExtra(EXTRA_FILENAME, filename);
                        		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        		broadcastManager.sendBroadcast(broadcast);		            	        		
             				}
             				return;
             			} else {
                    		Intent broadcast = new Intent();
                    		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Here status is the one loadPlaylist set, such as STALE, NOT_FOUND or
                    		// ERROR_LOADING.
                    		broadcast.putExtra(EXTRA_STATUS, status.name());
                    		broadcast.putExtra(EXTRA_FILENAME, filename);
                    		broadcastManager.sendBroadcast(broadcast);		            	        		
                    		return;
             			}
             		} else {
             			setStatus(PlaylistStatus.CANCELLED_LOADING);
             			broadcastError(filename, null);
             			return;
             		}
             	} else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	Playlist expandedPlaylist = null;
            	Resources resources;
            	String missingId = null;
            	int filesResId;
            	int titlesResId;
            	int descriptionsResId;
            	int trackTypesResId;
            	String[] files;
            	String[] titles;
            	String[] descriptions;
            	String[] trackTypes;
            	String fileName = null;
            	boolean saveAfterExpanding = false;
            	
            	playlist = currentPlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	// Keeps the original id for error broadcasts after the expander is created.
            	missingId = playlist.id;
            	
            	// A missing extra leaves 0, which getStringArray rejects with
            	// Resources.NotFoundException.
            	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// "".equals(null) is false, so a null filename still reads the save flag;
            	// savePlaylist later rejects it.
            	if (!"".equals(fileName)) {
            		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	}
            	
				// Catches a cancel that arrived before expansion began.
				if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    		broadcastError(null, playlist.id);
    	    		return;
            	} else if ((resources = getResources()) != null) {
            		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            		if (playlistExpander != null) {
                		files = resources.getStringArray(filesResId);
                		titles = resources.getStringArray(titlesResId);
                		descriptions = resources.getStringArray(descriptionsResId);
                		trackTypes = resources.getStringArray(trackTypesResId);
                		playlistExpander.description = playlist.description;
                		playlistExpander.genre = playlist.genre;
                		playlistExpander.author = playlist.author;
                		playlistExpander.imageUrl = playlist.imageUrl;
                		// The four arrays are passed together to addTracks, and build produces the
                		// new playlist.
                		expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            		}
            	}
            	
            	// A cancel that arrives while the expander runs discards the result.
            	if (playlistExpander != null && playlistExpander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    		broadcastError(null, missingId);
    	    		return;
            	} else if (expandedPlaylist != null) {
            		// Order: status EXPANDED, AudioService notified, broadcast sent with
            		// currentPlaylist replaced, then an optional save.
            		setStatus(PlaylistStatus.EXPANDED);
            		// The expanded playlist is passed here. currentPlaylist is replaced with it just
            		// below.
            		AudioService.onPlaylistExpanded(expandedPlaylist);
            		
            		if (expandedPlaylist != null) {
                		Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		currentPlaylist = expandedPlaylist;
                		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                		broadcastManager.sendBroadcast(broadcast);
            		}
            		
                	if (saveAfterExpanding) {
                		// Saving sets status to SAVING and then SAVED or ERROR_SAVING, so after
                		// expand-and-save the stored status is no longer EXPANDED.
                		savePlaylist(expandedPlaylist, fileName);
                	}
            	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    		broadcastError(null, missingId);    		                	
                	return;
            	}
            	return;
            } else if (ACTION_SAVE.equals(action)) {
            	// For valid input savePlaylist sets SAVING again; with no current playlist it ends
            	// in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);
            	return;
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as soon as an intent arrives, so a cancel reaches the running loader
     * or expander at once instead of waiting in the queue. The cancel intent is still passed to
     * super, which queues it like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistStore != null) {
            		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	stopSelf();
            }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }  

	@Override
	public void onDestroy() {
		// Skipped while SAVING so that destroying the service does not cancel a save in progress;
		// a running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
		super.onDestroy();
	}    
}
