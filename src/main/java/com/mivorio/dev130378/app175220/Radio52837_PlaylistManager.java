/*
 * Runs playlist jobs one at a time on the IntentService worker thread. Those jobs are loading a
 * playlist file with an optional age limit, expanding the current playlist from string-array
 * resources, and saving it. Each step writes a PlaylistStatus both to a field and to shared
 * preferences, so static helpers such as isExpanding can query progress from any context without a
 * service instance. Results go out as local broadcasts carrying the filename, the playlist id or
 * the status name, and a loaded or expanded playlist is kept in a static field. Cancel requests
 * are caught in onStartCommand on the main thread so they can flag work that is already running.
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

public class Radio52837_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request and cleared nowhere here, so it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the last status given to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so callers must set it before calling them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	private LocalBroadcastManager broadcastManager;
    
    //The current playlist
    private static Playlist currentPlaylist;

	/**
	 * Action names share the getPrefix value with the broadcast names below, so they stay in step
	 * if the prefix changes.
	 */
	private static final String ACTION_LOAD = getPrefix()+"action.LOAD";
	private static final String ACTION_EXPAND = getPrefix()+"action.EXPAND";
	private static final String ACTION_SAVE = getPrefix()+"action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_ERROR = getPrefix()+"broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()+"broadcast.PLAYLIST_EXPANDED";

	/**
	 * Preferences file that this class uses only for the status string stored under
	 * PLAYLIST_PREFERENCE_STATUS.
	 */
	static final String PLAYLIST_PREFERENCES = "com.mivorio.dev130378.app175220.Radio52837.PlaylistManager";
	private static final String PLAYLIST_PREFERENCE_STATUS = "STATUS";
	
	//Creates an intent that loads the playlist from the given filename
	static Intent loadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Radio52837_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off in loadPlaylist, so an intent built here accepts
		// the file however old it is; without this extra, onHandleIntent would default to one day.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}
		
	public Radio52837_PlaylistManager() {
		super("Radio52837_PlaylistManager");
	}
	
	//Loads the playlist (blocking, so it should be called from a background thread)
	private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns a playlist only when loading finished without failure or cancellation and the
        // file is young enough. Otherwise it returns null, and the status says why (STALE,
        // NOT_FOUND, ERROR_LOADING), or the status stays LOADING when the loader was cancelled.
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	try {
        		// Taken before load so the time spent reading the file does not count toward its
        		// age.
        		final long now = System.currentTimeMillis();
        		
        		loader.load(this, filename);
        		
        		if (!loader.isCancelled() && !loader.hasFailed()) {
        			//if maxAge is greater than zero, check the age of the data file against it
	        		long age = now - loader.timestamp;
	        		// With maxAge of one day, a timestamp ten hours old gives FRESH and one two
	        		// days old gives STALE. A timestamp in the future gives a negative age, which
	        		// is also STALE.
	        		if ((maxAge <= 0) || ((age >=0) && (age <= maxAge))) {
	        			result = loader.getPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	                    // AudioService hears about the playlist here, before onHandleIntent makes
	                    // it current and broadcasts it.
	                    AudioService.onPlaylistLoaded(result);        			
	        		} else {
	        			//the playlist is too old
	                	setStatus(PlaylistStatus.STALE);        			
	        		}
        		} else if (loader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
		
		return result;
	}
	
	//Reads the status from shared preferences
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PLAYLIST_PREFERENCE_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	//Prefix for all things Playlist ...
	public static String getPrefix() {
		return "com.mivorio.dev130378.app175220.Radio52837.PlaylistManager.";
	}

	//Sets the current playlist
	static void setCurrentPlaylist(Playlist playlist)  {
		currentPlaylist = playlist;
	}
	
	//Returns the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	//Returns true if currently the playlist is being expanded
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
        	
	}
	
	//Returns true if currently the playlist is being loaded or expanded
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));		
	}

	//Returns true if currently the playlist is being saved or expanded
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));		
	}
	
	
	//Save the playlist to given filename
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename and an IOException all fall through to
		// ERROR_SAVING and an error broadcast; only a successful save returns early after sending
		// BROADCAST_PLAYLIST_SAVED.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the given playlist in order to write it, and sits in the shared
			// field while doing so.
			loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
	    		try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(intent);
                	return;
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    	}    		
		} 
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(PLAYLIST_PREFERENCE_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				prefEditor.commit();
			}
		}		
	}

	private void broadcastError(String filename, String playlistId) {
		//send a broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status the caller set just before, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before onHandleIntent runs, since every result path ends in a broadcast
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only a pending or running load is cancelled;
		// an active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} 
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Marked LOADING first so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				//defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);								
				// An empty or missing filename is reported as ERROR_LOADING without reading
				// anything.
				if ((filename != null) && !"".equals(filename)) {
					final Playlist  playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns. The cancel flag, a cancelled
					// loader or a cancelled expander all turn the result into CANCELLED_LOADING,
					// even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    	    		broadcastManager.sendBroadcast(loadedIntent);
							} 
						} else {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers why nothing loaded, for example
							// STALE or NOT_FOUND from loadPlaylist.
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(loadedIntent);		
	    				}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Expansion starts from the current playlist, so a load must have succeeded first;
				// without one, ERROR_EXPANDING is broadcast with no id.
				final Playlist masterPlaylist = getCurrentPlaylist();
				if (masterPlaylist != null) {
					playlistId = masterPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename does not equal the empty string and so passes this test;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this job began stops it here, before any
					// resource array is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, masterPlaylist.id);
						return;
					} else 
						if (masterPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.name);
								if (expander != null) {
									final String files[] = resources.getStringArray(filesResId);
									final String titles[] = resources.getStringArray(titlesResId);
									final String descriptions[] = resources.getStringArray(descriptionsResId);
									final String trackTypes[] = resources.getStringArray(trackTypesResId);
									// Copies the master's metadata onto the expander so the
									// expanded playlist keeps it.
									expander.category = masterPlaylist.category;
									expander.imageUrl = masterPlaylist.imageUrl;
									expander.description = masterPlaylist.description;
									expander.author = masterPlaylist.author;
									//Try to expand the playlist (this is done in the current thread)
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							} 	
						} 
					// A cancel during expand is caught here even if expand still returned a
					// playlist.
					if ((expander != null) && expander.isCancelled()) {
						//expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						//If the expansion was successful publish the new playlist
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);						
							// AudioService gets the expanded playlist, not the master one, and is
							// told before the expanded playlist becomes current.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							} 								
							// Saving runs on the same worker thread after the expanded broadcast,
							// so receivers see EXPANDED before any SAVED or error broadcast.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist, which also handles a null
				// current playlist.
				setStatus(PlaylistStatus.SAVING);
				//Try to write the file
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				//Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each start request, before the intent is queued for
		// onHandleIntent, so a cancel can reach a loader or expander that the worker thread is
		// still running.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				//set the cancellation flag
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
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	};

	
}
