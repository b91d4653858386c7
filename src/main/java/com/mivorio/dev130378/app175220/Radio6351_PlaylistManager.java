package com.mivorio.dev130378.app175220;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the playlist one intent at a time on a worker
 * thread. Every status change is also persisted to shared preferences so other components can read
 * it through getStatus without binding.
 */
public class Radio6351_PlaylistManager extends IntentService {

  //region Public Members

  public static final String ACTION_LOAD = "com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.action.LOAD";
  public static final String ACTION_CANCEL = "com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.action.CANCEL";
  public static final String ACTION_EXPAND = "com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.action.SAVE";
  public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. Used only when a load intent carries no max-age
   * extra.
   */
  public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
  public static final String EXTRA_PREFIX = "com.mivorio.dev130378.app175220.PlaylistManager.";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  public static final String PREFS_FILE_NAME = "com.mivorio.dev130378.app175220.Radio6351.PlaylistManager";
  public static final String PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";

  static public String getActionPrefix() {
    return "com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.";
  }

  // The current Playlist
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  //endregion Public Members

  //region Public Interface

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio6351_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a load started from here
    // never reports STALE.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns UNKNOWN when no status has been written yet. A stored name that is not a
   * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_PLAYLIST_MANAGER_STATUS)) {
      String statusName = prefs.getString(PREFS_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving, because an expand may finish
   * by saving.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING)
      || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING)
      || (status == PlaylistStatus.EXPANDING);
  }

  //endregion Public Interface

  //region Private Members

  // The current Playlist
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * replaces these on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  //endregion Private Members

  public Radio6351_PlaylistManager() {
    super("Radio6351_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    Context context = this;

    // Get a Broadcast Manager
    broadcastManager = LocalBroadcastManager.getInstance(context);
  }

  /**
   * Cancel is acted on here rather than in onHandleIntent because intents are queued. A cancel
   * queued behind a long load would only be seen after that load had finished.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // If we are asked to cancel
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

      // Indicate that we are to be cancelled
      // so any later running code will not start.
      cancelled = true;

      // If the PlaylistLoader exists
      if (playlistLoader != null) {

        // Indicate that we wish to cancel it if it's running
        // and it will cancel at the next opportunity.
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      // If the Playlist expander exists
      if (playlistExpander != null) {

        // Indicate that we wish to cancel it if it's running
        // and it will cancel at the next opportunity.
        playlistExpander.cancel();
      }

      // Let the service shut down
      // once any current task has completed.
      stopSelf();
    }

    // The cancel intent is still passed on and queued, so onHandleIntent receives it too and does
    // nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A loader that is saving is deliberately left running so a write in progress is not abandoned.
   * The expander is cancelled whatever the status.
   */
  @Override
  public void onDestroy() {

    // If we are not currently saving a playlist
    if (status != PlaylistStatus.SAVING) {

      // If the Playlist Loader exists
      // and it is currently running or pending
      if ((playlistLoader != null)
        && (playlistLoader.isRunning()
        || playlistLoader.isPending())) {

        // Indicate that we wish to cancel it
        // if it's running and it will cancel
        // at the next opportunity.
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    // If the Playlist expander exists
    // and it is currently running or pending
    if ((playlistExpander != null)
      && (playlistExpander.isRunning()
      || playlistExpander.isPending())) {

      // Indicate that we wish to cancel it if it's running
      // and it will cancel at the next opportunity.
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  //region IntentService Members

  @Override
  /**
   * Handle the requested Intent in a background thread.
   */
  protected void onHandleIntent(Intent intent) {
    // A null intent is possible when the system redelivers; it is ignored.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {

        // Indicate that we are loading
        setStatus(PlaylistStatus.LOADING);

        String filePath
          = intent.getStringExtra(EXTRA_FILENAME);

        long maxPlaylistAgeInMilliSecs
          = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        // If no file was specified
        if ((filePath == null) || ("".equals(filePath))) {

          // Indicate that we had an error
          setStatus(PlaylistStatus.ERROR_LOADING);
          // filePath may be null here; broadcastError then leaves out the filename extra.
          broadcastError(filePath, null);
          return;
        }

        // Load the Playlist.
        Playlist playlist = loadPlaylist(filePath, maxPlaylistAgeInMilliSecs);
        // Checked after loading because cancellation only sets flags; the load call returns
        // normally and its result must be discarded.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()
          || playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filePath, null);
          return;
        }

        // If we have a Playlist
        if (playlist != null) {
          broadcastPlaylistLoaded(filePath, playlist);
        } else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status sent is whatever loadPlaylist last set, for example STALE or NOT_FOUND, so
          // receivers can tell why nothing loaded.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {

        // Indicate that we are expanding
        setStatus(PlaylistStatus.EXPANDING);

        // If we have a current Playlist
        String fileName = null;
        String playlistId = null;
        boolean saveAfterExpand = false;
        // The expander works on the shared static playlist, so an expand before any successful
        // load ends in ERROR_EXPANDING.
        Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist != null) {

          // Get the Playlist ID
          playlistId = currentPlaylist.id;

          // Get the Playlist Expansion parameters
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          // Determine if we should save the Playlist after expanding
          fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, and savePlaylist then reports ERROR_SAVING instead
          // of writing.
          if (!"".equals(fileName)) {
            saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
              false);
          }

          // Expand the playlist
          Playlist newPlaylist = null;
          // If we should stop now
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else {

            // If we have a Playlist
            if (currentPlaylist != null) {

              // Get Android resources
              android.content.res.Resources resources = getResources();

              // If we have resources
              if (resources != null) {

                // Create a Playlist expander
                playlistExpander
                  = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                // If we have a Playlist expander
                if (playlistExpander != null) {

                  // Load the Playlist definition
                  String[] filesAry = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);

                  // Set Playlist expansion parameters
                  playlistExpander.mode = currentPlaylist.mode;
                  playlistExpander.folder = currentPlaylist.folder;
                  playlistExpander.path = currentPlaylist.path;
                  playlistExpander.flags = currentPlaylist.flags;

                  // Expand the Playlist
                  Playlist.PlaylistBuilder playlistBuilder = playlistExpander.expand(filesAry
                    , titles, descriptions, trackTypes);
                  newPlaylist = playlistBuilder.build();
                }
              }
            }
          }
          // A cancel arriving during expand makes the partial result unusable, so it is dropped
          // before the current playlist is replaced.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          // If the Playlist could not be expanded
          if (newPlaylist == null) {

            // Indicate that we had an error
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            // Broadcast the error
            broadcastError(null, playlistId);
          } else {

            // Otherwise, indicate that it was expanded
            setStatus(PlaylistStatus.EXPANDED);

            // Notify the Audio Service
            AudioService.onPlaylistExpanded(newPlaylist);

            if (newPlaylist != null) {
              // Notify others
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Set as the current Playlist
              setCurrentPlaylist(newPlaylist);

              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // If we should save now
            if (saveAfterExpand) {

              // Save the Playlist
              savePlaylist(newPlaylist, fileName);
            }
          }
        } else {

          // Indicate that we had an error
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          // Broadcast the error
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist currentPlaylist = getCurrentPlaylist();
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns null when the file is missing, unreadable, stale or cancelled; the reason is left in
   * status.
   */
  private Playlist loadPlaylist(String filePath, long maxPlaylistAgeInMilliSecs) {
    // Create a temporary Playlist for loading
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();

    // If we have a playlist loader
    if (playlistLoader != null) {
      Context context = this;
      try {
        // Record the current time
        long now = System.currentTimeMillis();

        // Load the Playlist but don't get the full policy details
        playlistLoader.load(context, filePath);

        // If the loading was cancelled
        // or it failed to load.
        if (playlistLoader.isCancelled()
          || playlistLoader.hasFailed()) {
          if (playlistLoader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }

        // Get the age of the Playlist
        long playlistAge = (now - playlistLoader.timestamp);

        {

          // If a max age is specified
          if (maxPlaylistAgeInMilliSecs > 0) {

            // If the Playlist is older than that allowed
            if ((playlistAge < 0) || (playlistAge > maxPlaylistAgeInMilliSecs)) {
              // Update the status
              setStatus(PlaylistStatus.STALE);

              return null;
            }
          }
        }

        // Now load the full Playlist
        playlist = playlistLoader.getPlaylist(context);

        // Indicate that it was loaded
        setStatus(PlaylistStatus.FRESH);

        // Set the current Playlist in the Audio Service
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {

        // Update the status
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();

        // Update the status
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // Null or empty inputs fail before a loader is created, so nothing is written.
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Set the playlist to be saved
    playlistLoader = new Playlist.PlaylistLoader(playlist);

    if (playlistLoader == null) {
      return;
    }
    // Save the current Playlist
    Context context = this;
    try {// Write the Playlist.
      playlistLoader.save(context, filename);

      setStatus(PlaylistStatus.SAVED);
      // Notify others
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  //endregion IntentService Members

  //region Private Utilities

  private void broadcastError(String fileName, String playlistId) {
    // Notify others
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
    if (playlist != null) {

      // Notify others
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      
      // Set as the current playlist
      setCurrentPlaylist(playlist);

      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;

    // Save the new status
    SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null) {
        prefsEdit.putString(PREFS_PLAYLIST_MANAGER_STATUS, newStatus.name());
        // commit writes synchronously so the persisted status matches before any broadcast that
        // follows.
        prefsEdit.commit();
      }
    }
  }

  //endregion Private Utilities

}
