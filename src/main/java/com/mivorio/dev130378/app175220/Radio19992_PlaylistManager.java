/*
 * Runs playlist load, expand and save jobs as an IntentService, which handles one intent at a time
 * on a worker thread, and reports each outcome through in-process local broadcasts. Status is kept
 * in a volatile field and also in private SharedPreferences, so other components can query it
 * through the static isLoading, isExpanding, isSaving and getStatus. The static currentPlaylist
 * passes a playlist between steps: a load sets it, an expand reads and replaces it, and a save
 * writes it out, so expand and save need an earlier load or setCurrentPlaylist.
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

public class Radio19992_PlaylistManager extends IntentService {
  
  private static final String ACTION_PREF_PREFIX = "com.mivorio.dev130378.app175220.Radio19992.PlaylistManager.";
  private static final String EXTRA_PREFIX       = "com.mivorio.dev130378.app175220.PlaylistManager.";
  
  static final String ACTION_LOAD    = ACTION_PREF_PREFIX + "action.LOAD";
  static final String ACTION_EXPAND  = ACTION_PREF_PREFIX + "action.EXPAND";
  static final String ACTION_SAVE    = ACTION_PREF_PREFIX + "action.SAVE";
  static final String ACTION_CANCEL  = ACTION_PREF_PREFIX + "action.CANCEL";
  
  static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREF_PREFIX + "broadcast.PLAYLIST_LOADED"    ;
  static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREF_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREF_PREFIX + "broadcast.PLAYLIST_EXPANDED"  ;
  static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREF_PREFIX + "broadcast.PLAYLIST_SAVED"     ;
  static final String BROADCAST_ERROR               = ACTION_PREF_PREFIX + "broadcast.ERROR"              ;
  
  static final String EXTRA_STATUS               = EXTRA_PREFIX + "extra.STATUS"               ;
  static final String EXTRA_FILENAME             = EXTRA_PREFIX + "extra.FILENAME"             ;
  static final String EXTRA_PLAYLIST_ID          = EXTRA_PREFIX + "extra.PLAYLIST_ID"          ;
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_MAX_AGE              = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"    ;
  static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "extra.FILES_RES_ID"         ;
  static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "extra.TITLES_RES_ID"        ;
  static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"  ;
  static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"   ;

  /**
   * The preferences file name is the action prefix with its trailing dot removed.
   */
  private static final String PREF_NAME   = ACTION_PREF_PREFIX.substring(0, ACTION_PREF_PREFIX.length() - 1);
  private static final String PREF_STATUS = "STATUS";
  
  /**
   * Last value passed to setStatus. It is volatile because onDestroy reads it on the main thread
   * while onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * The loader and expander of the job in progress are kept in fields so onStartCommand and
   * onDestroy can cancel them from the main thread. savePlaylist also replaces playlistLoader.
   */
  private volatile Playlist.PlaylistLoader   playlistLoader   = null;
  private volatile Playlist.PlaylistExpander playlistExpander = null;
  /**
   * Static so the playlist outlives each service instance, which IntentService stops once its
   * queue is empty.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set by a cancel intent in onStartCommand and checked by the load and expand branches.
   */
  private volatile boolean cancelled = false;
  private LocalBroadcastManager broadcastManager;

  public Radio19992_PlaylistManager() {
    super("Radio19992_PlaylistManager");
  }

  // a max age of 0 means the saved playlist is never treated as stale
  static Intent createLoadIntent(Context context, String filename) {
    // The explicit component makes this intent start this service. Without the max-age extra,
    // onHandleIntent would fall back to a 24-hour limit.
    final Intent intent = new Intent(ACTION_LOAD, null, context, Radio19992_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE, 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, since every branch of onHandleIntent and savePlaylist
    // broadcasts through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While saving, the loader is running the save, so it is left to finish. Otherwise a pending
    // or running loader is marked cancelled. The expander is cancelled in either case.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null) {
        if (playlistLoader.isPending() || playlistLoader.isRunning()) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is set before the filename is checked, so an empty filename briefly reports
        // LOADING before ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent the limit is 1000*60*60*24 = 86,400,000 ms. createLoadIntent
        // passes 0 instead.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, /* 24 hours */ 1000 * 60 * 60 * 24);
        if (filename != null && "".equals(filename) == false) {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked first because a cancelled loader leaves playlist null, which
          // would otherwise be reported as not loaded.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            final String playlistId = playlist.id;
            if (playlist != null) {
              final Intent loaded = new Intent();
              loaded.setAction     (BROADCAST_PLAYLIST_LOADED);
              loaded.addCategory   (Intent.CATEGORY_DEFAULT);
              // The loaded playlist becomes the base for a later ACTION_EXPAND or ACTION_SAVE.
              currentPlaylist = playlist;
              loaded.putExtra(EXTRA_FILENAME   , filename);
              loaded.putExtra(EXTRA_PLAYLIST_ID, playlistId);
              broadcastManager.sendBroadcast(loaded);
            }
          } else {
            // A null playlist without cancellation carries the status loadPlaylist left, such as
            // STALE or NOT_FOUND, so receivers can tell a stale file from a missing one.
            final Intent notLoaded = new Intent();
            notLoaded.setAction     (BROADCAST_PLAYLIST_NOT_LOADED);
            notLoaded.addCategory   (Intent.CATEGORY_DEFAULT);
            notLoaded.putExtra(EXTRA_STATUS  , status.name());
            notLoaded.putExtra(EXTRA_FILENAME, filename      );
            broadcastManager.sendBroadcast(notLoaded);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local so the whole branch works on one instance even if
        // setCurrentPlaylist runs meanwhile.
        final Playlist currentlyLoadedPlaylist = currentPlaylist; 
        if (currentlyLoadedPlaylist != null) {
          Playlist expandedPlaylist = null;
          final String playlistId       = currentlyLoadedPlaylist.id;
          final int    filesResId       = intent.getIntExtra (EXTRA_FILES_RES_ID       , 0);
          final int    titlesResId      = intent.getIntExtra (EXTRA_TITLES_RES_ID      , 0);
          final int    descriptionsResId= intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int    trackTypesResId  = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID , 0);
          final String filename         = intent.getStringExtra(EXTRA_FILENAME         );
          boolean      save             = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // An empty filename turns saving off. A null one leaves the flag as sent, and
          // savePlaylist then rejects it with ERROR_SAVING.
          if ("".equals(filename)) {
            save = false;
          }
          if (cancelled == true) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentlyLoadedPlaylist.id);
            return;
          } else if (currentlyLoadedPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              playlistExpander = new Playlist.PlaylistExpander(currentlyLoadedPlaylist.id, currentlyLoadedPlaylist.name);
              if (playlistExpander != null) {
                final String[] files        = resources.getStringArray(filesResId       );
                final String[] titles       = resources.getStringArray(titlesResId      );
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes   = resources.getStringArray(trackTypesResId );
                // Shuffle and repeat modes are copied so the expanded playlist keeps the loaded
                // one's play settings.
                playlistExpander.shuffleMode     = currentlyLoadedPlaylist.shuffleMode;
                playlistExpander.repeatMode      = currentlyLoadedPlaylist.repeatMode;
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expander takes priority over a built playlist. If resources were null,
          // expandedPlaylist stays null and the else branch reports ERROR_EXPANDING.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // This receives the expanded playlist.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              final Intent expanded = new Intent();
              expanded.setAction     (BROADCAST_PLAYLIST_EXPANDED);
              expanded.addCategory   (Intent.CATEGORY_DEFAULT);
              // AudioService is told before the broadcast, and currentPlaylist is replaced so a
              // later save or expand starts from the expanded list.
              currentPlaylist = expandedPlaylist;
              expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(expanded);
            }
            // Saving runs after the EXPANDED broadcast and moves the status on to SAVING, then
            // SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No playlist has been loaded or set, so there is nothing to expand, and neither a
          // filename nor an id is known to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds. A null playlist or an empty filename ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
        
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  public static String getActionPrefix() {
    return ACTION_PREF_PREFIX;
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as soon as the intent arrives, while IntentService
    // queues work behind the job in onHandleIntent, so cancelling here reaches a job that is still
    // running. The cancel intent is still passed to super and later reaches onHandleIntent, where
    // it does nothing.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // stopSelf asks the system to end the service, which brings on onDestroy and its own
      // cancellation of loader and expander.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void savePlaylist(final Playlist savedPlaylist, final String filename) {
    
    // Needs a playlist and a non-empty filename. Otherwise it falls straight through to
    // ERROR_SAVING.
    if (savedPlaylist != null && filename != null && "".equals(filename) == false) {
      setStatus(PlaylistStatus.SAVING);
      
      // A loader wrapped around the playlist does the writing. Storing it in the field lets
      // onStartCommand mark it cancelled mid-save.
      playlistLoader = new Playlist.PlaylistLoader(savedPlaylist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        
        final Intent saved = new Intent();
        saved.setAction     (BROADCAST_PLAYLIST_SAVED);
        saved.addCategory   (Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME   , filename);
        broadcastManager.sendBroadcast(saved);
        
        // Returning here skips the error path below, which bad arguments and IOException share.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  static boolean isLoading(ContextWrapper ctx) {
    final PlaylistStatus status = getStatus(ctx);
    // EXPANDING counts as loading here and as saving in isSaving, so during an expand both checks
    // are true.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper ctx) {
    final PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  private void setStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    // commit writes synchronously, so getStatus in another component sees the new value once this
    // returns. The volatile field keeps the in-process copy for onDestroy and broadcasts.
    SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (sp != null) {
      final SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString(PREF_STATUS, newStatus.name());
        ed.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId) {
    final Intent error = new Intent();
    error.setAction     (BROADCAST_ERROR);
    error.addCategory   (Intent.CATEGORY_DEFAULT);
    // EXTRA_STATUS carries the status set just before the call, so receivers can tell which step
    // failed or was cancelled. Filename and id are added only when known.
    error.putExtra(EXTRA_STATUS   , status.name());
    if (filename != null) {
      error.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(error);
  }

  static PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    // Returns UNKNOWN when no status has been stored yet. A stored name that is not a
    // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    if (sp != null && sp.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
    currentPlaylist = newCurrentPlaylist;
  }

  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // The time is taken before load, so the load's own duration is not counted toward the
        // playlist's age.
        final long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (playlistLoader.isCancelled() == false && playlistLoader.hasFailed() == false) {
          final long ageOfPlaylist = now - playlistLoader.timestamp;
          // A maxAge of 0 or less disables the check. With maxAge 86,400,000 and a timestamp
          // 90,000,000 ms old, the age exceeds the limit, so the status is STALE and no playlist
          // is returned. A timestamp in the future gives a negative age, which is also STALE.
          if (maxAge > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only of playlists that pass the age check.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

}
