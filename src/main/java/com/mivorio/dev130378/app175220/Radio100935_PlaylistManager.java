/*
 * Background IntentService that loads, expands and saves playlists, one queued intent at a time,
 * and persists each step as a PlaylistStatus in SharedPreferences. Because the status is
 * persisted, other components can poll it through the static readers without binding to the
 * service. Results go out as local broadcasts, and the loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE read later. CANCEL is acted on in onStartCommand on the main
 * thread, so it can interrupt work already running in onHandleIntent. The cancel flag and the
 * worker references are volatile so the worker thread sees those writes.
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

public class Radio100935_PlaylistManager extends IntentService
{

    /**
     * The name passed to super names the worker thread. The status set here lives only in memory;
     * the persisted status changes only when setStatus is called.
     */
    public Radio100935_PlaylistManager()
    {
        super("Radio100935_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent. A max age of 0 turns off the staleness check in
     * loadPlaylist, because that check only applies to positive ages.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.action.LOAD", null, context, Radio100935_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeds and passes the age check. It returns null
     * when the playlist is stale, the load failed or was cancelled, the file is missing, or it
     * cannot be read; each of these cases except cancellation records its own status. The loader
     * is stored in a field so that onStartCommand and onDestroy can cancel it while the load is
     * running.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // The time is taken before the load starts, so the age is measured from the start
                // of the load, not its end.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    long age = currentTimeMillis - loader.timestamp;
                    // Example with maxAgeMillis = 86400000 (one day): a playlist saved 90000000 ms ago, or
                    // timestamped after the current time, gives STALE and null.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // AudioService receives the playlist here, before onHandleIntent checks the
                    // cancel flags. A load that finishes can therefore be passed on even if the
                    // request is later reported as cancelled.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A failed load sets ERROR_LOADING; a cancelled load returns null and leaves the
                // status for the caller to set.
                if (!loader.isCancelled() && loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one; otherwise a missing file would be reported as
                // ERROR_LOADING instead of NOT_FOUND.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Both catch blocks end up here to record their error status, and the method then
            // returns null.
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status last written by setStatus and returns UNKNOWN when no status has been
     * stored. Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
     * a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager", 0);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The action and broadcast names used by this service begin with this prefix; the extra keys
     * do not.
     */
    public static String getKeyPrefix()
    {
        return "com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that EXPAND and SAVE work on, so a playlist can be supplied
     * without a LOAD intent.
     */
    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it records SAVED and sends
     * PLAYLIST_SAVED with the filename. Invalid input or an IOException falls through to
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached only on failure, because the success path returns early. The filename sent with
        // the error may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the in-memory field and SharedPreferences. commit writes synchronously on the
     * calling thread, so the static readers see the new status once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager", 0);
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

    /**
     * The ERROR broadcast carries the current status, which every caller sets just before calling,
     * so receivers can tell which step failed. The filename and playlist id extras are added only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this reads the persisted status, so it reflects the most recent
     * setStatus call by any instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, so during an expansion isLoading and isSaving both return
     * true.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcaster must exist before onHandleIntent runs, because every result path sends
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader field holds the loader doing the save, so the
        // loader is not cancelled in that case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and dispatches on the intent's action. Every branch ends by
     * returning, so each intent takes exactly one path.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the extras are read, so isLoading returns true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
                // An intent without the extra gets a default max age of one day; createLoadIntent
                // always sends 0 instead.
                long maxAge = intent.getLongExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading and is reported as ERROR_LOADING, with
                // no filename in the broadcast.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Three cancel signals are checked in turn: the flag set by CANCEL, the
                    // loader's own state, and the expander's state. Each one reports
                    // CANCELLED_LOADING and takes priority over whatever loadPlaylist returned.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (loader != null && loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent, so receivers
                            // that call getPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        return;
                    } else
                    {
                        // PLAYLIST_NOT_LOADED carries the status left by loadPlaylist, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            if ("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND builds a new playlist from the static one plus four string-array
                // resources whose ids arrive as int extras, with a default of 0.
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once here, so the rest of the branch works on one
                // snapshot even if setPlaylist is called meanwhile.
                Playlist source = currentPlaylist;
                if (source == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so that the error broadcasts below can name the source playlist.
                String playlistId = source.id;
                boolean saveAfterExpanding = false;
                int filesResId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
                // A null filename passes this test when the flag is set; savePlaylist then rejects
                // it with ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                {
                    saveAfterExpanding = true;
                }
                Playlist playlist;
                // A cancel that arrived before expansion starts stops the work before any
                // resources are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else
                if (source != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander is stored in the volatile field so that CANCEL or onDestroy
                        // can cancel it while tracks are being added.
                        expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            expander.name = source.name;
                            expander.artist = source.artist;
                            expander.album = source.album;
                            expander.imageUrl = source.imageUrl;
                            // The four arrays are passed in the order files, titles, descriptions,
                            // track types. The expander takes the source's name, artist, album and
                            // image before build.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            playlist = null;
                        }
                    } else
                    {
                        playlist = null;
                    }
                } else
                {
                    playlist = null;
                }
                // A cancellation during the build wins even if build returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist built above.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, as in LOAD, so
                        // receivers read the expanded playlist.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding)
                    {
                        // When saving follows, the final status becomes SAVED or ERROR_SAVING
                        // instead of staying EXPANDED.
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if ("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE writes the static playlist to the filename extra. With no playlist loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread when an intent is delivered and before it is queued, so CANCEL
        // takes effect while another intent is being handled. The flag, the loader state and the
        // expander are all cancelled, and stopSelf is called.
        if (intent != null && "com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // CANCEL intents are still passed to super, so they are queued and later reach
        // onHandleIntent, where they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it is shared by every instance and outlives a destroyed service for as long as
     * the process runs.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
     * that write visible there.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

}
