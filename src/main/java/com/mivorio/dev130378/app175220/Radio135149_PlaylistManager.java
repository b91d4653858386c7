/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action and moves through PlaylistStatus values with setStatus, which also saves the status to
 * shared preferences so the static isLoading, isExpanding and isBusySaving checks can read it
 * without a service instance. The static currentPlaylist links the actions: a successful load sets
 * it, expand reads it and replaces it with the expanded result, and save writes it out. Cancel
 * requests arrive through onStartCommand on the main thread and set volatile flags and loader or
 * expander state, which the worker checks after each long step.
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

public class Radio135149_PlaylistManager extends IntentService {

    /**
     * Shared preferences file that keeps the last status under PREFS_STATUS_KEY, as the enum
     * constant's name.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev130378.app175220.Radio135149.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Every action and broadcast name is built on this prefix, and getActionPrefix hands it to
     * callers.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev130378.app175220.Radio135149.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These go through LocalBroadcastManager, so only receivers in this app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * EXPAND reads the four resource ids, and each one must name a string-array resource; a
     * missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS";

    /**
     * A value of 0 or less turns off the age check, as createLoadIntent does; a LOAD intent
     * without this extra uses DEFAULT_MAX_CATALOG_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
     */
    private static final long DEFAULT_MAX_CATALOG_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    /**
     * Static, so it outlives a single service instance and getCurrentPlaylist can reach it from
     * elsewhere.
     */
    private static Playlist currentPlaylist;
    /**
     * The worker thread writes these, and onStartCommand and onDestroy read them on the main
     * thread, so they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcaster;

    public Radio135149_PlaylistManager() {
        super("Radio135149_PlaylistManager");
    }

    /**
     * Builds a LOAD intent that accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Radio135149_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);  // No expiration
        return i;
    }

    /**
     * Returns null if the playlist does not already exist in local storage, has expired, if loading
     * was cancelled or failed, or if there is an error reading the file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        // Kept in a field so a cancel from onStartCommand or onDestroy can reach the running
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // now is taken before load runs, so loading time does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status at LOADING and returns null; onHandleIntent
                // then sorts out cancellation from its own checks. A failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms
                    // before now, age is 90,000,000, which is over the limit, so the result is
                    // STALE and null. A timestamp after now gives a negative age and is also
                    // STALE.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0L || (age >= 0 &&
                            age <= maxAgeMillis)) {  // Playlist is not too old or in the future
                        // FRESH is set and AudioService is told before returning; currentPlaylist
                        // and the broadcast are left to onHandleIntent.
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        p = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the status saved by setStatus, or UNKNOWN if none was ever saved. The value is stored
     * with name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null playlist or empty filename ends at ERROR_SAVING plus an error broadcast. Otherwise the
     * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an
     * error broadcast if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a later cancel targets the saving loader;
            // onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so when this returns a static readStatus call already sees
     * the new value; it blocks the worker thread, not the UI.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor e = prefs.edit();
            if (null != e) {
                e.putString(PREFS_STATUS_KEY, this.status.name());
                e.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name as the cause, so callers set the error status
     * first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isBusySaving, since an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write finishes. Any other pending or
        // running loader is marked CANCELLED directly.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so even a bad request briefly shows LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist;
                long defaultMaxAge = DEFAULT_MAX_CATALOG_AGE_MILLISECS;
                final long maxCatalogAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        defaultMaxAge);
                // A null or empty filename is rejected before any file access.
                if (null != filename && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxCatalogAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A cancel takes precedence even when loadPlaylist returned a playlist (which has
                // already set FRESH and notified AudioService). In that case currentPlaylist is
                // left unchanged and the status becomes CANCELLED_LOADING.
                if (cancelled || (null != loader && loader.isCancelled()) || (null != expander &&
                        expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (null != playlist) {
                    if (null != playlist) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING if loadPlaylist returned null without setting
                    // another status.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a current playlist there is nothing to expand, and the error broadcast
                // carries no filename or id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the flag and a filename other than the empty string. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        if (null != playlist) {
                            Resources resources = getResources();
                            if (null != resources) {
                                // The expander copies the id, name, artist, album, image URL and
                                // genre. expand(...).build() returns a new Playlist, and the
                                // current one is not changed.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist
                                        .name);
                                if (null != expander) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.artist = playlist.artist;
                                    expander.album = playlist.album;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.genre = playlist.genre;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // Catches a cancel that arrives while the expander runs.
                    if ((null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        // EXPANDED is set before AudioService and receivers hear of it. A
                        // following save then moves the status on to SAVING and SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast;
                            // it is expandedPlaylist that is saved and handed to AudioService.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. With no current playlist it ends at
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued for the worker, so a cancel takes effect
     * while a long load or expand is still running. The CANCEL intent is still passed on to super
     * and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Request cancellation of actions currently in progress
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its own cancel
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
