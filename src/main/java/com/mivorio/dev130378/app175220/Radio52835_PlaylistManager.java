/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the LOAD, EXPAND, SAVE and CANCEL intent actions. Each step records a PlaylistStatus
 * in a volatile field and in private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving helpers can check progress from any ContextWrapper without a service instance. Results
 * go out as local broadcasts carrying the filename, playlist id or status name. A playlist that
 * loads or expands successfully replaces the static currentPlaylist, which later EXPAND and SAVE
 * requests read, so EXPAND needs an earlier LOAD or setCurrentPlaylist call. CANCEL takes effect
 * in onStartCommand, which flags the active loader and expander so the worker-side checks report
 * cancellation.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio52835_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared across service instances; it is set by a successful LOAD or EXPAND
     * or by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast read this copy rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields rather than locals so onStartCommand and onDestroy, which run outside the
     * worker thread, can reach the active loader or expander; volatile makes the worker's
     * assignments visible to them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL in onStartCommand and never reset here; LOAD checks it after loading and
     * EXPAND checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    public Radio52835_PlaylistManager() {
        super("Radio52835_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file; the max age of 0 makes loadPlaylist skip its
     * staleness check, whereas a LOAD intent without that extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.action.LOAD", null,
                context, Radio52835_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when it is stale, missing, failed or cancelled,
     * recording the outcome through setStatus; only a fresh result is passed to
     * AudioService.onPlaylistLoaded, while the caller handles broadcasting and currentPlaylist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long start = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled loader that has not failed matches neither branch, so the status
                // stays LOADING and null is returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // The age is the load start minus the loader's timestamp: start 10,000 ms and
                    // timestamp 4,000 ms give 6,000 ms, which is STALE under a 5,000 ms limit, as
                    // is any negative age.
                    long loadingTime = start - playlistLoader.timestamp;
                    // A max age of zero or less turns off the staleness check.
                    if (maxAgeMillis > 0) {
                        if (loadingTime < 0 || loadingTime > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    loadedPlaylist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
     * or empty filename, or an IOException instead sets ERROR_SAVING and sends the error
     * broadcast.
     */
    private void savePlaylist(Playlist expandedPlaylist, String filename) {
        if (expandedPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one that wraps the playlist being saved; because the
            // status is SAVING, onDestroy leaves this loader alone.
            playlistLoader = new Playlist.PlaylistLoader(expandedPlaylist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * LOADING and EXPANDING both count as loading; all three helpers read the persisted status, so
     * they report the last recorded state even when no service instance is running.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving here as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio52835_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Stores the status in memory and under the STATUS key of the private preferences; commit
     * writes synchronously, so a readStatus call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev130378.app175220.Radio52835.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no STATUS key is stored; otherwise it returns the enum constant named
     * by the stored string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.mivorio.dev130378.app175220.Radio52835.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String name = sharedPreferences.getString("STATUS",
                        value.name());
                value = PlaylistStatus.valueOf(name);
            }
        }
        return value;
    }

    /**
     * Sends the ERROR broadcast with the current status name; the filename and playlist id extras
     * are added only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers these broadcasts only to receivers inside this app's
        // process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On shutdown, a pending or running load is marked CANCELLED unless the status is SAVING,
        // and a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread one intent at a time, so queued LOAD, EXPAND and
        // SAVE requests are handled in the order they were started.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so a null or empty filename
                // moves the status straight on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // The result is reported only if neither the service-wide flag, the loader nor
                    // the expander shows cancellation; otherwise CANCELLED_LOADING replaces any
                    // status loadPlaylist set.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID",
                                    loadedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why nothing loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the playlist stored by an earlier load; if none is stored, it
                // ends with ERROR_EXPANDING and an error broadcast that has neither filename nor
                // id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = loadedPlaylist.id;
                    // Four string-array resource ids supply the parallel lists of files, titles,
                    // descriptions and track types that are added to the playlist.
                    int filesResId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
                    // Saving after expansion is skipped for an empty filename; a null filename
                    // still honours the flag, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename)
                            ? false
                            : intent.getBooleanExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the loaded playlist's id and name and
                            // copies its folder, url, type and flags, so the built playlist keeps
                            // those properties alongside the added tracks.
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.name);
                            if (playlistExpander != null) {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                playlistExpander.folder = loadedPlaylist.folder;
                                playlistExpander.url = loadedPlaylist.url;
                                playlistExpander.type = loadedPlaylist.type;
                                playlistExpander.flags = loadedPlaylist.flags;
                                expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build is checked first, so it
                    // overrides a successfully built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The expanded one becomes
                        // currentPlaylist just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast,
                        // moving the status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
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
            } else if ("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if no
                // playlist is stored or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.action.CANCEL".equals(action)) {
                // Sets the shared flag and marks the live loader and expander as cancelled, so the
                // worker sees the cancellation at its next check.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // When the service stops, onDestroy also cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        // The super call still queues the CANCEL intent, and onHandleIntent receives it and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
