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

/**
 * Background service that loads, expands and saves playlists one intent at a time on a worker
 * thread, recording progress in shared preferences and reporting results through local broadcasts.
 */
public class Radio52841_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app175220.Radio52841.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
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
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Radio52841_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = Radio52841_PlaylistManager.BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = Radio52841_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio52841_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = Radio52841_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Kept in memory and mirrored to shared preferences by setStatus, so other components can read
     * the latest state through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the last loaded or expanded playlist outlives each service instance;
     * ACTION_EXPAND and ACTION_SAVE work on whatever is stored here.
     */
    private static Playlist currentPlaylist;

    public Radio52841_PlaylistManager()
    {
        super("Radio52841_PlaylistManager");
    }

    static Intent createLoadIntent(Context paramContext, String paramString)
    {
        Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Radio52841_PlaylistManager.class);
        localIntent.putExtra(EXTRA_FILENAME, paramString);
        // Intents built here always carry a max age of zero, which turns off the staleness check
        // and overrides the one-day default read in onHandleIntent.
        localIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * Returns null when the playlist is cancelled, failed, stale, missing or unreadable; every
     * null case except a cancel reported by the loader also records a status.
     */
    private Playlist loadPlaylist(String paramString, long paramLong)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader localPlaylistLoader = this.loader;
        if (localPlaylistLoader != null)
        {
            PlaylistStatus localPlaylistStatus;
            try
            {
                // The time is taken before opening the file, so the age measures from the start of
                // the load.
                long l = System.currentTimeMillis();
                this.loader.load(this, paramString);
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
                {
                    // A negative age means the saved timestamp is in the future, and that also
                    // counts as stale. For example, with a max age of 86400000 ms, a file saved
                    // 90000000 ms ago is stale.
                    long age = l - this.loader.timestamp;
                    // A max age of zero or less disables the staleness check
                    if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled loader returns null without changing the status, so the status
                // stays LOADING; a failed one records ERROR_LOADING.
                if (this.loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch (FileNotFoundException localFileNotFoundException)
            {
                localPlaylistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
                localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(localPlaylistStatus);
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored. valueOf throws if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
    {
        String str = "UNKNOWN";
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager", 0);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
            str = localSharedPreferences.getString("STATUS", "UNKNOWN");
        return PlaylistStatus.valueOf(str);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist paramPlaylist)
    {
        currentPlaylist = paramPlaylist;
    }

    /**
     * A null playlist or a null or empty file name skips the write and goes straight to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist paramPlaylist, String paramString)
    {
        if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
        {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(paramPlaylist);
            if (this.loader == null)
                return;
            try
            {
                this.loader.save(this, paramString);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra(EXTRA_FILENAME, paramString);
                this.broadcaster.sendBroadcast(localIntent);
                return;
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
            }
        }
        // Reached both on invalid input and when the write throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(paramString, null);
    }

    /**
     * commit writes synchronously, so a readStatus call that follows sees the new value. This runs
     * on the worker thread.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus)
    {
        this.status = paramPlaylistStatus;
        SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager", 0);
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString("STATUS", paramPlaylistStatus.name());
                localEditor.commit();
            }
        }
    }

    private void broadcastError(String paramString1, String paramString2)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory("android.intent.category.DEFAULT");
        // Sends the status at the moment of the error, so callers must set the status before
        // calling this.
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (paramString1 != null)
            localIntent.putExtra(EXTRA_FILENAME, paramString1);
        if (paramString2 != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
        this.broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper)
    {
        return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus status = readStatus(paramContextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is never cancelled here, so a playlist write is not cut off when the
        // service is destroyed.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent)
    {
        if (paramIntent != null)
        {
            String str1 = paramIntent.getAction();
            if (ACTION_LOAD.equals(str1))
            {
                setStatus(PlaylistStatus.LOADING);
                String str2 = paramIntent.getStringExtra(EXTRA_FILENAME);
                // When no max age is given, the default is one day, which is 86400000 ms.
                long l = paramIntent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISEC, 86400000L);
                if ((str2 != null) && (!"".equals(str2)))
                {
                    Playlist localPlaylist = loadPlaylist(str2, l);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even when a playlist was read.
                    if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
                    {
                        if (localPlaylist != null)
                        {
                            if (localPlaylist != null)
                            {
                                Intent localIntent3 = new Intent();
                                localIntent3.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent3.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = localPlaylist;
                                localIntent3.putExtra(EXTRA_FILENAME, str2);
                                localIntent3.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                                this.broadcaster.sendBroadcast(localIntent3);
                            }
                            return;
                        }
                        Intent localIntent2 = new Intent();
                        localIntent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent2.addCategory("android.intent.category.DEFAULT");
                        // The status names the reason for the failure, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        localIntent2.putExtra(EXTRA_STATUS, this.status.name());
                        localIntent2.putExtra(EXTRA_FILENAME, str2);
                        this.broadcaster.sendBroadcast(localIntent2);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(str2, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(str2, null);
                return;
            }
            if (ACTION_EXPAND.equals(str1))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist localPlaylist = currentPlaylist;
                if (localPlaylist != null)
                {
                    String str3 = localPlaylist.id;
                    boolean bool3 = false;
                    // A missing resource ID defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for that.
                    int i = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int j = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int k = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int m = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String str4 = paramIntent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, so savePlaylist must reject it later.
                    if ((!"".equals(str4)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
                        bool3 = true;
                    Playlist localPlaylist2;
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist.id);
                        return;
                    }
                    else if (localPlaylist != null)
                    {
                        Resources localResources = getResources();
                        if (localResources != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
                            if (this.expander != null)
                            {
                                String[] files = localResources.getStringArray(i);
                                String[] titles = localResources.getStringArray(j);
                                String[] descriptions = localResources.getStringArray(k);
                                String[] trackTypes = localResources.getStringArray(m);
                                Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                                localPlaylistExpander.artist = localPlaylist.artist;
                                localPlaylistExpander.album = localPlaylist.album;
                                localPlaylistExpander.imageUrl = localPlaylist.imageUrl;
                                localPlaylistExpander.description = localPlaylist.description;
                                localPlaylist2 = localPlaylistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                localPlaylist2 = null;
                            }
                        }
                        else
                        {
                            localPlaylist2 = null;
                        }
                    }
                    else
                    {
                        localPlaylist2 = null;
                    }
                    // Checked after building, because the expander can be cancelled from
                    // onStartCommand while it runs.
                    if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, str3);
                        return;
                    }
                    if (localPlaylist2 != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(localPlaylist2);
                        if (localPlaylist2 != null)
                        {
                            Intent localIntent1 = new Intent();
                            localIntent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent1.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = localPlaylist2;
                            localIntent1.putExtra(EXTRA_PLAYLIST_ID, localPlaylist2.id);
                            this.broadcaster.sendBroadcast(localIntent1);
                        }
                        if (bool3)
                        {
                            // The expanded playlist is saved only after the EXPANDED broadcast has
                            // gone out.
                            savePlaylist(localPlaylist2, str4);
                            return;
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, str3);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(str1))
            {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // The call has no effect. Cancelling is done in onStartCommand, because by the time
            // this queued intent runs, earlier work has already finished.
            ACTION_CANCEL.equals(str1);
        }
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
    {
        // This runs on the main thread before the intent is queued, so it can interrupt the load
        // or expansion running on the worker thread.
        if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
