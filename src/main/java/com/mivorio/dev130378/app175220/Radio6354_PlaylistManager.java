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

/**
 * An {@link IntentService} subclass that loads, expands and saves Radio6354 playlists on a
 * background thread so that AudioService has an index of the audio files to be played.
 * <p />
 * The status of the current operation is kept in private shared preferences and can be read
 * using {@link #getStatus(ContextWrapper)}. Results are reported through local broadcasts.
 */
public class Radio6354_PlaylistManager extends IntentService 
{
    /**
     * Broadcast actions share the package prefix so receivers can match them by exact action
     * string; changing the prefix changes every action a receiver must listen for.
     */
    private static final String PLAYLIST_LOADED = Radio6354_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = Radio6354_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = Radio6354_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = Radio6354_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = Radio6354_PlaylistManager.getPackagePrefix() + "broadcast.ERROR";

    private static final String ACTION_LOAD = Radio6354_PlaylistManager.getPackagePrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = Radio6354_PlaylistManager.getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = Radio6354_PlaylistManager.getPackagePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = Radio6354_PlaylistManager.getPackagePrefix() + "action.CANCEL";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the product fits in an int, so no overflow before
     * widening to long.
     */
    private static final long EXPANDER_PLAYIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // One day
    /**
     * Zero disables the age check in loadPlaylist, so on-demand loads accept a saved playlist of
     * any age.
     */
    private static final long MAX_AGE_MILLISECS_ONDEMAND_ONLY = 0;
    private static final long MAX_AGE_MILLISECS_DEFAULT = EXPANDER_PLAYIST_MAX_AGE_MILLISECS;

    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String MODE_PRIVATE_PREFS = "com.mivorio.dev130378.app175220.Radio6354.PlaylistManager";
    private static final String MODE_PRIVATE_PREFS_KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager = null; // Access to the App's Broadcast Manager
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread and reads these fields.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Static, so the current playlist outlives each service instance and is shared by every caller
     * of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and never reset, so once set every later load
     * or expand in this instance reports cancelled.
     */
    private volatile boolean cancelled = false; // Cancel flag


    /**
     * Creates a service that can perform load and save operations on playlists on a background thread.
     */
    public Radio6354_PlaylistManager() 
    {
    	super("Radio6354_PlaylistManager");
    }
    
	/**
	 * Returns the prefix used for this service's actions and broadcasts.
	 */
	public static String getPackagePrefix()
	{
		return "com.mivorio.dev130378.app175220.Radio6354.PlaylistManager.";
	}

    /**
     * Creates an intent that loads a Playlist from the specified file regardless of its age.
     *
     * @param context The application's context.
     * @param filename The name of the playlist file holding the playlist's metadata and track listing.
     */
    static Intent createLoad(Context context, String filename) 
    {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio6354_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 is sent explicitly so the receiver does not fall back to
        // MAX_AGE_MILLISECS_DEFAULT, which would reject files older than a day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, Radio6354_PlaylistManager.MAX_AGE_MILLISECS_ONDEMAND_ONLY);
        return intent;
    }

    /**
     * Loads a playlist from the specified file.
     * @param filename the name of the playlist file.
     * @param maxAgeMillisecs the maximum allowed age of the saved playlist; if it is exceeded the
     * playlist is not loaded and the status becomes STALE. Values of 0 or less disable the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        try
        {
			loader = new Playlist.PlaylistLoader();
			if (loader != null)
			{
				long startTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// ignore
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				else
				{
					// This is the saved file's age, not a load duration: for example a start time
					// of 100,000 ms and a timestamp of 40,000 ms give 60,000 ms.
					long loadDurationMillisecs = startTimeMillisecs - loader.timestamp;
					// If the file is too old, mark it stale and return nothing
					if((maxAgeMillisecs > 0) && ((loadDurationMillisecs < 0) || (loadDurationMillisecs > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					Playlist playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
				}
			}
		} catch (FileNotFoundException e)
		{
			// Only the field is set here; the shared setStatus call below persists it for both
			// exception paths.
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e)
		{
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
        // Reached only after an exception, to persist the status its catch block set.
        setStatus(status);
        return null;
    }

    /**
     * Returns the processing status saved in the private shared preferences file.
     * @param context The application's context.
     * @return The status. If no status is saved, status is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(MODE_PRIVATE_PREFS, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
        // name.
        if((preferences != null) && preferences.contains(MODE_PRIVATE_PREFS_KEY_STATUS))
            result = (PlaylistStatus.valueOf(preferences.getString(MODE_PRIVATE_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name())));
        return result;
    }

    /*
        Returns whether playlist loading or expanding is in progress.
   */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /*
        Returns whether playlist expanding is in progress.
    */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    /*
        Returns whether playlist saving or expanding is in progress.
    */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

