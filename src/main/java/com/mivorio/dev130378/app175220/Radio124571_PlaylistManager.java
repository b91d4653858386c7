/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus to private
 * shared preferences, so other components can poll progress through the static getStatus helpers
 * without holding this service. The static currentPlaylist links the actions: a successful load or
 * expand replaces it, while expand and save read it, so an expand needs an earlier load or
 * setCurrentPlaylist call. Cancel intents are handled in onStartCommand on the main thread, which
 * flags the service and marks the in-flight loader or expander so the worker stops.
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

public class Radio124571_PlaylistManager extends IntentService {

    private static final String PACKAGE_PREFIX = "com.mivorio.dev130378.app175220.Radio124571.PlaylistManager.";
    /**
     * Preferences file that holds the "STATUS" key; the instance setStatus writes it and the
     * static getStatus reads it.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app175220.Radio124571.PlaylistManager";

    /**
     * Static so it outlives each service instance; written after a successful load or expand and
     * by setCurrentPlaylist, read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last status written to preferences; broadcastError and onDestroy read it, so
     * callers set the status before reporting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Keeps the in-flight loader reachable so onStartCommand and onDestroy can mark it cancelled
     * while the worker is inside load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate; all broadcasts go through it and stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_LOAD = "com.mivorio.dev130378.app175220.Radio124571.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev130378.app175220.Radio124571.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev130378.app175220.Radio124571.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev130378.app175220.Radio124571.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app175220.Radio124571.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app175220.Radio124571.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app175220.Radio124571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app175220.Radio124571.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app175220.Radio124571.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public Radio124571_PlaylistManager() {
        super(Radio124571_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an intent that loads the named playlist without checking its age.
     */
    static Intent createLoadIntent(Context context, String listName) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio124571_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, listName);
        // The explicit 0 matters: an intent without this extra gets a one-day limit in
        // onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    /**
     * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING; on success it sets FRESH and tells AudioService before the caller broadcasts.
     */
    private Playlist loadPlaylist(String listName, long maxAgeMillis) {

        Playlist result = null;

        // Stored in the field before load starts so a cancel arriving mid-load can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, listName);
                // A failed loader sets ERROR_LOADING and a cancelled one leaves the status to
                // the caller; both return null, so the caller then reports not loaded or cancelled.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                long playlistAge = now - loader.timestamp;
                // A negative age means the saved timestamp lies in the future and is also treated
                // as stale. Example: with a one-day limit of 86,400,000 ms and a file saved 25
                // hours earlier, the age is 90,000,000 ms, so the status becomes STALE and null is
                // returned; a limit of 0 skips this check.
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return result;

    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored text must be a PlaylistStatus
     * constant name, since valueOf throws for anything else, and setStatus only writes name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;

    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips saving and goes straight to ERROR_SAVING with
     * an error broadcast; an IOException from save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String listName) {
        if (playlist != null && listName != null && !"".equals(listName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, and onDestroy leaves the loader alone while the status is
            // SAVING, so a save under way is not cancelled by service shutdown.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, listName);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, listName);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here keeps the error status and broadcast below for the failure paths
                // only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(listName, null);

    }

    /**
     * commit writes synchronously, so getStatus called from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {

        status = playlistStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * The broadcast carries the current status field plus whichever of filename and playlist id is
     * non-null.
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any component without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast relies on this having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when it is running or pending and no save is in
        // progress; an active expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action: LOAD reads a file into currentPlaylist, EXPAND builds a full
     * playlist from currentPlaylist and four string-array resources, SAVE writes currentPlaylist
     * under a file name.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String listName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to one day; createLoadIntent passes 0 to
                // disable the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (listName == null || "".equals(listName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    playlist = loadPlaylist(listName, maxAgeMillis);
                    // A cancel from any source discards the result, even a loaded playlist, and
                    // ends with CANCELLED_LOADING and an error broadcast.
                    if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, listName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            return;
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, listName);
                            broadcastManager.sendBroadcast(broadcast);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                    }
                }
                // Reached only for an empty or missing file name or after a cancel.
                broadcastError(listName, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean doSave = false;
                // Expansion starts from whatever playlist was last loaded or set; with none, the
                // error broadcast carries neither file name nor id.
                Playlist basicPlaylist = currentPlaylist;
                if (basicPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = basicPlaylist.id;
                Playlist playlist = null;

                // All four ids must name string-array resources: getStringArray throws
                // Resources.NotFoundException for the default 0 or an unknown id.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String listName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing name still sets doSave; savePlaylist then rejects the null name and
                // reports ERROR_SAVING.
                if (!"".equals(listName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    doSave = true;
                }

                // Checks for a cancel that arrived before expansion began.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basicPlaylist.id);
                    return;
                } else {
                    if (basicPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand or onDestroy can cancel it
                            // during expand; the basic playlist's path, name, folder and
                            // description carry over.
                            expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.name);
                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.path = basicPlaylist.path;
                                expander.name = basicPlaylist.name;
                                expander.folder = basicPlaylist.folder;
                                expander.description = basicPlaylist.description;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }
                }

                // A cancel during expand is reported even if a playlist was built, and
                // currentPlaylist stays unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        // Order: status EXPANDED, AudioService, the expanded broadcast, then an
                        // optional save that moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded result.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (doSave) {
                            savePlaylist(playlist, listName);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself and always uses currentPlaylist, so this
                // saves the most recent load or expand.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Cancel is acted on here because onStartCommand runs on the main thread as each intent
     * arrives, while queued intents wait for the current onHandleIntent to finish; the cancel
     * intent still goes to super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then repeats the cancellation for any loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
