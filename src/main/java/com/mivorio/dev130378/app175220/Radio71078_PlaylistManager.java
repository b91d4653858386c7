/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * reports each outcome through app-local broadcasts and a status stored in private shared
 * preferences. A load reads a stored playlist, can reject it as stale, and puts it in a static
 * slot. An expand builds a fuller playlist from string-array resources using the id, name and
 * folder of the playlist in that slot, then replaces it and can save it. A save writes the slot's
 * playlist to a file, so a load has to come before any expand or save. A cancel request is handled
 * at once in onStartCommand: it sets a flag and cancels the current loader or expander, and the
 * worker checks for this when a load or expand returns.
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
public class Radio71078_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_BASE = "com.mivorio.dev130378.app175220.Radio71078.PlaylistManager.";
    /**
     * Load, expand and save are handled in onHandleIntent, while cancel is acted on in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    // Broadcast Actions
    private static final String BROADCAST_ACTION_BASE = ACTION_BASE + "broadcast.";
    // Generic error on loading/expanding/saving
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";
    /**
     * Every broadcast goes through the LocalBroadcastManager, so only receivers in this app's
     * process get it, and each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";

    // Extras
    private static final String EXTRA_BASE = "com.mivorio.dev130378.app175220.PlaylistManager.extra.";
    /**
     * Holds a PlaylistStatus name(), so a receiver can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    /**
     * Age limit in milliseconds, where zero or a negative value turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * Read only when the file name extra isn't the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    // Preferences file holding the last status
    private static final String PREFS_NAME = "com.mivorio.dev130378.app175220.Radio71078.PlaylistManager";

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread, and a cancel has to be visible across the two.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore; // Has been loaded
    private volatile Playlist.PlaylistExpander expander; // Being expanded
    /**
     * Static, so it outlives a service instance; load and expand set it, while expand, save and
     * getLoadedPlaylist read it. An expand or save with no earlier load finds null and reports an
     * error.
     */
    private static Playlist loadedPlaylist; // Loaded playlist after expansion
    /**
     * Set only by a cancel request and never cleared for the life of this instance.
     */
    private volatile boolean cancelled;

    public Radio71078_PlaylistManager() {
        super("Radio71078_PlaylistManager");
    }

    /* package */ static Intent createLoadIntent(Context context, String fileName) {
        // Max age of 0 disables the age check
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio71078_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Loads started through this factory are never rejected as stale, unlike the one-day limit
        // onHandleIntent uses when the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only after a fresh load that wasn't cancelled, and null in every other
     * case, having first set the matching status; a cancelled load leaves the status as it was.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null; // Loaded playlist
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            PlaylistStatus pStatus; // Error status to use
            try {
                // Load the playlist into playlistStore
                long now = System.currentTimeMillis();
                // The time is read before the load, so age is measured from when the request
                // began.
                playlistStore.load(this, fileName);
                // A cancelled or failed load leaves playlist null; a failed load sets ERROR_LOADING
                // here, and the caller's cancel check or NOT_LOADED broadcast decides what is reported.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // Error loading playlist so don't expand it
                    if (! playlistStore.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // Check if playlist data is too old
                    long age = now - playlistStore.timestamp;
                    // For example, with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // before now, age is 90,000,000, which is above maxAge, so the result is
                    // STALE. A timestamp later than now gives a negative age and is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Expand the loaded playlist data
                    playlist = playlistStore.getPlaylist(this);
                    // Broadcast status
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before the caller broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from ERROR_LOADING for other IO
                // errors, and the caller then broadcasts NOT_LOADED with that status.
                pStatus = PlaylistStatus.NOT_FOUND;
                setStatus(pStatus);
            } catch (IOException e) {
                e.printStackTrace();
                pStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(pStatus);
            }
        }
        return playlist;
    }

    /* package */ static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus _status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );
        if (settings != null && settings.contains("STATUS")) {
            String sStatus = settings.getString("STATUS", _status.name());
            // valueOf throws IllegalArgumentException if the stored text isn't the name of a
            // PlaylistStatus constant.
            _status = PlaylistStatus.valueOf(sStatus);
        }
        return _status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /* package */ static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, goes straight to the ERROR_SAVING path
        // below.
        if (playlist != null && fileName != null && ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                // On success it returns here, so the error path is skipped, and receivers get the
                // file name.
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or an IOException, and the error broadcast carries the file
        // name, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus _status) {
        // The field is updated first because broadcastError and the NOT_LOADED broadcast read it.
        status = _status;
        // Persist the status so it can be read back by readStatus()
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was last set, so setStatus must come before each call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /* package */ static boolean isExpanding(ContextWrapper wrapper) {
        // These static checks read the stored status rather than the field, so they work without a
        // running service instance.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write already under way isn't cut short, but
        // the expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            // Cancel loading if in progress
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel expanding if in progress
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // The status moves from LOADING to ERROR_LOADING when no file name is given.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge); // Loads data and expands into a new Playlist

                // Handle cancel
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    // Store the playlist for update retrieval if required
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Return the loaded playlist
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        // Only the id goes in the broadcast, so receivers get the playlist itself
                        // through getLoadedPlaylist.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Broadcast the playlist wasn't loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Holds whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand a playlist
                setStatus(PlaylistStatus.EXPANDING);
                // The static slot is read once, so the expand keeps the same base even if
                // setLoadedPlaylist runs meanwhile.
                Playlist base = loadedPlaylist;
                Playlist playlist = null;
                String playlistID = null;
                if (base != null) {
                    playlistID = base.id;

                    // An id that isn't given stays 0, and Resources.getStringArray(0) throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // Must be specified
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // A null file name passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (! "".equals(saveFilename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Resources resources = null;
                    // The cancel flag is checked before any resource work starts.
                    if (! cancelled) {
                        if (base != null) {
                            resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(base.id, base.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Set expander properties relevant to expanding using the passed-in
                                    // playlist base
                                    expander.folder = base.folder;
                                    // The four arrays are used together, and the new playlist
                                    // keeps the base's id and name, with folder copied before
                                    // expand.
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    else {
                        // Cancelled before starting: report it and stop here.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    }

                    // onStartCommand can cancel the expander while expand is running.
                    if (expander != null) {
                        if (expander.isCancelled()) {
                            // Handle cancel
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistID);
                            return;
                        }
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The callback receives the expanded playlist, which replaces
                        // loadedPlaylist just after.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Return the expanded playlist
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Save if required
                        if (saveAfter) {
                            savePlaylist(playlist, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    // No playlist has been loaded, so there is neither a file name nor an id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever load or expand last put in the static slot.
                final Playlist playlist = loadedPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread straight away, even while the worker is busy,
            // and super still queues the cancel intent, which onHandleIntent then ignores.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // In case in the middle of loading or expanding, cancel load/expand immediately
                if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stops the service, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