     /**
     * Sets the current playlist.
      *
      * @param currentPlaylist the playlist to make current
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Radio6354_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns a object reference to the currently loaded playlist.
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename skips saving and falls through to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && (false == "".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
            	try 
            	{
            		loader.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

            		return;
            		
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
            }
        }
        // Reached on bad arguments or an IOException; both report the same ERROR_SAVING status.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept both in memory and in shared preferences, so the static getStatus readers
     * see it from other components.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(MODE_PRIVATE_PREFS, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString(MODE_PRIVATE_PREFS_KEY_STATUS, status.name());
                // commit writes synchronously, so the status is on disk before the next step runs
                // on this worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast message.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status in force when the broadcast is sent, so setStatus must be called
        // before this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }


    @Override
    public void onCreate() 
    {
        super.onCreate();
        
        // Access the App's Broadcast Manager
        broadcastManager  = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left to finish so the file is not cut off part way through.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))  // If not saving, cancel loader
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))   // Stop the expander if any in progress
            expander.cancel();
        super.onDestroy();
    }
    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	if (intent != null) 
    	{
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
            	// LOADING is persisted before the filename is checked, so isLoading is true even
            	// for a request that is about to fail.
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Check for cancellation
                if(cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return; // Cancelled so quit
                }

            	if (playlist != null)
            	{
                    // Broadcast status intent only if playlist loaded OK
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current only on success; a failed load leaves the
                        // previous current playlist in place.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return; // success!
                }

                // Covers STALE, NOT_FOUND, ERROR_LOADING and failed loader states; EXTRA_STATUS
                // tells the receiver which one applies.
                Intent broadcast = new Intent();  // Broadcast error if we got this far because playlist null
                broadcast.setAction(PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works only on the playlist already made current by an earlier load or
                // setCurrentPlaylist.
                Playlist compressedPlaylist = currentPlaylist;
                if (compressedPlaylist != null)
                {
                    String compressedPlaylistId = compressedPlaylist.id;  // Used for error broadcasts
                    Playlist playlist = null;
                    // Missing resource IDs default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    int filesRxId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRxId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRxId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRxId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean save = false;


                    String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so save can be true with a
                    // null name; savePlaylist then reports ERROR_SAVING.
                    if ((false == "".equals(savedPlaylistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                        save = true;

                    // Check for cancellation
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylist.id);
                        return; // Cancelled so quit
                    }
                    else if (compressedPlaylist != null)
                    {
                        Resources res = getResources();
                        if(res != null)
                        {
                            expander = new Playlist.PlaylistExpander(compressedPlaylist.id,
                                    compressedPlaylist.name);
                            if (expander != null)
                            {
                                String playlistFiles[] = res.getStringArray(filesRxId);
                                String playlistTitles[] = res.getStringArray(titlesRxId);
                                String playlistDescriptions[] = res.getStringArray(descriptionsRxId);
                                String playlistTrackTypes[] = res.getStringArray(trackTypesRxId);
                                expander.description = compressedPlaylist.description;
                                expander.category  = compressedPlaylist.category;
                                expander.author = compressedPlaylist.author;
                                expander.imageUrl = compressedPlaylist.imageUrl;
                                playlist = expander.addTracks(playlistFiles,
                                        playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                            }
                        }
                    }

                    // Check for cancellation
                    if((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylistId);
                        return; // Cancelled so quit
                    }

                    // If successfully expanded, broadcast it
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Now update the playlist for AudioService.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        // Broadcast status intent only if playlist expanded OK
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the compressed one as current before
                            // the save, so a later ACTION_SAVE also saves the expanded form.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if(save == true)   // Save
                            savePlaylist(playlist, savedPlaylistFilename);

                        return; // success!
                    }

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, compressedPlaylistId);
                }

                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at that moment, which may be null and so end
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }


            // Cancellation is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }


    /**********************************************************************************************
     * Overridden methods
     **********************************************************************************************/

    /**
     * Called when PlaylistManager intent arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)    // Is called when intent arrives
    {
        if (intent != null)
        {
            final String action = intent.getAction();
        	// A cancel is handled here on the main thread so it takes effect at once, rather than
        	// waiting behind queued work on the worker thread.
        	if(ACTION_CANCEL.equals(action))  // Stop the service
        	{
                cancelled = true;

                // Stop the loader if any in progress
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                // Stop the expander if any in progress
                if(expander != null)
                    expander.cancel();

                // Stop the service
                stopSelf();
        	}
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    

}
