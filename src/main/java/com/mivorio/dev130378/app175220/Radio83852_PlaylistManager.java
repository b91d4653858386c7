/*
 * Background worker that loads, expands and saves one playlist shared across the app. Intents are
 * handled one at a time on the IntentService worker thread. A LOAD reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than the allowed age, and stores the result
 * in a static shared playlist. An EXPAND must follow a LOAD because it rebuilds that shared
 * playlist from string-array resources, and it can chain a save; a SAVE writes the shared playlist
 * to a file. Every step records a PlaylistStatus in memory and in SharedPreferences, and reports
 * its outcome through local broadcasts, while CANCEL is acted on in onStartCommand on the main
 * thread.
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

public class Radio83852_PlaylistManager extends IntentService {
	// action for handling intent to begin loading the playlist
	private static final String action_packageName = "com.mivorio.dev130378.app175220.Radio83852";
	private static final String className = "PlaylistManager";
	public static final String action_prefix = action_packageName + "." + className + ".";
	/**
	 * Every intent action starts with action_prefix, so a receiver can match all of them by that
	 * prefix, which getActionPrefix returns.
	 */
	public static final String ACTION_LOAD = action_prefix + "action.LOAD"; 
	
	public static final String ACTION_EXPAND = action_prefix + "action.EXPAND"; 
	
	public static final String ACTION_SAVE = action_prefix + "action.SAVE";
	
	public static final String ACTION_CANCEL = action_prefix + "action.CANCEL";

	// Broadcast actions
	private static final String broadcast_prefix = action_prefix + "broadcast.";
	/**
	 * These outcome actions are sent only through LocalBroadcastManager, so they reach receivers
	 * in this process alone, and each carries CATEGORY_DEFAULT.
	 */
	public static final String PLAYLIST_NOT_LOADED = broadcast_prefix + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_LOADED = broadcast_prefix + "PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = broadcast_prefix + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = broadcast_prefix + "PLAYLIST_SAVED";
	public static final String ERROR = broadcast_prefix + "ERROR";
	
	// Extra keys (these use the app package without the "Radio83852" part)
	private static final String extra_prefix = "com.mivorio.dev130378.app175220." + className + ".extra.";
	public static final String EXTRA_FILENAME = extra_prefix + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = extra_prefix + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = extra_prefix + "STATUS";
	
	public static final String EXTRA_FILES_RES_ID = extra_prefix + "FILES_RES_ID";
	
	public static final String EXTRA_PLAYLIST_ID = extra_prefix + "PLAYLIST_ID";
	
	public static final String EXTRA_TITLES_RES_ID = extra_prefix + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = extra_prefix + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = extra_prefix + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extra_prefix + "SAVE_AFTER_EXPANDING";
	
	// app preference constants
	public static final String PREFS_NAME = action_packageName + "." + className;
	
	// preference name for storing the status
    public static final String PREFS_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in int before it is widened
	 * to long. It applies only when a LOAD intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; 
	
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; once set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	
	// the current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The worker thread creates these, and onStartCommand and onDestroy reach them from the main
	 * thread to cancel; savePlaylist also reuses loader for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist from a LOAD outlives this service instance and is what a later
	 * EXPAND or SAVE works on. It changes only after a successful load or expansion, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist sharedPlaylist; 
	
	private LocalBroadcastManager localBroadcastManager;
	
	public Radio83852_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio83852_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio83852_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
		// file of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
		
	}
	
	/**
	 * Returns the presentation playlist, or null when the read is cancelled, fails, finds no file
	 * or finds the file too old. Every failure path except a plain cancel stores its own status,
	 * which onHandleIntent then reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	    	try {
				long startTime = System.currentTimeMillis();
				// load basic info
				loader.load(this, filename);
				// A cancel leaves the status at LOADING here; onHandleIntent then changes it to
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// Age is the start time minus the file's stored timestamp. With maxAge 86,400,000,
				// a timestamp 90,000,000 ms earlier gives STALE, and a timestamp later than now
				// makes the age negative, which is treated as stale too.
				long elapsedTime = startTime - loader.timestamp;
				if (maxAgeMilliSecs > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMilliSecs)) {
		            setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// convert to presentation version
				playlist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// set current playlist for audio service
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
    	return playlist;
	}

	public static String getActionPrefix() {
		return Radio83852_PlaylistManager.action_prefix;
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Reads the status last stored by setStatus, possibly by an earlier service instance, and
	 * returns UNKNOWN when none is stored. A stored string that is not a PlaylistStatus name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				stat = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return stat;
	}
	
	/**
	 * returns whether we are expanding files
	 * @return true if PlaylistManager status is EXPANDING, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * returns whether we are loading files
	 * @return true if PlaylistManager status is LOADING or EXPANDING, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * returns whether we are currently saving or expanding the playlist
	 * @return true if PlaylistManager status is SAVING or EXPANDING, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		/**
		 * for sending broadcasts within the app's process
		 */
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is marked cancelled only while it is running or pending, and an active expander
	 * is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// don't cancel the loader while saving - don't want to clear the playlist then.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread one intent at a time, so a LOAD, EXPAND
        // and SAVE sent in that order run in that order.
        if (intent != null) {

            final String action = intent.getAction();
            
            // ACTION_LOAD tells this service to read a playlist file
             if (ACTION_LOAD.equals(action)) {
     			// set the current status
    			setStatus(PlaylistStatus.LOADING);

    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Without the extra, a file older than one day is rejected as STALE.
    			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
    			
    			// A null or empty filename skips loading and ends in ERROR_LOADING.
    			if (filename != null && !"".equals(filename)) {
	    			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	    			// was the load cancelled?
	    			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    		        setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		        broadcastError(filename, null);
	    			} else if (playlist != null) {
		    			Intent i = new Intent();
		    			i.setAction(PLAYLIST_LOADED);
		    			i.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The shared playlist is replaced only on success, so a failed load keeps
	    				// the previous one for EXPAND and SAVE.
	    				sharedPlaylist = playlist;
		    			i.putExtra(EXTRA_FILENAME, filename);
		    			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    			localBroadcastManager.sendBroadcast(i);
	    			} else {
			        	// send broadcast notifying that the file has not been loaded
		    			Intent i = new Intent();
		    			i.setAction(PLAYLIST_NOT_LOADED);
		    			i.addCategory(Intent.CATEGORY_DEFAULT);
			    		// EXTRA_STATUS tells receivers why the load failed, for example STALE,
			    		// NOT_FOUND or ERROR_LOADING as stored by loadPlaylist.
			    		i.putExtra(EXTRA_STATUS, status.name());
		    			i.putExtra(EXTRA_FILENAME, filename);
		    			localBroadcastManager.sendBroadcast(i);
		    		}
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
	    		    broadcastError(filename, null);
    			}
		        
            } else if (ACTION_EXPAND.equals(action)) {
     			// set the current status
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			// get the shared playlist loaded by the ACTION_LOAD intent, rather than calling loadPlaylist
    			Playlist currentPlaylist = getCurrentPlaylist();
    			// EXPAND needs a playlist from an earlier LOAD in this process; without one it
    			// fails at once.
    			if (currentPlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			
    			Playlist playlist = null;
    	        boolean saveFile = false;
    	        // Captured before expansion so that error broadcasts can name the playlist even
    	        // when expansion produces nothing.
    	        String playlistId = currentPlaylist.id;
    			
    			// Each of the four ids defaults to 0 and must name a string-array resource,
    			// because getStringArray is called on all of them and throws
    			// Resources.NotFoundException otherwise.
    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int isAudioResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// An empty filename keeps saveFile false, so no save follows the expansion.
    			if (!"".equals(filename)) 
    				saveFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	            if (cancelled) {
			        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        broadcastError(null, currentPlaylist.id);
			        return;
			    } else {
	            	Resources res = getResources();
	                if (res != null) {
	                	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
	                	if (expander != null) {
		                	String[] files = res.getStringArray(filesResId);
		                    String[] titles = res.getStringArray(titlesResId);
		                    String[] descriptions = res.getStringArray(descriptionsResId);
		                    String[] isAudio = res.getStringArray(isAudioResId);
	                        // The loaded playlist's dates and author are copied onto the expander
	                        // before build, so expansion starts from the same metadata.
	                        expander.createdAt = currentPlaylist.createdAt;
	                        expander.author = currentPlaylist.author;
	                        expander.updatedAt = currentPlaylist.updatedAt;
	                        playlist = expander.expand(files, titles, descriptions, isAudio).build();
	                    }
	                }
	            }
	            
	    		// A cancel sent while expand ran is detected here, after the work, and reported
	    		// instead of the result.
	    		if (expander != null && expander.isCancelled()) {
	    	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	        broadcastError(null, playlistId);
	    		} else if (playlist != null) {
	    			setStatus(PlaylistStatus.EXPANDED);
	    			// pass the playlist that was expanded to the audio service
	    			AudioService.onPlaylistExpanded(playlist);
	    			Intent i = new Intent();
	    			i.setAction(PLAYLIST_EXPANDED);
	    			i.addCategory(Intent.CATEGORY_DEFAULT);
    				sharedPlaylist = playlist;
	    			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    			localBroadcastManager.sendBroadcast(i);
	    			// The save runs in the same worker call, after the EXPANDED broadcast, and
	    			// moves the status to SAVING and then to SAVED or ERROR_SAVING.
	    			if (saveFile) {
	    				savePlaylist(playlist, filename);
	    			}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
	    		}
            } else if (ACTION_SAVE.equals(action)) {
     			// set the current status
    			setStatus(PlaylistStatus.SAVING);
    			
    			// Saves whichever playlist is currently shared; a null playlist or filename ends
    			// in ERROR_SAVING.
    			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	//do nothing for this. it's just to cancel the service if it's running
            }
        }
    }
    
    /**
     * Writes by wrapping the playlist in a PlaylistLoader held in the loader field. Invalid input
     * and an IOException both fall through to ERROR_SAVING and an ERROR broadcast; only a
     * completed write returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
    		// make sure filename is not null or empty
    		setStatus(PlaylistStatus.SAVING);
	    	
		    // write the document
    		loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) 
	        	return;
	    	try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
		    	Intent i = new Intent();
		    	i.setAction(PLAYLIST_SAVED);
		    	i.addCategory(Intent.CATEGORY_DEFAULT);
		    	i.putExtra(EXTRA_FILENAME, filename);
		    	localBroadcastManager.sendBroadcast(i);
		    	return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * Updates the in-memory status used by broadcasts and onDestroy, then persists it with commit,
     * which writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor ed = prefs.edit();
		if (ed == null) {
			return;
		}
		ed.putString(PREFS_STATUS, status.name());
		ed.commit();
    }
    
    /**
     * Every ERROR broadcast carries the current status, while filename and playlist id are added
     * only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent i = new Intent();
    	i.setAction(ERROR);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		i.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	localBroadcastManager.sendBroadcast(i);
    }

    
    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, which lets
     * CANCEL reach a load or expansion already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			this.cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// The intent is still passed to super below, where IntentService queues it;
    			// onHandleIntent then does nothing for CANCEL.
    			stopSelf();
    		}
    	}
        
        return super.onStartCommand(intent, flags, startId);
    }

}
