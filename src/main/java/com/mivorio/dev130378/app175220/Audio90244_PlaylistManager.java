/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a backup file through
 * Playlist.PlaylistLoader and, if it is recent enough, stores the result in the static
 * currentPlaylist. An expand builds a new playlist from string-array resources based on that
 * current playlist, and may save it afterwards. A save writes currentPlaylist to a file. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, which the static
 * query methods read from other components. CANCEL intents are acted on in onStartCommand on the
 * main thread, setting volatile flags that the worker checks after each long step.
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

public class Audio90244_PlaylistManager extends IntentService {

    /**
     * The action and broadcast names are built from getActionPrefix, which returns a constant, so
     * they are fixed when the class initialises.
     */
    public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * The <code>Intent</code> extra key for getting the playlist filename
     */
    public final static String EXTRA_FILENAME = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS";
    public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * The <code>Intent</code> for broadcasting that a playlist was loaded
     */
    public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * The <code>Intent</code> for broadcasting that a playlist was not loaded
     */
    public final static String BACKUP_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * This names the preferences file that holds only the STATUS key written by setStatus.
     */
    private final static String PREF_NAME = "com.mivorio.dev130378.app175220.Audio90244.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";
    /**
     * Static, so the playlist survives beyond one service instance: loads and expands replace it,
     * and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    volatile private Playlist.PlaylistLoader playlistLoader;
    volatile private Playlist.PlaylistExpander playlistExpander;
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only a CANCEL sets this flag, and nothing in this class clears it, so it stays true for the
     * rest of this service instance.
     */
    volatile private boolean cancelled;

    public Audio90244_PlaylistManager() {
        super("Audio90244_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a backup of any age is
     * accepted; without this extra, onHandleIntent would default to 24 hours.
     */
    static Intent createLoadIntent(Context context, String backupFilename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio90244_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, backupFilename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Reads the persisted status, falling back to UNKNOWN when the key was never written, so
     * callers see the last state even after the service has stopped.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app175220.Audio90244.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio90244_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, because an expand follows a load and continues it.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Busy means saving or expanding; a plain load does not count.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, playlistLoader holds the loader created by savePlaylist, so it is left
        // alone and the save can finish. Otherwise a running or pending loader is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the slow file read so that isLoading already reports
                // it to other components.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over any result: a cancel from the flag, the
                    // loader or the expander reports CANCELLED_LOADING even if a playlist was
                    // read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        //Broadcast the error condition
                        Intent broadcast = new Intent();
                        // This branch keeps the status loadPlaylist set (STALE, NOT_FOUND,
                        // or ERROR_LOADING) and reports it in EXTRA_STATUS.
                        broadcast.setAction(BACKUP_PLAYLIST_NOT_LOADED);
                        // This broadcast keeps the status that loadPlaylist set (STALE, NOT_FOUND
                        // or ERROR_LOADING) and reports it in EXTRA_STATUS.
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        //Broadcast the loaded list
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent, so a receiver
                            // can call getCurrentPlaylist and get the loaded list.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // An expand starts from whatever an earlier load or setCurrentPlaylist left in
                // currentPlaylist. If that is null, ERROR_EXPANDING is broadcast with neither a
                // filename nor an id.
                Playlist unexpandedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (unexpandedPlaylist != null) {
                    final String unexpandedPlaylistId = unexpandedPlaylist.id;
                    // A missing resource extra yields id 0 and is passed on to getStringArray
                    // unchanged.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the extra set,
                    // savePlaylist is still called and reports ERROR_SAVING for it.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The flag is checked before the resources are read, so a cancel that arrived
                    // earlier skips the expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        if (unexpandedPlaylist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The expander is stored in the field before addTracks runs, so a
                                // CANCEL or onDestroy on the main thread can cancel it during the
                                // build.
                                playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId),
                                        titles = resources.getStringArray(titlesResId),
                                        descriptions = resources.getStringArray(descriptionsResId),
                                        trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander expander = playlistExpander;
                                    // The expanded playlist keeps the image and base URLs of the
                                    // unexpanded one.
                                    expander.imageUrl = unexpandedPlaylist.imageUrl;
                                    expander.baseUrl = unexpandedPlaylist.baseUrl;
                                    // The four arrays are passed together to addTracks, and build
                                    // returns a new playlist rather than changing currentPlaylist.
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel seen by the expander reports CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService is told about the expanded playlist before currentPlaylist
                        // is replaced with it.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notifies AudioService with the expanded playlist before
                        // currentPlaylist is replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        //Broadcast the expanded list
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers read the expanded list.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save happens after the EXPANDED broadcast, so the status then moves
                        // on to SAVING and ends as SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, but only when its arguments are valid;
                // this line marks the state even when they are not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A cancel must act while onHandleIntent is still busy, so it is handled here on the
            // main thread. The intent is still passed to super, so it is queued and later reaches
            // the empty CANCEL branch in onHandleIntent.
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
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each load creates a new loader in the field, so cancels act on the current read. The method
     * returns the playlist only when the data is fresh; in every other case it returns null and
     * leaves the reason in status.
     */
    private Playlist loadPlaylist(String backupFilename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so the read's own duration does not count
                // toward the backup's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, backupFilename);
                //After loading make sure that the loader did not get cancelled
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    final long age = now - playlistLoader.timestamp;
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit and the result is STALE with a null return. A
                    // timestamp in the future gives a negative age, which is also STALE unless the
                    // max age is 0 or less.
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    // A load that was cancelled but did not fail sets no status here, so status
                    // stays LOADING until onHandleIntent turns it into CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported separately as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * The playlist is wrapped in a new loader that replaces the field, which is why onDestroy
     * spares the loader while status is SAVING. A null playlist, a null or empty filename, or an
     * IOException each end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    //Broadcast that the list was saved
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status goes to the field for this instance's broadcasts and to preferences for
     * getStatus. commit writes synchronously, so readers see the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name, and include the filename and playlist id
     * only when they are non-null.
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

}
