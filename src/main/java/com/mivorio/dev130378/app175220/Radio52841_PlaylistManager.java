/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus in a volatile field and in shared preferences, so the static isLoading, isSaving
 * and isExpanding helpers can read progress from any context. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which expand and save then read, so expand and save need a
 * prior load or a setCurrentPlaylist call. Cancel intents are handled in onStartCommand on the
 * main thread, which flags the service and the active loader or expander so the worker can notice
 * them mid-request.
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

public class Radio52841_PlaylistManager extends IntentService
{
    /**
     * Action names share this prefix, which getActionPrefix exposes to other code.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app175220.Radio52841.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys use a separate prefix that lacks the "Radio52841." segment, so they never equal
     * an action string.
     */
    private static final String INTENT_PREFIX = "com.mivorio.dev130378.app175220.PlaylistManager.";
    private static final String EXTRA_FILENAME = INTENT_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_IN_MILLISEC = INTENT_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = INTENT_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = INTENT_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = INTENT_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = INTENT_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Broadcast actions are built on the action prefix and are sent only through the
     * LocalBroadcastManager, so they stay inside this app's process.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Radio52841_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = Radio52841_PlaylistManager.BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = Radio52841_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio52841_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = Radio52841_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Written only by setStatus, which also persists it; volatile because the worker thread writes
     * it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander are replaced per request on the worker thread and cancelled from
     * onStartCommand or onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset here, so once set it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives any one service instance and is shared with AudioService-driven
     * callers through the static accessors.
     */
    private static Playlist currentPlaylist;

    public Radio52841_PlaylistManager()
    {
        super("Radio52841_PlaylistManager");
    }

    /**
     * Builds an intent that onHandleIntent routes to the load branch for the given file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio52841_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // This literal is the same key as EXTRA_MAX_AGE_IN_MILLISEC, and zero turns the staleness
        // check off, so loads started this way accept a playlist of any age instead of the one-day
        // default.
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is cancelled, failed, stale, missing or unreadable; every
     * null case except a cancel reported by the loader also records a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel arriving on the main thread can mark this
        // loader CANCELLED while load is still running.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            PlaylistStatus failure;
            try
            {
                // The clock is read before load, so the time load takes does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
                {
                    // Example: with the one-day default of 86,400,000 ms and a timestamp 25 hours
                    // before now, age is 90,000,000 and exceeds the limit, so the result is STALE;
                    // a timestamp after now gives a negative age and is also STALE.
                    long age = now - this.loader.timestamp;
                    // A max age of zero or less disables the staleness check
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // AudioService hears of the fresh playlist here, before onHandleIntent stores
                    // it in currentPlaylist and broadcasts it.
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled loader returns null without changing the status, so the status
                // stays LOADING; a failed one records ERROR_LOADING.
                if (this.loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // Here playlist is still null.
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND; any other IOException is printed and
                // reported as ERROR_LOADING.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus stored in the same private preferences file, falling back to
     * UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored text
     * is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        String name = "UNKNOWN";
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager", 0);
        if ((preferences != null) && (preferences.contains("STATUS")))
            name = preferences.getString("STATUS", "UNKNOWN");
        return PlaylistStatus.valueOf(name);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later expand or save intent will work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; an IOException from save falls through to the same path after printing its trace.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            // SAVING is recorded before save starts, so onDestroy leaves this loader alone instead
            // of marking it cancelled.
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist to write, replacing any loader left from an
            // earlier load.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try
            {
                this.loader.save(this, filename);
                // SAVED is only recorded once save returns without throwing, and the broadcast
                // carries the filename that was written.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field first, then persists the name; commit writes synchronously, so
     * readStatus elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager", 0);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this status name, so setStatus must run before
        // broadcastError is called.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        // The filename and playlist id are added only when given, so receivers must allow either
        // to be absent.
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so while an expand runs both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this service goes through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is not cancelled while the status is SAVING, so a save in progress is not
        // marked cancelled when the service is torn down.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService delivers queued intents one at a time, so the branches below never run
        // concurrently within one instance.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before any check, so isLoading reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When no max age is given, the default is one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISEC, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and falls through to ERROR_LOADING with
                // an error broadcast.
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three sources cancels the result: the service flag, the loader's own
                    // state, or a cancelled expander; each leads to CANCELLED_LOADING and an error
                    // broadcast instead of a loaded or not-loaded one.
                    if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a load that returned a playlist
                                // and was not cancelled.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcaster.sendBroadcast(broadcast);
                            }
                            return;
                        }
                        // A null result that was not cancelled is reported with the status
                        // loadPlaylist recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(broadcast);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action))
            {
                // Expansion works on currentPlaylist; when it is null the branch ends with
                // ERROR_EXPANDING and an error broadcast carrying no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The filename is read even when no save is requested; a null filename still
                    // passes this check, and savePlaylist then reports ERROR_SAVING.
                    if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
                        saveAfterExpanding = true;
                    Playlist expandedPlaylist;
                    // The cancel flag is checked before any resource work, so a request cancelled
                    // while queued does no expansion.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before building so a cancel on the main thread
                            // can reach it; it takes the id and name, then the artist, album,
                            // image and description of the current playlist.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null)
                            {
                                // The four arrays are read from the resource ids passed in the
                                // intent and handed to addTracks together.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.artist = playlist.artist;
                                this.expander.album = playlist.album;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.description = playlist.description;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                expandedPlaylist = null;
                            }
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }
                    // Cancellation is checked after build, so an expansion cancelled mid-build is
                    // discarded even if a playlist came back.
                    if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        // The order is: status EXPANDED, AudioService notified, currentPlaylist
                        // replaced and broadcast, then the optional save of the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding)
                        {
                            // savePlaylist overwrites EXPANDED with SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // Cancel intents reach the worker after onStartCommand has already acted on them, so
            // nothing more happens here.
            ACTION_CANCEL.equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // request is still running on the worker; stopSelf then leads to onDestroy.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
