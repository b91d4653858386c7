package com.mivorio.dev130378.app175220;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

/** Helper to manage playlists.
  * 
  * This class is used to load, expand & save playlists:
  * - Loading a playlist from device storage.
  * - Expanding a playlist.
  * - Saving an expanded playlist to device storage.
  * 
  * Results of each activity are broadcast using the LocalBroadcastManager. 
  * The activity's current status is stored in shared preferences and can be 
  * read using the static methods below. */
public class Radio52832_PlaylistManager extends android.app.IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; both sides read this value.
     */
    private volatile PlaylistStatus status;

    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so once it is set every
     * later LOAD or EXPAND on this instance reports cancellation.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives this service instance; LOAD replaces it with the loaded
     * playlist, and EXPAND replaces it with the expanded one.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds whichever loader ran last, for loading or saving, so a cancel from the main thread can
     * reach an operation that is still running.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Initialise the playlist manager service. */
    public Radio52832_PlaylistManager() {
        super("Radio52832_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /** Configure Intent to load a playlist from device storage. */
    static android.content.Intent createLoadIntent(final Context context, final String filename) {
        final android.content.Intent intent = new android.content.Intent("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.action.LOAD", null, context, Radio52832_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. If the extra were left
        // out, onHandleIntent would fall back to one day.
        long maxAge = 0;
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** callback executed when this service is created. The broadcast mechanism is initialised. */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /** Stops any loading or expanding still in progress. */
    @Override
    public void onDestroy() {
        // A save is never cancelled here, so that a playlist file is not left half written when
        // the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /** callback executed when intent is dispatched. Will invoke the selected task. */
    @Override
    protected void onHandleIntent(final android.content.Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.action.LOAD".equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                // Get settings...            
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent. Intents
                // built by createLoadIntent always pass 0.
                final long maxAge = intent.getLongExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // Load playlist
                Playlist playlist = null;
                // A null or empty file name is reported as ERROR_LOADING without touching storage.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // Check for cancellation
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast playlist loaded
                        final android.content.Intent loadedIntent = new android.content.Intent();
                        loadedIntent.setAction("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
                        // The playlist id goes with the broadcast; receivers use it to match later
                        // EXPANDED and ERROR broadcasts.
                        loadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Broadcast result
                    final android.content.Intent notLoadedIntent = new android.content.Intent();
                    notLoadedIntent.setAction("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is whatever loadPlaylist wrote last, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why loading failed.
                    notLoadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.action.EXPAND".equals(action)) {

                writeStatus(PlaylistStatus.EXPANDING);
                // Get the most recently loaded playlist. (It could change)
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String matchingId = null;
                String filename = null;
                boolean performSave = false;
                if (playlist != null) {

                    // For id
                    matchingId = playlist.id;

                    // A missing resource id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException. All four ids must be supplied.
                    final int filesId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
                    // An empty file name turns off saving. A null file name still passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    performSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Check for cancellation
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        // Get resources to create each track
                        final Resources res = getResources();
                        if (res != null) {

                            // Load resources. Load first so we don't waste time if interrupted                
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            initialise: 
                            {
                                if (playlistExpander == null) {
                                    expandedPlaylist = null;
                                    break initialise;
                                }
    
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);
    
                                // Add metadata
                                playlistExpander.updatedAt = playlist.updatedAt;
                                playlistExpander.name = playlist.name;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
    
                                // Create tracks to expand the playlist
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
    
                            } // end of set initialise
                        }
                    }

                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, matchingId);
                    return;
                }

                // A cancel that lands while addTracks is running is reported as
                // CANCELLED_EXPANDING, even if build still returned a playlist.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, matchingId);
                    return;
                }

                // EXPANDED
                if (expandedPlaylist != null) {
                    writeStatus(PlaylistStatus.EXPANDED);
                    // The listener receives expandedPlaylist, not the unexpanded input playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final android.content.Intent expandedIntent = new android.content.Intent();
                        expandedIntent.setAction("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Save only after expanding.                 
                    if (performSave) {
                        // This runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }

                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, matchingId);
                    return;
                }
            } else if ("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.action.SAVE".equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is currently in memory. If there is none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(playlist, filename);
                return;

            } else if ("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.action.CANCEL".equals(action)) {
                // No action required here, cancellation is handled in onStartCommand()
            }
        }
    }

    /** callback executed when startService() is called. If the supplied intent is the CANCEL intent, we cancel the current activity. */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread, while onHandleIntent runs on the worker thread. Flagging
        // here lets a cancel interrupt work already in progress instead of waiting in the queue
        // behind it.
        if ((intent != null) && "com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            // It could be a while before the loader finishes a read or somethning
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf triggers onDestroy, which cancels again, except when a save is in progress.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Load the playlist from device storage, checking its age. */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so a slow read does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (!playlistFile.isCancelled()) {
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Check age of playlist
                final long timestampAge = now - playlistFile.timestamp;
                // A timestamp in the future counts as stale. For example, with maxAge 86400000, a
                // playlist that is 90000000 ms old is rejected.
                if ((maxAge > 0) && ((timestampAge < 0) || (timestampAge > maxAge))) {
                    writeStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistFile.getPlaylist(this);               
                writeStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

            } catch (final java.io.FileNotFoundException fileNotFoundEx) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (final java.io.IOException ioEx) {
                // The IOException is only logged. The null return together with the ERROR_LOADING
                // status is what reaches the caller.
                ioEx.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Save the playlist to device storage under the given file name. */
    private void savePlaylist(final Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {

                // The SAVED status and broadcast follow only if save returns without throwing.
                playlistFile.save(this, filename);

                writeStatus(PlaylistStatus.SAVED);

                // Broadcast playlist saved                
                final android.content.Intent savedIntent = new android.content.Intent();
                savedIntent.setAction("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);

                return;
            } catch (java.io.IOException ioEx) {
                ioEx.printStackTrace();

            }
        }

        // Report on problem
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Write the status to the playlist manager preferences.
      *    
      * <param name="newStatus">
      *  Status to write to preferences</param> */
    private void writeStatus(final PlaylistStatus newStatus) {        
        // The in-memory copy is updated first, so broadcastError can read it without going to
        // preferences.
        status = newStatus;

        final SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit is used rather than apply, so readStatus sees the new value as soon as
                // this call returns.
                editor.commit();
            }
        }
    }

    /** Read playlist manager status from preferences
      *  
      * <param name="contextWrapper">
      *  Context used to access preferences</param>
      *  <returns>
      *  Playlist status</returns> */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            // valueOf throws if the stored name is no longer a PlaylistStatus constant.
            statusValue = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusValue;
    }

    /** Broadcast error message on LocalBroadcastManager. */
    private void broadcastError(final String filename, final String playlistId) {
        // Create error intent
        final android.content.Intent errorIntent = new android.content.Intent();
        errorIntent.setAction("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status written just before this call, since every caller writes a status
        // first.
        errorIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        // Broadcast error
        broadcastManager.sendBroadcast(errorIntent);
    }

    /** Retrieve the current in-memory playlist, if one is loaded
      *  
      * <returns>
      *  Current playlist, else null</returns> */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Sets the current in-memory playlist. */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Check if currently expanding current playlist
      *                
      * <param name="context">
      *  Context used to retrieve preferences</param>
      *  <returns>
      *  Is now expanding</returns> */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /** Check if currently loading current playlist
      *                
      * <param name="context">
      *  Context used to retrieve preferences</param>
      *  <returns>
      *  Is now loading</returns> */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading here.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /** Check if currently saving current playlist
      *               
      * <param name="context">
      *  Context used to retrieve preferences</param>
      *  <returns>
      *  Is now saving</returns> */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving here, because an expansion may be followed by a save.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /** Get the prefix used for playlist manager names. */
    public static String getPreferenceName() {
        // Note the trailing dot, which makes this a prefix. writeStatus and readStatus use the
        // same name without the dot.
        return "com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.";
    }

}
