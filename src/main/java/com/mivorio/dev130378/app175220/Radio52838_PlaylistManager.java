/*
 * Runs playlist jobs on a single background worker: it loads a playlist from a file, expands the
 * current playlist from four string-array resources, or saves the current playlist to a file,
 * chosen by the intent action. Each job moves through PlaylistStatus values through setStatus,
 * which keeps the value in a field and also writes it to shared preferences, so the static helpers
 * can read progress from any context. Results go out as local broadcasts whose action is
 * getPackagePrefix() plus a name. A loaded or expanded playlist becomes the static
 * currentPlaylist, which later EXPAND and SAVE jobs read. A CANCEL intent is acted on in
 * onStartCommand, ahead of the queue: it sets the cancelled flag, marks the active loader or
 * expander cancelled and stops the service, and the worker reports the cancel when its job
 * returns.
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

public class Radio52838_PlaylistManager
        extends IntentService {

    /**
     * The loader and expander are kept in fields so that onStartCommand and onDestroy, which run
     * on the main thread, can cancel the job the worker thread is running; volatile makes those
     * writes visible across the two threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand, and never cleared in this class, so for the rest
     * of this instance's life a LOAD ends as CANCELLED_LOADING and an EXPAND with a current
     * playlist ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, so a status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent, so
     * every broadcast here can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND replace it on success,
     * EXPAND and SAVE read it, and other classes reach it through the static getter and setter.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent to load the playlist from the given filename.
     *
     * @param context  the context to create the intent with
     * @param filename the filename of the playlist to load
     * @return an intent
     */
    static Intent createLoadIntent(Context context, String filename) {

        // An explicit intent aimed at this service; the max age of 0 turns off the freshness check
        // in loadPlaylist, where a missing extra would instead default to one day.
        Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null,
                context, Radio52838_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Loads the playlist from the given filename.
     *
     * @param filename     the name of the file to load the playlist from
     * @param maxAgeMillis the maximum age of the playlist in milliseconds
     * @return the playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Stored in the field before loading, so a CANCEL arriving on the main thread can mark
        // this loader cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the job
                // started, not from when the file finished reading.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without setting a new status, so the status stays
                // LOADING; onHandleIntent then sees the cancel and sets CANCELLED_LOADING.
                if ((loader.isCancelled())
                        || (loader.hasFailed())) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with the one-day default of 86,400,000 ms, a playlist stamped two hours
                // ago has an age of 7,200,000 and passes; a timestamp later than now gives a
                // negative age and counts as stale, while a maxAgeMillis of 0 or less accepts any
                // age.
                long ageMillis = now - loader.timestamp;
                if ((maxAgeMillis > 0)
                        && ((ageMillis < 0)
                        || (ageMillis > maxAgeMillis))) {
                    // this is not a fresh playlist
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Status becomes FRESH only here; every null return leaves a status that tells
                // why, except cancel, which keeps LOADING.
                Playlist playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent sets currentPlaylist and sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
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
     * Gets the status of the playlist manager service.
     *
     * @param context the context to use when asking for the status
     * @return the playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        // UNKNOWN is returned when nothing has been stored yet, for example before the service has
        // ever run.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(
                        "com.mivorio.dev130378.app175220.Radio52838.PlaylistManager", 0);
        if ((prefs != null)
                && prefs.contains("STATUS")) {
            // setStatus stores the text from status.name(), so valueOf turns it back into the same
            // constant; any other stored text would make valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Gets the package prefix.
     *
     * @return the package prefix
     */
    public static String getPackagePrefix() {

        // Action names use this prefix, while the extra keys use a different fixed prefix, so
        // senders and receivers must copy both exactly.
        return "com.mivorio.dev130378.app175220.Radio52838.PlaylistManager.";
    }

    /**
     * Saves the given playlist.
     *
     * @param playlist the playlist to save
     * @param filename the filename
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING and an error broadcast.
        if ((playlist != null)
                && (filename != null)
                && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier load, so onDestroy and a CANCEL now act on
            // this save loader; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is set before the broadcast, and the early return skips the error path
                // below.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast
                        .setAction(Radio52838_PlaylistManager.getPackagePrefix()
                                + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                // A failed save falls out of the if block and ends as ERROR_SAVING.
                e.printStackTrace();
            }
        }

        // The status is set before broadcastError because broadcastError copies the current status
        // into its broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the playlist manager service status.
     */
    private void setStatus(PlaylistStatus status) {

        // The field serves this instance; the preferences copy lets the static getters read the
        // status from other components through a context.
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences(
                        "com.mivorio.dev130378.app175220.Radio52838.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the job goes on.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     *
     * @param filename   the filename of the playlist (can be null)
     * @param playlistId the id of the playlist (can be null)
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast
                .setAction(Radio52838_PlaylistManager.getPackagePrefix()
                        + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the reason from the STATUS extra, which holds whatever status the caller
        // set just before this call.
        broadcast
                .putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS", status.name());
        // The filename and playlist id are added only when non-null, so receivers must handle
        // either one being absent.
        if (filename != null) {
            broadcast
                    .putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Gets the current playlist.
     *
     * @return the current playlist or null
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * Gets whether the playlist manager service is currently expanding the
     * playlist.
     *
     * @param context the context to use
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper context) {

        // These checks read the persisted status, so they report the last status written, not
        // whether a worker is running at this moment.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether the playlist manager service is currently loading or
     * expanding the playlist.
     *
     * @param context the context to use
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Gets whether the playlist manager service is currently saving or expanding
     * the playlist.
     *
     * @param context the context to use
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Creates an instance of Radio52838_PlaylistManager.
     */
    public Radio52838_PlaylistManager() {

        // The name is given to the worker thread that IntentService creates; that thread handles
        // intents one at a time, in arrival order.
        super("Radio52838_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // cancel a pending or running loader unless a save is in progress
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && ((loader.isPending())
                || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
                && ((expander.isPending())
                || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the IntentService worker thread, one intent at a time, so only one of these jobs
        // runs at once.
        if (intent != null) {
            String action = intent.getAction();
            if ((getPackagePrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored first, before the filename check, so isLoadingOrExpanding
                // reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent
                        .getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to one day, since 24 * 60 * 60 * 1000 = 86,400,000 ms;
                // createLoadIntent passes 0 instead.
                long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000); // default is 1 day
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of three signals marks the job cancelled: the flag set by onStartCommand,
                // the loader's own state, or an expander left from an earlier EXPAND job in this
                // instance.
                if ((!cancelled)
                        && ((loader == null) || (!loader.isCancelled()))
                        && ((expander == null) || (!expander.isCancelled()))) {
                    // currentPlaylist is replaced only after a successful load that was not
                    // cancelled.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast
                                    .setAction(
                                            Radio52838_PlaylistManager.getPackagePrefix()
                                                    + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(
                                    "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra(
                                    "com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // When no playlist came back and nothing was cancelled, the STATUS extra
                        // tells why: NOT_FOUND, STALE or ERROR_LOADING, as left by loadPlaylist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(Radio52838_PlaylistManager
                                .getPackagePrefix()
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(
                                "com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra(
                                "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A cancel discards even a playlist that did load, and currentPlaylist is left
                    // as it was.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist left by an earlier LOAD or by setCurrentPlaylist.
                Playlist defaultPlaylist = currentPlaylist;
                if (defaultPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;

                // Each resource id defaults to 0 when absent; all four must name string-array
                // resources for the getStringArray calls below.
                filesResId = intent
                        .getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent
                        .getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent
                        .getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                trackTypesResId = intent
                        .getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                String filename =
                        intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
                // Only an empty filename blocks saving here; a missing one gives null,
                // !"".equals(null) is true, and savePlaylist then rejects null with ERROR_SAVING.
                boolean savePlaylistAfter = !"".equals(filename)
                        && intent
                        .getBooleanExtra(
                                "com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                // The flag is checked once, before expanding; a CANCEL that arrives during
                // expansion is seen through expander.isCancelled() below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, defaultPlaylist.id);
                    return;
                } else if (defaultPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is built with the current playlist's id and name, and the
                        // next lines copy over its description, author and imageUrl.
                        expander =
                                new Playlist.PlaylistExpander(defaultPlaylist.id,
                                        defaultPlaylist.name);
                        if (expander != null) {
                            String[] files =
                                    res.getStringArray(filesResId);
                            String[] titles =
                                    res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    res.getStringArray(trackTypesResId);

                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = defaultPlaylist.description;
                            playlistExpander.author = defaultPlaylist.author;
                            playlistExpander.imageUrl = defaultPlaylist.imageUrl;
                            // The four arrays are passed in the order files, titles, descriptions,
                            // track types, and build() on the result yields the new playlist.
                            expandedPlaylist = playlistExpander.expand(files, titles,
                                            descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                if ((expander != null)
                        && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, defaultPlaylist.id);
                } else if (expandedPlaylist != null) {
                    // AudioService is notified before currentPlaylist changes and before the
                    // PLAYLIST_EXPANDED broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast
                                .setAction(
                                        Radio52838_PlaylistManager.getPackagePrefix()
                                                + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(
                                "com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving afterwards moves the status on from EXPANDED to SAVED or
                    // ERROR_SAVING, and the save sends its own broadcast.
                    if (savePlaylistAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when Resources is null or the expander produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, defaultPlaylist.id);
                }
            } else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again itself; with no current playlist it ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                        .getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME"));
            } else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as each intent arrives, so a CANCEL takes effect while
            // the worker is still busy instead of waiting its turn in the queue.
            if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed to super, which queues it for onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
