/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from the static currentPlaylist
 * plus string-array resources, and SAVE writes currentPlaylist to a file. Each step records a
 * PlaylistStatus both in the field and in SharedPreferences under "STATUS", so the static helpers
 * can read it from any component without the service running. Results go out as local broadcasts
 * through broadcastManager, which onCreate must set before any intent is handled. CANCEL is acted
 * on in onStartCommand on the main thread, which flags cancellation, cancels the loader or
 * expander, and stops the service.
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

public class Radio52840_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the last status passed to setStatus; volatile because the worker thread
     * writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the loader or
     * expander while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared here; LOAD checks it after loading, and EXPAND
     * checks it before it starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
     * take it as their input.
     */
    private static Playlist currentPlaylist;

    public Radio52840_PlaylistManager() {
        // The simple class name is used as the name of the IntentService worker thread.
        super(Radio52840_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit LOAD intent; without the max-age extra, onHandleIntent would use its
     * one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Radio52840_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // 0 disables the age check

        return load;
    }

    /**
     * Returns the playlist only when it opened and is fresh enough; otherwise returns null after
     * recording NOT_FOUND, STALE or ERROR_LOADING. A cancelled open returns null and leaves the
     * status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, and age is now minus loader.timestamp; e.g. a
                // timestamp 2000 ms before now with a 1000 ms limit gives STALE, and a future
                // timestamp (negative age) is accepted only when the limit is 0 or less.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMilliseconds <= 0l ||(age >= 0l && age <= maxAgeMilliseconds)) {
                        Playlist playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // its PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);

                        return null;
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Reads the persisted status so callers need no running service; a missing key gives UNKNOWN,
     * and a stored name that PlaylistStatus lacks makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS"))
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Stays true unless save returns normally, so a null playlist, a null or empty filename,
        // or an IOException all end in ERROR_SAVING and an error broadcast carrying the filename,
        // which may be null.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well as in the SAVE branch because EXPAND calls this method directly
            // after expanding.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that holds the playlist; onDestroy does not
            // cancel the loader while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * The extra carries the current status name, and receivers use it to tell a cancellation from
     * a failure; the filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String masterPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (masterPlaylistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, masterPlaylistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Both the prefix strings and the preferences name must match on the sending and receiving
     * sides; EXTRA_PREFIX differs from ACTION_PREFIX, so receivers should use these constants
     * rather than rebuilding the keys.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app175220.Radio52840.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app175220.Radio52840.PlaylistManager.";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app175220.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    };

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    // Extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it has to be set before
        // onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Cancel any load or expansion that is still running
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
            // Starts as true; each branch clears it once it has sent its own result broadcast, and
            // only a branch that leaves it true reports an ERROR_* status.
            boolean error = true;
            if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_LOAD.equals(action)) {
                    setStatus(PlaylistStatus.LOADING);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Defaults to one day
                    long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                    // A null or empty filename skips loading, leaves error true, and ends in
                    // ERROR_LOADING.
                    if (filename != null && !"".equals(filename)) {
                        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                        // Cancellation can arrive on the main thread at any time, so the flag, the
                        // loader and the expander are all checked before a result is reported.
                        if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                            if (playlist != null) {
                                error = false;

                                if (playlist != null) {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    currentPlaylist = playlist;
                                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                }
                            } else {
                                // Not treated as an error: PLAYLIST_NOT_LOADED carries the status
                                // that loadPlaylist recorded, such as NOT_FOUND, STALE or
                                // ERROR_LOADING.
                                error = false;
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            error = false;
                            // A cancelled load is reported through the error broadcast with status
                            // CANCELLED_LOADING.
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    }
                    if (error) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                } else if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // EXPAND works only after a playlist has been loaded or set; without one, the
                    // else branch reports ERROR_EXPANDING with no ids.
                    Playlist masterPlaylist = currentPlaylist;

                    if (masterPlaylist != null) {
                        Playlist playlist = null;
                        String masterPlaylistId = masterPlaylist.id;
                        // Callers must supply all four array ids; 0 is not a valid resource id, so
                        // getStringArray would throw Resources.NotFoundException for a missing
                        // one.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A save is done only when the flag is set and the filename is not empty;
                        // a null filename still reaches savePlaylist, which then reports
                        // ERROR_SAVING.
                        boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, masterPlaylist.id);
                            return;
                        } else if (masterPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander copies the master playlist's id, name and
                                // descriptive fields, and the new playlist is built from the four
                                // resource arrays.
                                expander = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = masterPlaylist.description;
                                    expander.imageUrl = masterPlaylist.imageUrl;
                                    expander.author = masterPlaylist.author;
                                    expander.category = masterPlaylist.category;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // Cancellation is checked first, so an expansion cancelled midway is
                        // reported as CANCELLED_EXPANDING even if build() returned a playlist.
                        if (expander != null && expander.isCancelled()) {
                            error = false;
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, masterPlaylistId);
                        } else if (playlist != null) {
                            error = false;
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is given the expanded playlist, which also replaces
                            // currentPlaylist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so the final status is
                            // SAVED or ERROR_SAVING, not EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        if (error) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, masterPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                    // ERROR_SAVING.
                    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancelling is handled in onStartCommand
                }
            }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // the worker thread is still busy; the intent is still passed on to super and reaches
        // onHandleIntent, where it does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
