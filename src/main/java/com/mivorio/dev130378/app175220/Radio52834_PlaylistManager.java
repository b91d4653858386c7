/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND adds tracks from resource string arrays to the current playlist, and SAVE writes a
 * playlist to a file. Each step records a PlaylistStatus both in the status field and in shared
 * preferences, so the static helpers can report progress to other components. The loaded or
 * expanded playlist lives in a static field shared with setPlaylist and getPlaylist, and EXPAND
 * and SAVE act on whatever it holds. Results go out as local broadcasts carrying a file name,
 * playlist id or status name, while CANCEL is acted on in onStartCommand.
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

public class Radio52834_PlaylistManager extends IntentService {
	
	// Worker thread intents
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.action.LOAD";		
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.action.EXPAND";		
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.action.CANCEL";		
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.action.SAVE";		
		
	// Broadcast intents
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.broadcast.PLAYLIST_LOADED";	
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.broadcast.ERROR";	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		
	// Intent extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app175220.PlaylistManager.";
	/**
	 * Extras share EXTRA_PREFIX, which lacks the "Radio52834." segment used by the actions; EXPAND
	 * and SAVE build the same keys inline from this prefix, so changing it changes those keys too.
	 */
	private static final String EXTRA_FILENAME =  EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =  EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =  EXTRA_PREFIX + "extra.STATUS";
		
	/**
	 * Returns the common prefix of every ACTION_ and BROADCAST_ string, but not of the extras,
	 * which use EXTRA_PREFIX.
	 */
	public static String getActionPrefix(){
		return "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.";
	}
		
	private static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String PREFS_NAME = "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager";

	/**
	 * Key under which setStatus stores the enum name that getStatus reads back with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
		
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives a destroyed service instance and is what the next EXPAND or
	 * SAVE intent works on.
	 */
	private static Playlist playlist;
	
	/**
	 * Only the CANCEL branch of onStartCommand sets this, and nothing shown resets it for the life
	 * of the instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader from loadPlaylist or the one savePlaylist creates, whichever ran last,
	 * which is why onDestroy looks at SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Create a new PlaylistManager to run on its own thread
	 */
	public Radio52834_PlaylistManager() {
		super("Radio52834_PlaylistManager");
	}

