/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file with an age check, expanding the current playlist from string-array resources, and
 * saving it. Each step records a PlaylistStatus both in a volatile field and in SharedPreferences,
 * so the static isLoading/isExpanding-style queries can read progress without a service instance.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. The loaded
 * or expanded playlist is kept in a static field that outlives the service. Cancellation is
 * handled in onStartCommand, which runs on the main thread while the worker may still be busy.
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

public class Radio52842_PlaylistManager extends IntentService {
    /**
     * getPrefix is static and returns a literal, so it is safe to call during static
     * initialisation; the action strings below use this prefix, while the extras use EXTRA_PREFIX.
     */
    private static final String PREFIX	= getPrefix();
    private static final String EXTRA_PREFIX	= "com.mivorio.dev130378.app175220.PlaylistManager.";
    private static final String PREFS_NAME	= "com.mivorio.dev130378.app175220.Radio52842.PlaylistManager";
    private static final String PROPERTY_STATUS	= "STATUS";

    private static final String ACTION_LOAD	= PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND	= PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE	= PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL	= PREFIX + "action.CANCEL";
    private static final String ACTION_ERROR	= PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED	= PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED	= PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED	= PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED	= PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String EXTRA_FILENAME	= EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS	= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_ID		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID 	= EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID 	= EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS 	= EXTRA_PREFIX + "extra.STATUS";

    /**
     * Default freshness limit, used only when a LOAD intent lacks the max-age extra;
     * createLoadIntent always sets that extra to 0, which turns the age check off.
     */
    private static final long MAX_AGE = DateUtils.DAY_IN_MILLIS;		// 1 day in msecs

    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
     * it to tell receivers which failure happened.
     */
    private volatile PlaylistStatus status 	= PlaylistStatus.UNKNOWN;
    /**
     * Written only in onStartCommand and never cleared, so after one CANCEL every later LOAD and
     * EXPAND on this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared by every service instance and by callers using the getter and
     * setter; EXPAND and SAVE act on it rather than on anything in the intent.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    public Radio52842_PlaylistManager() {
        super("Radio52842_PlaylistManager");
    }

    // ============================================================================================
    // Static Methods
    // ============================================================================================

    public static String getPrefix() {
        return "com.mivorio.dev130378.app175220.Radio52842.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio52842_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * and still reflects the last step after the service has stopped; with no stored value it
     * yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if ((prefs != null) && prefs.contains(PROPERTY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PROPERTY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * EXPANDING counts as loading, so callers waiting for a usable playlist keep waiting while
     * expansion runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    // ============================================================================================
    // Private Methods
    // ============================================================================================

    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting, and commit() writes synchronously, so a getStatus
        // call made after this returns sees the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PROPERTY_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Receivers tell failure kinds apart by the EXTRA_STATUS name (for example CANCELLED_LOADING
     * versus ERROR_SAVING); filename and id are attached only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    // ============================================================================================
    // IntentService Overrides
    // ============================================================================================

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, because savePlaylist reuses the same field for a
        // save-mode loader and a save interrupted by destruction should finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent can reach here when the service is restarted; onStartCommand passes it
        // through unchanged.
        if (intent == null) return;
        final String action = intent.getAction();

        // 	LOAD
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE);

            // A null or empty filename fails at once, so loadPlaylist and the loader never see
            // one.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after loading because cancellation arrives from the main thread mid-load; a
            // cancelled load is reported as an error even if a playlist came back.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent anim = new Intent();
                    anim.setAction(ACTION_PLAYLIST_LOADED);
                    anim.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    anim.putExtra(EXTRA_FILENAME, filename);
                    anim.putExtra(EXTRA_ID, playlist.id);
                    broadcaster.sendBroadcast(anim);
                }
            } else {
                Intent anim = new Intent();
                anim.setAction(ACTION_PLAYLIST_NOT_LOADED);
                anim.addCategory(Intent.CATEGORY_DEFAULT);
                anim.putExtra(EXTRA_STATUS, status.name());
                anim.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(anim);
            }

// 	EXPAND
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a prior successful LOAD or a setCurrentPlaylist call; without one it
            // fails with no filename or id.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = currentPlaylist.id;

            // A missing extra gives resource id 0, which is not a valid resource, so
            // getStringArray would throw rather than return an empty array.
            int filesId			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesId			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename		= intent.getStringExtra(EXTRA_FILENAME);
            // A null filename also passes this test, since "".equals(null) is false; savePlaylist
            // then rejects it and reports ERROR_SAVING.
            boolean save		= (!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist playlist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {

                Resources resources = this.getResources();
                if (resources != null) {			// sanity check

                    this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    if (this.expander != null) {

                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes	= resources.getStringArray(typesId);

                        // The expander starts with only the id and name, so the playlist's type,
                        // mode, flags and options are copied across to keep them in the rebuilt
                        // playlist.
                        this.expander.type = currentPlaylist.type;
                        this.expander.mode = currentPlaylist.mode;
                        this.expander.flags = currentPlaylist.flags;
                        this.expander.options = currentPlaylist.options;
                        playlist = this.expander.
                                expand(files, titles, descriptions, trackTypes)
                                        .build();
                    }
                }
            }

            // Cancellation wins over a result, so a playlist built just before cancel() took
            // effect is dropped.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told with the expanded playlist, before currentPlaylist is
                // swapped for it.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent anim = new Intent();
                    anim.setAction(ACTION_PLAYLIST_EXPANDED);
                    anim.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    anim.putExtra(EXTRA_ID, playlist.id);
                    broadcaster.sendBroadcast(anim);
                }

                // Saving runs after the EXPANDED broadcast, so receivers see the expansion first
                // and then PLAYLIST_SAVED or an error.
                if (save) {
                    savePlaylist(playlist, filename);
                }
            }

// 	SAVE
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // SAVE always writes the static current playlist; a null one fails inside savePlaylist
            // with ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);

// 	CANCEL
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here; cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled and passed the age check; every
     * other path returns null after setting a status that says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        PlaylistStatus error = null;

        try {
            // Taken before the load so that load time does not count toward the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A failed load sets ERROR_LOADING before returning null; the caller then reports
            // cancellation or sends PLAYLIST_NOT_LOADED.
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return loadedPlaylist;
            // Example: with maxAgeMillis of one day (86,400,000) and a timestamp two days old, age
            // is 172,800,000, which exceeds the limit, so the result is STALE; a timestamp in the
            // future gives a negative age and is also STALE.
            long age = now - loader.timestamp;

            if (maxAgeMillis > 0 && ((age < 0) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            loadedPlaylist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(loadedPlaylist);

        } catch (FileNotFoundException e) {
            error = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            error = PlaylistStatus.ERROR_LOADING;
        }
        if (error != null) {
            setStatus(error);
        }

        return loadedPlaylist;
    }

    /**
     * Any failure (null playlist, null or empty filename, or an IOException during writing) falls
     * through to ERROR_SAVING and an error broadcast; only success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so onDestroy and a CANCEL now target this save-mode loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader == null){
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent anim = new Intent();
                anim.setAction(ACTION_PLAYLIST_SAVED);
                anim.addCategory(Intent.CATEGORY_DEFAULT);
                anim.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(anim);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, whereas
        // onHandleIntent would see CANCEL only after the queued work ahead of it, too late to stop
        // it.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        final String action = intent.getAction();

        //	CANCEL
        if (ACTION_CANCEL.equals(action)) {

            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();

            // The CANCEL intent is still passed to super and queued, and it does nothing when its
            // turn comes.
            stopSelf();

        }
        return super.onStartCommand(intent, flags, startId);

    }
}
