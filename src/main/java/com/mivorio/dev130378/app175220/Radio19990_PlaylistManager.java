/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast with filename, playlist id or status extras. Each
 * step records a PlaylistStatus in the volatile status field and in SharedPreferences, so other
 * components can poll it through the static getStatus, isLoading, isExpanding and isSaving
 * helpers. A load stores its result in the static currentPlaylist. An expand reads that playlist,
 * builds an expanded one from string-array resources, replaces it and can then save it, while a
 * save writes whatever is current. Cancel intents are caught in onStartCommand so they take effect
 * while earlier work is still running.
 */
package com.mivorio.dev130378.app175220;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio19990_PlaylistManager extends IntentService {

    public final static String ACTION_PREFIX = "com.mivorio.dev130378.app175220.Radio19990.PlaylistManager.";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Action for loading a playlist.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Action for expanding a playlist.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Action for saving a playlist.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Action for cancelling loading, expanding or saving the playlist.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
    public static final String EXTRA_FILENAME =
		"com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		"com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME =
		"com.mivorio.dev130378.app175220.Radio19990.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * Static so the playlist outlives this service instance: a load sets it, an expand reads and
	 * replaces it, and ACTION_SAVE writes it, so expanding or saving needs a prior load or
	 * setCurrentPlaylist call.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value last written to SharedPreferences; broadcastError and the not-loaded
	 * broadcast read it, so setStatus must run before they send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save so onStartCommand and onDestroy can mark it
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a load started with this
     * intent is never reported STALE; intents without the extra default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
        							Radio19990_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when the key was never written; otherwise the stored name must match a
     * PlaylistStatus constant for valueOf to succeed.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
											Radio19990_PlaylistManager.PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS_KEY)) {			
				String name = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
    	return result;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	Radio19990_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING ||
			    status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as saving here, just as it counts as loading in isLoading.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING ||
			    status == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    public Radio19990_PlaylistManager() {
        super("Radio19990_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is left alone, so stopping the service mid-save does not mark its
    	// loader cancelled; a pending or running expander is cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isPending() ||
    								loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
        if (expander != null && (expander.isPending() ||
								expander.isRunning())) {
			expander.cancel();
		}
    	super.onDestroy();
    }

    /**
     * Runs on the worker thread for one queued intent at a time; every branch sets a status before
     * it broadcasts, so EXTRA_STATUS and getStatus agree with the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// defaults to one day
        		long maxAgeMillisecs = intent.getLongExtra(
        								EXTRA_MAX_AGE_MILLISECS,
        								DateUtils.DAY_IN_MILLIS);
        		// A missing or empty filename fails before any loader is made; when it was null
        		// the error broadcast carries no filename extra.
        		if ((filename == null) || ("".equals(filename))) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
        		Playlist playlist = loadPlaylist(filename,
        										maxAgeMillisecs);
        		// A null playlist can mean several things, so cancellation is checked first: the
        		// flag from onStartCommand, or a cancelled loader or expander, gives
        		// CANCELLED_LOADING instead of a not-loaded broadcast.
        		if (cancelled ||
	        			(loader != null
            			&& loader.isCancelled())
            		||  (expander != null
            			&& expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
        		}
        		if (playlist != null) {
        			if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so a receiver reacting to the broadcast finds the new
						// playlist through getCurrentPlaylist.
						setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
            	} else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING results, and EXTRA_STATUS
                    // tells receivers which; a file saved 25 hours ago, loaded with the one-day
                    // default, arrives here as STALE.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
            	}
            	return;
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding needs a playlist already in currentPlaylist; without one the outer
            	// else reports ERROR_EXPANDING with neither a filename nor a playlist id.
            	Playlist unexpandedPlaylist = getCurrentPlaylist();
            	Playlist expandedPlaylist = null;
            	if (unexpandedPlaylist != null) {
            		String currentPlaylistId = unexpandedPlaylist.id;
		    		if (cancelled) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, unexpandedPlaylist.id);
		                return;
		    		} else {
		    			Resources resources = null;
		    			if (unexpandedPlaylist != null) {
			    			resources = getResources();
		    			}
		    			if (resources != null) {
				    		// Stored in the field before the long expand call so a cancel arriving
				    		// through onStartCommand can reach it.
				    		expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
				            if (expander != null) {
				
				    			// The four array resource ids come from the caller's intent and
				    			// all four arrays are handed to expand together.
				    			int titlesResId = intent.getIntExtra(
				    								EXTRA_TITLES_RES_ID,
				    								0);
				        		int descriptionsResId = intent.getIntExtra(
				        								EXTRA_DESCRIPTIONS_RES_ID,
				        								0);
				        		int filesResId = intent.getIntExtra(
				        								EXTRA_FILES_RES_ID,
				        								0);
				        		int trackTypesResId = intent.getIntExtra(
				        								EXTRA_TRACK_TYPES_RES_ID,
				        								0);
				        		
				        		String[] titles = null;
				        		String[] descriptions = null;
				        		String[] files = null;
				        		String[] trackTypes = null;
				
				            	files = resources.getStringArray(filesResId);
				    			titles = resources.getStringArray(titlesResId);
				    			descriptions = resources.getStringArray(descriptionsResId);
				    			trackTypes = resources.getStringArray(trackTypesResId);
				            	
				    			// The modification time is copied onto the expander so
				    			// it starts from what the unexpanded playlist already knew.
				    			expander.updatedAt = unexpandedPlaylist.updatedAt;
				
				                expandedPlaylist =
				                	expander.expand(files, titles,
				                			descriptions, trackTypes).build();
				            }
			    		}
		    		}
		    		// Checked before the result is used, so a cancel during expand reports
		    		// CANCELLED_EXPANDING even if a playlist was built.
		    		if (expander != null && expander.isCancelled()) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, currentPlaylistId);
		                return;
		            }
		    		if (expandedPlaylist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			// AudioService hears of the expanded playlist before broadcast receivers
		    			// do, and the status is already EXPANDED for both.
		    			AudioService.onPlaylistExpanded(expandedPlaylist);
		            	if (expandedPlaylist != null) {
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				setCurrentPlaylist(expandedPlaylist);
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                    broadcastManager.sendBroadcast(broadcastIntent);
		            	}
		            	// The save runs only when the flag is true; a null filename passes the
		            	// empty-string test and is then rejected by savePlaylist with
		            	// ERROR_SAVING.
		            	String filename = intent.getStringExtra(EXTRA_FILENAME);
		            	if ((!"".equals(filename))
		    	        		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
		    	        	savePlaylist(expandedPlaylist, filename);
		    	        }
		            } else {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, currentPlaylistId);
		                expandedPlaylist = null;
		    		}
            	} else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
            	}
            	return;
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again and reports every failure itself, including when
            	// no playlist has been loaded yet.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(getCurrentPlaylist(),
            				intent.getStringExtra(EXTRA_FILENAME));

                return;
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
    		} 
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent waits for earlier
     * intents to finish, so a cancel reaches the running loader or expander at once; the intent
     * still goes to super and is queued, where its branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            if (loader != null) {
	            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
	            	expander.cancel();
	            }
	            stopSelf();
	    	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns the playlist only when loading succeeded and it is fresh; every other outcome
     * returns null with the reason in status (STALE, NOT_FOUND, ERROR_LOADING), while a cancelled
     * load leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus errorStatus = null;
			try {
	            // Taken before loading so the time the load takes is not added to the computed
	            // age.
	            long timeNow = System.currentTimeMillis();
	    		loader.load(this, playlistFile);
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
	    			long age = timeNow - loader.timestamp;
	    			// Age counts only when maxAge is positive, and a timestamp in the future (age
	    			// below 0) is also stale; with maxAge 86,400,000 and a timestamp 90,000,000 ms
	    			// before timeNow, age exceeds maxAge, giving STALE and no playlist.
	    			if ((maxAge > 0)
	    			    && ((age < 0) || (age > maxAge))) {
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
	    				playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
	    			}
	    		} else if (loader.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
			} catch (FileNotFoundException e) {
				// Caught ahead of the IOException handler because it is a subclass, which gives a
				// missing file its own NOT_FOUND status.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
    }

    /**
     * Wraps the playlist in a loader and writes it to filename; a null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null) {
	    	if ((filename != null)
	    	    && (!"".equals(filename))) {
		        setStatus(PlaylistStatus.SAVING);
		        // Kept in the loader field, where onDestroy's SAVING check is what keeps it from
		        // being cancelled.
		        loader = new Playlist.PlaylistLoader(playlist);
		        if (loader != null) {
			        try {
			        	loader.save(this, filename);
			        	setStatus(PlaylistStatus.SAVED);
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.sendBroadcast(broadcastIntent);
			        	return;
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }
	    	}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Sends the current status name plus whichever of filename and playlist id is non-null;
     * callers pass null for the one that does not apply.
     */
    private void broadcastError(
    		String info, String expandedPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,
        							status.name());
        if (info != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME,
										(String)info);
        }
        if (expandedPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										(String)expandedPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				Radio19990_PlaylistManager.PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS_KEY, status.name());
				edit.commit();
			}
		}
    }
}