	/**
	 * Create a LOAD Intent for this service
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Max age 0 turns off the age check in loadPlaylist, which runs only for values above
		// zero, so a LOAD from this intent never ends STALE.
		final Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio52834_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Return the last status stored in the preferences, or UNKNOWN if none was stored
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, 0);
		return settings != null && settings.contains(PREF_STATUS)
				? PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : defaultStatus;
	}
	
	static void setPlaylist(Playlist playlist) {
		Radio52834_PlaylistManager.playlist = playlist;
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}
	
	/**
	 * Each helper reads the status again from preferences, so it sees the last value setStatus
	 * committed.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = getStatus(wrapper);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = getStatus(wrapper);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			// don't cancel the loader while saving
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				// The loader is cancelled by setting its state directly, whereas the expander is
				// cancelled through cancel().
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// start loading
				setStatus(PlaylistStatus.LOADING);		
				String loadPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, a playlist older than 24 hours or dated
				// in the future counts as stale.
				long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default to 24 hours

				// load the playlist
				if (loadPlaylistFilename == null || "".equals(loadPlaylistFilename)) {
					// An empty or missing name fails before any loader is created; the ERROR
					// broadcast carries ERROR_LOADING and the name only if it is non-null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadPlaylistFilename, null);
					return;
				}
				// loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
				Playlist playlist = loadPlaylist(loadPlaylistFilename, maxAgeMillisec);

				// check to see if cancelled
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					// The expander test also catches one left cancelled by an earlier EXPAND on
					// this instance.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(loadPlaylistFilename, null);
					return;
				}
				
				// check to see if the playlist is correct
				if (playlist == null) {
					// send broadcast
					Intent broadcastIntent = new Intent();
					// The status extra tells receivers why nothing loaded; for example a file
					// stamped 30 hours ago under the 24-hour default arrives as STALE.
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, loadPlaylistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// exit
					return;
				}
				
				// send broadcast
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist changes only on success, so a failed LOAD leaves the
					// previous one in place.
					Radio52834_PlaylistManager.playlist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, loadPlaylistFilename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
		    } else if (ACTION_EXPAND.equals(action)) {
		    	
				// start expanding
				setStatus(PlaylistStatus.EXPANDING);

				// get required params
		    	if (playlist == null) {
					// EXPAND needs a playlist already set by a LOAD or by setPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
		    	}
				// The id is captured up front for the error broadcasts below.
				String playlistId = playlist.id;
		    	
				// get optional params
				int trackFilesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
				int trackTitlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
				int trackDescriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// Saving follows only when the flag is set and the name is not empty; a null name
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean allowPartialLoadThenSave = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));

				// get reference to playlist and update it
				Playlist expandedPlaylist = null;
		    	if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
		    	} else if (playlist != null) {
		    		
					// get resources
					Resources resources = getResources();
					if (resources != null) {
						
						// perform lookup and update
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			    		if (playlistExpander != null) {
			    			String[] targetTrackFiles = resources.getStringArray(trackFilesResId);
			    			String[] targetTrackTitles = resources.getStringArray(trackTitlesResId);
			    			String[] targetTrackDescriptions = resources.getStringArray(trackDescriptionsResId);
			    			String[] targetTrackTypes = resources.getStringArray(trackTypesResId);
			    			playlistExpander.createdAt  = playlist.createdAt;
			    			playlistExpander.url  = playlist.url;
			    			playlistExpander.name  = playlist.name;
			    			expandedPlaylist = playlistExpander.addTracks(targetTrackFiles, targetTrackTitles, targetTrackDescriptions, targetTrackTypes).build();
			    		}	
					}

				}
		    	
				// check canceled
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// A cancelled expander wins over a built result, so a cancel during build ends
					// as CANCELLED_EXPANDING.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// update the expanded playlist
					AudioService.onPlaylistExpanded(expandedPlaylist);
						
					// send broadcast
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers
						// calling getPlaylist see the expanded version.
						Radio52834_PlaylistManager.playlist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// save playlist
					if (allowPartialLoadThenSave) {
						// savePlaylist moves the status to SAVED or ERROR_SAVING, so after a save
						// the final status is that result, not EXPANDED.
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
		    } else if (ACTION_SAVE.equals(action)) {
		    	
				setStatus(PlaylistStatus.SAVING);
		    	String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
		    	// Saves whatever the static field holds; with none loaded, savePlaylist reports
		    	// ERROR_SAVING.
		    	savePlaylist(playlist, fileName);
		    	
		    } else if (ACTION_CANCEL.equals(action)) {
		    	
		    }
		}
	}
	
	/**
	 * Return a Playlist object, or null if either not found, too old or an error loading (set the status correctly though)
	 */
	private Playlist loadPlaylist(String loadPlaylistFilename, long maxAgeMillisec) {
		// Returns null, with the status set, when the playlist is not found, too old or fails to
		// load. A cancelled loader also returns null but leaves the status at LOADING; a failed
		// one sets ERROR_LOADING.
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it from the main thread
		// while load runs here.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}
		try {
			// The time is taken before loading, so the time spent loading does not add to the
			// playlist's age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, loadPlaylistFilename);
			
			// return null if loader cancelled or failed
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			// check age if required
			long age = now - playlistLoader.timestamp;
			// With the 24-hour default of 86,400,000 ms, a timestamp 25 hours old gives age
			// 90,000,000 and is STALE; a future timestamp gives a negative age and is STALE too; a
			// max age of 0 skips the check.
			if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// return Playlist object
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// update playlist.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must come first
			// for a missing file to map to NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist expandedPlaylist, String filename) {
		// Any missing input gives ERROR_SAVING and an ERROR broadcast without creating a loader.
		if (expandedPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The save loader replaces any load loader in the field, so a CANCEL now marks this
		// loader.
		playlistLoader = new Playlist.PlaylistLoader(expandedPlaylist);
		if (playlistLoader == null) {
			return;
		}
		try {
			// Success returns early; an IOException falls through to the ERROR_SAVING lines below.
			playlistLoader.save(this, filename);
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
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, on the main thread, because onHandleIntent would see it only
			// after the running job finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent still goes to super and is queued, so onHandleIntent later reaches its
		// empty branch.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so getStatus sees the new value
		// once this returns.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Can be called with a null fileNameStub if an error loading, saving, or cancelled
	 * loading before expanding
	 */
	private void broadcastError(String fileNameStub, String playlistId) {
		// The status extra is always set; the file name and playlist id are added only when
		// non-null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileNameStub != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileNameStub);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
