/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, while
 * Radio71076_PlaylistManager loads, saves and expands the playlist through intents and answers
 * with local broadcasts. onCreate either asks the manager for a saved playlist or builds one
 * straight from resource arrays. onStart binds the player service and registers three local
 * receivers, and onStop unregisters them. The receivers keep the title, time, buttons and list
 * rows in step with the service. Each track row's context menu uses the group id to pick an
 * action: track info dialogs, setting a ringtone behind write-settings and storage permissions,
 * sharing, caching, or per-track playback. Fields such as playlist, audioService and cacheService
 * are shared by callbacks, dialogs and the background CacheTask, and each path checks them for
 * null before use.
 */
package com.mivorio.dev130378.app175220;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio71076 extends MivorioActivity implements View.OnClickListener, 
   AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

   /**
    * Set to true and not read by the code below.
    */
   private static boolean verbose = true;
   /**
    * One instance is shared by every activity of this class, and isParentReachable asks it whether
    * the parent screen can be reached under the key "material".
    */
   private static MivorioActivity.ActivityConfig helper = new MivorioActivity.ActivityConfig();

   @Override
   protected String getActivityTypeForAnalytics() { return "Radio"; }
   @Override
   protected String getActivityTitleForAnalytics() { return getString(R.string.Radio71076_activity_title); }

   @Override
   protected boolean getHandleCustomWindowColor() { return false; }

   @Override
   protected boolean isToolbarEnabled() { return true; }
   @Override
   protected boolean isDetailActivity() { return false; }
   @Override
   public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
   @Override
   protected boolean isParentReachable() { return helper.isReachable(this, "material"); }

   private int toolbarColor;
   /**
    * -1 means the app name resource has not been looked up yet. onCreate fills it once, and the
    * share actions use it for their fallback text.
    */
   int appNameResId = -1;

   /**
    * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
    * dialog's scroll view, onPrepareDialog restores it after a post, and showTrackInfo resets it
    * to 0 for each new lookup.
    */
   int trackInfoScrollY;
   /**
    * Together with pendingPermissionCode, this holds the context-menu action type (1, 2 or 3) and
    * the track position while the write-settings or storage permission round trip runs. -1 means
    * nothing is pending, and the code sets and clears both fields together.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionCode = -1;
   String trackInfoYear;
   /**
    * URI of the last live stream whose info lookup gave null or empty info. isNewBadHtml compares
    * against it, so the lookup for that stream is not repeated, and it is kept in the saved
    * instance state.
    */
   volatile String lastBadHtml;
   String trackInfoArtist;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched. Non-null means a fetch is in progress. It is saved as a
    * parcelable, and onCreate treats its presence as a fetch cut off by recreation.
    */
   AudioItem trackInfoItem;
   /**
    * Running info lookup. Cancelling the progress dialog or onDestroy cancels it, and
    * showTrackInfo clears it when the result arrives.
    */
   TrackInfoTask infoTask;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType streamType = PlayerType.STREAM;
   private boolean autoPlayPending;
   /**
    * Set to true when the activity hands over a non-configuration instance and reset to false in
    * each onPause.
    */
   private boolean configChanging;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private View trackInfoView;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private SeekBar progressBar;
   protected RecyclerView recyclerView;
   /**
    * True when the resource arrays describe a playlist that the manager service must expand. That
    * case chooses the load, save and expand path; otherwise onCreate builds the playlist in place.
    */
   private boolean playlistExpandable;
   /**
    * Menu item whose action view is expanded to show refresh progress. It is null when the menu
    * has no refresh entry or has not been built yet.
    */
   private MenuItem refreshItem;
   String trackInfoTitle;
   /**
    * Records a progress display that was requested before the refresh item existed, so
    * onCreateOptionsMenu can expand it once the menu appears. It is kept across recreation.
    */
   private boolean progressRunning;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set for expandable
    * playlists and restored from saved state.
    */
   private boolean refreshNeeded;
   /**
    * Last text passed to setTrackTitle, stored even when the view is missing. It is saved and
    * reapplied in onCreate so the title survives recreation.
    */
   private String statusText;
   /**
    * True while the info dialog (id 2) is meant to be shown. The dialog's OK button and its cancel
    * listener both clear it.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   /**
    * Track index taken from the launching intent's AutoPlayTrack extra, or -1. refreshList or the
    * service connection consumes it once and then sets it back to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Cancelled and cleared in onStop.
    */
   private CacheTask cacheTask;
   private CacheTask dataTask;
   private AudioService audioService;
   /**
    * Together with serviceStarting, this keeps onStart from binding twice: onStart binds only when
    * both are false, serviceStarting covers the gap until onServiceConnected, and onStop clears
    * both.
    */
   private boolean serviceBound = false;
   private boolean serviceStarting = false;
   private AudioCacheService cacheService;
   private boolean cacheBound;
   String trackInfoAlbum;
   protected LinearLayoutManager layoutManager;

   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Flags that decide which context-menu entries onCreateTrackMenu adds and which groups
    * onContextItemSelected acts on. With these starting values, only the info and share entries
    * appear.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean showShareItem = true;
   private LocalBroadcastManager broadcastManager;

   /**
    * Flips on every blink tick, so the elapsed-time view alternates between visible and invisible
    * while playback is paused.
    */
   private boolean timeBlinkVisible = false;
   /**
    * Started when the service reports Paused. It is stopped, with the time view forced back to
    * visible, on Preparing, Playing and Stopped.
    */
   private Blinker blinkHelper = new Blinker(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            int vis = timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
            currentTimeView.setVisibility(vis);
            timeBlinkVisible = !timeBlinkVisible;
         }
      }
   });

   /**
    * Created with the thread that builds the activity, so the Runnables that showTrackInfo and
    * onPrepareDialog post run on that thread.
    */
   private final Handler handler = new Handler();
   /**
    * Rotation of the default display, read in onCreate.
    */
   private int displayRotation = -1;

   /**
    * Starting values for the control colours until applyToolbarTheme replaces them.
    */
   private int toolbarThemeColor = -536870913;
   private int toolbarTintColor = -536870913;

   /**
    * One Toast is reused by showToast, so a new message replaces the text instead of queueing
    * another toast.
    */
   private Toast toast = null;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Needed before onStart, which registers the three receivers with this manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio71076_activity_title);

      // Swaps the placeholder stub for the radio_controls layout. NO_ID lets the inflated view
      // keep the id from its own layout, and the stub is hidden if nothing was inflated.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         View view = stub.inflate();
         if (view == null) stub.setVisibility(View.GONE);
      }      

      // Each button is looked up only if it is not already cached, and all three route clicks to
      // onClick here.
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }
      // Fixed size lets RecyclerView skip re-measuring itself when rows change, and the linear
      // manager is kept so savePlaybackState and refreshList can read and set the scroll position.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Looked up only once per instance, since -1 marks it as unset.
      if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

      boolean gettingTrackInfo = false;
      // Restores the dialog, title and menu state written by onSaveInstanceState. statusText is
      // put back into the title view at once.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         gettingTrackInfo = trackInfoItem != null;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) setTrackTitle(statusText);
         // Restored so that the rebuilt options menu shows refresh progress again if it was
         // running.
         progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null) {
         // -1 means no auto-play was requested.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // When the manager is not loading, this screen decides the source itself. Otherwise a load
      // is already in flight, and its broadcast will deliver the playlist.
      if (!Radio71076_PlaylistManager.isLoading(this)) {
         // Asks whether the four resource arrays need expanding. That choice decides between an
         // asynchronous load and an immediate build.
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio71076_track_types, R.array.Radio71076_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            // A saved playlist younger than one day is accepted on a fresh start;
            // while track info is showing or being fetched, age 0 is passed instead.
            long acceptableAge = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
            loadPlaylist(acceptableAge);
         } else {
            // Non-expandable case: the playlist is built right away from the files, titles,
            // descriptions and types arrays under a fixed path, with the saved shuffle mode and
            // repeat OFF, and refreshList shows it.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio71076/radio_playlist_175220_130378_71076";
            Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                  this
                  ,R.array.Radio71076_track_files
                  ,R.array.Radio71076_track_titles
                  ,R.array.Radio71076_track_descriptions
                  ,R.array.Radio71076_track_types
               );
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = getPlaylistMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.ownerClassName = getClass().getName();
            playlist = resourceExpander.build();
            refreshList();
         }
      }
      else {
         // While the manager is busy, only a fresh start recomputes expandability. A recreated
         // activity keeps the values restored from the bundle.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71076_track_types, R.array.Radio71076_track_files);
            refreshNeeded = playlistExpandable;
         }
         // Shows refresh progress for an expansion that is still running.
         if (Radio71076_PlaylistManager.isExpanding(this)) showRefreshItem();
      }
      // Hardware volume keys now adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display d = wm.getDefaultDisplay();
      if (d != null) displayRotation = d.getRotation();

      // -1 tells applyToolbarTheme to take the text colour from the toolbar theme.
      applyToolbarTheme(-1);
   }

   /**
    * On returning to the screen, an expandable playlist is reconciled with whatever the manager
    * finished in the meantime: EXPANDED starts a new expansion, and SAVED reloads the file if it
    * is no older than one day.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Radio71076_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            long acceptableAge = DateUtils.DAY_IN_MILLIS;
            loadPlaylist(acceptableAge);
         }
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Re-read on every start, so a change made in preferences elsewhere applies when the screen
      // comes back.
      streamType = PodcastPreferences.getPlayerType(this);
      // Binds with the START action and player type extra. BIND_AUTO_CREATE creates the service if
      // it is not running, and serviceStarting stays set until onServiceConnected marks the
      // binding.
      if (!serviceBound && !serviceStarting) {
         serviceStarting = true;
         Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // A receiver is created only while its field is null, and onStop nulls the field after
      // unregistering, so each start and stop pair registers and unregisters each receiver once.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
      }
      // Does nothing until the service is connected and holds this playlist; otherwise it restores
      // the title, time and buttons.
      refreshPlaybackUi();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Writes the playlist back through the manager, but skips this while the manager is busy.
      if (playlistExpandable && !Radio71076_PlaylistManager.isBusy(this)) savePlaylist();
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      // Unbinds and clears both flags so the next onStart binds again. The audioService reference
      // itself is not cleared here.
      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceStarting = false;
      }
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Dropping the cached views makes the next lookup go back to the layout. refreshPlaybackUi
      // sets the title only while trackTitleView is null, so this forces the title to refresh on
      // the next start.
      trackTitleView = null;
      progressBar = null;
      // Collapses the progress view and clears progressRunning.
      hideRefreshItem();
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      // Id 2 is the track info dialog and id 3 is the indeterminate progress dialog shown while
      // info is fetched. Any other id goes to the superclass.
      switch (id) {
      case 2: {
         LayoutInflater inflater = LayoutInflater.from(this);
         // Kept in a field so onPrepareDialog can fill it in and onSaveInstanceState can read its
         // scroll offset.
         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               // Both the OK button and a cancel clear showingTrackInfo, so a recreated activity
               // does not reopen the dialog.
               @Override
               public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
            })
            .create();
         break;
      }
      case 3: {
         ProgressDialog progress = new ProgressDialog(this);
         progress.setMessage(getString(R.string.getting_track_info));
         progress.setIndeterminate(true);
         // Cancelling stops the fetch and clears trackInfoItem so it is not restarted after
         // recreation. removeDialog makes the next showDialog(3) build a fresh dialog. Nothing
         // happens if no task is running.
         progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               if (infoTask != null) {
                  infoTask.cancel(true);
                  infoTask = null;
                  trackInfoItem = null;
                  removeDialog(3);
               }
            }
         });
         dialog = progress;
         break;
      }
      default: {
         dialog = super.onCreateDialog(id);
         break;
      }
      }
      return dialog;
   }

   /**
    * Fills dialog 2 from the trackInfo fields, or, for dialog 3, starts the lookup that will later
    * replace it with dialog 2.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
      case 2:
         // Each field group (heading, divider line and text) is shown only when its value is
         // non-empty and set to GONE otherwise. showTrackInfo sets artist, album and year to empty
         // strings, so for its results only the title, the status text and the description appear.
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
               // An empty or null title falls back to the "no title" string.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  titleTextView.setText(trackInfoTitle);
               } else {
                  titleTextView.setText(getString(R.string.track_has_no_title));
               }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
               if (artistTextView != null) {
                  artistTextView.setText(trackInfoArtist);
                  artistTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) artistHeading.setVisibility(View.GONE);
               if (artistLine != null) artistLine.setVisibility(View.GONE);
               if (artistTextView != null) artistTextView.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
               if (albumTextView != null) {
                  albumTextView.setText(trackInfoAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) albumHeading.setVisibility(View.GONE);
               if (albumLine != null) albumLine.setVisibility(View.GONE);
               if (albumTextView != null) albumTextView.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
               if (yearTextView != null) {
                  yearTextView.setText(trackInfoYear);
                  yearTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) yearHeading.setVisibility(View.GONE);
               if (yearLine != null) yearLine.setVisibility(View.GONE);
               if (yearTextView != null) yearTextView.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastTextView != null) {
                  shoutcastTextView.setText(trackInfoShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
               if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
               if (descriptionTextView != null) {
                  descriptionTextView.setText(trackInfoDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);
                  // Restore the scroll position once the dialog has been laid out
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview); 
                  if (scrollView != null) {
                     // The scroll is posted so it runs after the dialog's views have been laid out
                     // with their text.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
               if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
            }
         }
         break;
      // Chooses a lookup by item type. Live streams use StreamInfoTask, unless their URI is the
      // recorded bad one. Other items use AssetTrackInfoTask or RemoteTrackInfoTask. Every path
      // ends in showTrackInfo, apart from a null item, which only removes this dialog.
      case 3: {
         final AudioItem item = trackInfoItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               // For example, once a stream's lookup has returned empty info, lastBadHtml holds
               // its URI. Opening info for that stream again shows the title and description
               // straight away, without fetching.
               if (isNewBadHtml(item.uri)) {
                  trackInfoItem = item;
                  TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                     @Override
                     public void onTrackInfo(TrackInfo info) {
                        // A status page that gave no info is kept as bad, so it is not fetched again.
                        if (info == null || info == TrackInfo.empty()) lastBadHtml = item.uri;
                        showTrackInfo(item, info);
                     }
                  };
                  // The task is stored in infoTask before it runs, so the progress dialog's cancel
                  // listener and onDestroy can cancel it.
                  StreamInfoTask streamTask = new StreamInfoTask(callback);
                  infoTask = streamTask;
                  streamTask.execute(new String[]{item.uri});
               } else {
                  showTrackInfo(item, TrackInfo.empty());
               }
            } else {
               trackInfoItem = item;
               TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                  @Override
                  public void onTrackInfo(TrackInfo info) {
                     showTrackInfo(item, info);
                  }
               };
               if (item.isAsset()) {
                  AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                  infoTask = assetTask;
                  try {
                     String filename = item.uri;
                     // Assets sit under the playlist folder when one is set. For example, folder
                     // "radio" and URI "a.mp3" open "radio/a.mp3".
                     String folder = playlist != null ? playlist.folder : null;
                     if (folder != null && !"".equals(folder)) filename = folder + "/" + filename;
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     infoTask = null;
                     trackInfoItem = null;
                     if (handler != null) handler.post(
                        new Runnable() {
                           @Override
                           public void run() {
                              showTrackInfo(item, TrackInfo.empty());
                           }
                        }
                     );
                  }
               } else {
                  RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                  infoTask = remoteTask;
                  remoteTask.execute(new String[]{item.uri});
               }
            }
         } else {
            // With no item to look up, dialog 3 is removed in a posted step after this prepare
            // call returns, and the case is recorded as an analytics event.
            if (handler != null) handler.post(
               new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(3);
                  }
               }
            );
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
         }
         break;
      }
      }
   }

   /**
    * Clears the fetch state first, so onSaveInstanceState no longer saves a lookup in progress.
    * The dialog swap and text building are posted to the handler.
    */
   void showTrackInfo(AudioItem item, final TrackInfo info) {
      infoTask = null;
      trackInfoItem = null;
      if (handler != null) handler.post(
         new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               String nl = System.getProperty("line.separator");
               String infoText = "";
               if (info != null && info != TrackInfo.empty()) {
                  // With a song title, the dialog title stacks the item title, a blank line and
                  // the song. For example, "Jazz FM" and "Blue" give "Jazz FM", an empty line,
                  // then "Blue".
                  if (info.getSongTitle().length() > 0) trackInfoTitle = item.title + nl + nl + info.getSongTitle(); else trackInfoTitle = item.title;
                  // A non-zero status is shown as online and zero as offline.
                  infoText = getString(info.status != 0 ? 
                     R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                  // Adds four more lines under the status line: current and unique listeners, peak
                  // listeners, maximum listeners and bitrate, each taken from the info object.
                  infoText += getString(
                     R.string.metadata_current_listeners
                     ,info.currentListeners
                     ,info.uniqueListeners
                  ) + nl + getString(
                     R.string.metadata_peak_listeners
                     ,info.peakListeners
                  ) + nl + getString(
                     R.string.metadata_max_listeners
                     ,info.maxListeners
                  ) + nl + getString(
                     R.string.metadata_bitrate
                     ,info.bitrate
                  );
               }
               else {
                  trackInfoTitle = item.title;
               }
               // Empty when no info was found, which hides the status group in onPrepareDialog.
               trackInfoShoutcast = infoText;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // A new result starts its description at the top.
               trackInfoScrollY = 0; 
               showingTrackInfo = true;
               showDialog(2);
               // Runs after the task callback may have recorded this URI as bad, so the label is
               // "Invalid 7.html" exactly when this lookup's URI is the recorded one.
               Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
         }
      );
   }

   /**
    * Returns false for a null URI or for the URI stored in lastBadHtml, and true otherwise.
    */
   private boolean isNewBadHtml(String uri) {
      if (uri == null || uri.equals(lastBadHtml)) return false;
      return true;
   }

   /**
    * Cancels any pending lookup and drops the item and service references before the superclass
    * tears down.
    */
   @Override
   protected void onDestroy() {
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onPause() {
      super.onPause();
      // The list position and playback state are written on every pause, so refreshList can scroll
      // back to the same row later.
      savePlaybackState();
      configChanging = false;
   }

   /**
    * Marks that a configuration change is under way. The next onPause clears the flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override 
   public boolean onPrepareOptionsMenu(Menu menu) {
      boolean result = super.onPrepareOptionsMenu(menu);
      return result;
   }

   /**
    * Builds the list options menu: the share entry is pinned to the action bar with an icon when
    * showShareItem is set and removed otherwise, and the refresh entry is kept only when
    * refreshNeeded.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (showShareItem) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      if (refreshNeeded) {
         refreshItem = menu.findItem(R.id.refresh);
         // Finishes a progress display that was requested before this menu existed.
         if (progressRunning) showRefreshItem(); 
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * If the refresh item exists, it expands its action view and clears progressRunning. Otherwise
    * it sets progressRunning so onCreateOptionsMenu expands it later. For example, onCreate can
    * call this before the menu is built; the flag becomes true, and menu creation calls it again,
    * which now expands the item and clears the flag.
    */
   private void showRefreshItem() {
      boolean run = true;
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         run = false;
      }
      progressRunning = run;
   }

   /**
    * Collapses the progress view, if any, and always clears progressRunning.
    */
   private void hideRefreshItem() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      progressRunning = false;
   }

   @Override 
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      int id = item.getItemId();
      switch (id) {
      case R.id.share: {
         // Share text priority: first the service's now-playing text in the "listening to" format,
         // followed by the URI when the service's current item is remote. Without a track in the
         // service, it uses the playlist's current item through buildShareText. If the text is
         // still empty, it uses the app name.
         String trackTitle = "";
         // A now-playing text equal to the "no track" string is not shared.
         if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
               trackTitle = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isRemote()) {
               if (trackTitle.length() > 0) trackTitle += " ";
               trackTitle += audioItem.uri;
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1) {
            trackTitle = buildShareText(playlist.getCurrentItem());
         }
         if (trackTitle.length() == 0) {
            trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
         }
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
         startActivity(shareIntent);
         break;
      }
      // Stop is sent as a start command using the service's own stop action and class.
      case R.id.stop: {
         if (audioService != null) {
            startService(
               new Intent(
                  audioService.getStopAction()
                  ,null
                  ,this
                  ,audioService.getClass()
               )
            );
         }
         break;
      }
      case R.id.goto_current_track: {
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         break;
      }
      // Saves the list position and state, then starts a fresh expansion, which shows progress
      // until the manager answers.
      case R.id.refresh: {
         savePlaybackState();
         expandPlaylist();
         getEventName();
         getActivityTitleForAnalytics();
         Analytics.trackEvent("Radio", "Refresh", "Radio71076");
         Analytics.trackEvent("Radio", "Refresh", null);
         break;
      }
      // The shuffle entries update the mode but leave handled false, so the superclass also
      // receives the item.
      case R.id.shuffle_mode_on: {
         setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      }
      case R.id.shuffle_mode_off: {
         setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      }
      // Repeat entries take effect only when a playlist exists. Otherwise they fall through to the
      // superclass.
      case R.id.repeat_mode_off: {
         if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
         else handled = false;
         break;
      }
      case R.id.repeat_mode_single: {
         if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         else handled = false;
         break;
      }
      case R.id.repeat_mode_all: {
         if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         else handled = false;
         break;
      }
      default: handled = false; break;
      }

      // Items not handled here go to the superclass, and its answer is returned.
      if (handled) return true;
      handled = super.onOptionsItemSelected(item);
      if (handled) return true; 
      return false;
   }  

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // onCreateTrackMenu adds each entry with the track position as its item id and the action as
      // its group id, so both can be read back here.
      int position = item.getItemId();
      // An item id of -1 carries no position and goes straight to the superclass.
      if (position == -1) return super.onContextItemSelected(item);
      int groupId = item.getGroupId();
      // Group 6 is track info. Storing the item and showing dialog 3 makes onPrepareDialog start
      // the lookup.
      if (groupId == 6) {
         if (playlist != null) {
            AudioItem itemToInfo = playlist.getItem(position); 
            if (itemToInfo != null) {
               itemToInfo.type.isLiveStream();
               trackInfoItem = itemToInfo;
               showDialog(3);
            }
         }
         return true;
      }
      Intent intent = null;
      switch (groupId) {
      // Groups 1 to 3 set the track as a ringtone, notification sound or alarm sound. Each first
      // needs its flag, then the write-settings permission. Without the permission, the action is
      // parked until the system settings screen returns.
      case  1:
         if (!ringtoneAllowed) break;
         if (canWriteSettings()) {
            applyWithPermission(1, position);
         }
         else {
            requestWriteSettingsPermission(1, position);
         }
         return true;

      case  2:
         if (!notificationAllowed) break;
         if (canWriteSettings()) {
            applyWithPermission(2, position);
         }
         else {
            requestWriteSettingsPermission(2, position);
         }
         return true;

      case  3:
         if (!alarmAllowed) break;
         if (canWriteSettings()) {
            applyWithPermission(3, position);
         }
         else {
            requestWriteSettingsPermission(3, position);
         }
         return true;

      // Shares the selected track's text. A missing playlist or item produces a toast instead, and
      // the code then breaks out to return true.
      case  4: 
         if (!shareAllowed) break;
         if (playlist != null) {
            AudioItem itemToShare = playlist.getItem(position);
            if (itemToShare != null) {
               String trackTitle = buildShareText(itemToShare);
               if (trackTitle.length() == 0) {
                  trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
               } 
               Intent shareIntent = new Intent(Intent.ACTION_SEND);
               shareIntent.setType("text/plain");
               shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
               intent = shareIntent;
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         if (intent != null) {
            startActivity(intent);
            return true;
         }
         break;

      // Group 11 downloads a track and plays it afterwards. A play intent with the index, player
      // type, playlist id, manager prefix, title and a pending reload of the playlist file is
      // wrapped in a PendingIntent, which the cache service fires once the download is done. Live
      // streams and items that cannot be downloaded are skipped.
      case 11: {
         if (playlist == null) break;
         AudioItem audioItem = playlist.getItem(position);
         if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
         // Each PendingIntent gets a new request code. Android matches pending intents by request
         // code and intent while ignoring extras, so this keeps an older one from being reused
         // with stale extras.
         int requestCode = RequestCodes.next(); 
         Playlist currentPlaylist = playlist;
         String trackTitle = audioItem.title;
         Intent playIntent = 
            new Intent(
               "com.mivorio.dev130378.app175220.audio.action.PLAY"
               ,null
               ,this
               ,AudioService.class
            );
         playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", position);
         playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
         if (currentPlaylist != null) playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", currentPlaylist.id);
         playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX", Radio71076_PlaylistManager.getActionPrefix());
         if (trackTitle != null && !trackTitle.isEmpty()) playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", trackTitle);
         Intent loadIntent = Radio71076_PlaylistManager.createLoadIntent(this, "Radio71076_playlist.json");
         playIntent.putExtra(
            "com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT"
            ,PendingIntent.getService(
               this
               ,RequestCodes.next()
               ,loadIntent
               ,0
            )
         );
         PendingIntent pendingIntent = 
            PendingIntent.getService(
               this
               ,requestCode
               ,playIntent
               ,0
            );
         // Without a PendingIntent, the download is not started and the failure is shown as a
         // toast.
         if (pendingIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
         }
         // A bound cache service receives the request directly. Otherwise the same request goes
         // out as a DOWNLOAD intent with AUTOPLAY set to true.
         if (cacheService != null) {
            cacheService.download(audioItem.uri, false, true, pendingIntent);
         } else {
            Intent downloadIntent = 
               new Intent(
                  "com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD"
                  ,null
                  ,getApplicationContext()
                  ,AudioCacheService.class
               );
            downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(downloadIntent);
         }
         getEventName();
         getActivityTitleForAnalytics();
         Analytics.trackEvent("Radio", "Play", "Radio71076");
         return true;
      }

      // Group 12 queues a download without auto-play, either through the bound cache service or
      // through a DOWNLOAD intent with AUTOPLAY false.
      case 12:
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
               if (cacheService != null) {
                  cacheService.enqueueDownload(audioItem.uri);
                  return true;
               }
               Intent downloadIntent = 
                  new Intent(
                     "com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD"
                     ,null
                     ,getApplicationContext()
                     ,AudioCacheService.class
                  );
               downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
               downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
               startService(downloadIntent);
               return true;
            } 
         }  
         break;

      // Group 13 cancels a download. It works only through a bound cache service; otherwise it
      // breaks out.
      case 13:
         if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
               cacheService.cancelDownload(audioItem.uri);
               return true;
            }
         }  
         break;

      // Groups 14 and 15 both start the track at this position.
      case 14:
      case 15:
         playTrack(position);
         getEventName();
         getActivityTitleForAnalytics();
         Analytics.trackEvent("Radio", "Play", "Radio71076");
         return true;

      // Groups 16 and 17 pause or stop only when the service holds this playlist and its current
      // index is this position. Otherwise they break out without acting.
      case 16:
         if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
            return true;
         }  
         break;

      case 17:
         if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            return true;
         }  
         break;

      // Group 18 resets the saved progress to 0. For the service's current track it also seeks to
      // the start. The rows are redrawn only when something was reset and an adapter exists.
      case 18:
         if (audioService != null && playlist != null) {
            boolean progressReset = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               audioService.seekTo(0);
               if (cacheService != null) cacheService.setProgress(playlist.getUri(position), 0);
               progressReset = true;
            } else if (cacheService != null) {
               cacheService.setProgress(playlist.getUri(position), 0);
               progressReset = true;
            }
            if (progressReset) {
               RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
               }
            }
         }  
         break;

      case 19:
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
               if (cacheService != null) {
                  cacheService.deleteCachedFile(audioItem.uri);
                  return true;
               }
               Intent deleteIntent =
                new Intent(
                   "com.mivorio.dev130378.app175220.AudioCache.action.DELETE"
                   ,null
                   ,getApplicationContext()
                   ,AudioCacheService.class
                );
               deleteIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
               startService(deleteIntent);
               return true;
            }
         }
         break;

      // Groups not listed above are passed to the superclass.
      default:
         return super.onContextItemSelected(item);
      }
      // Groups whose checks fail break out to here, and the item is still reported as handled.
      return true;
   }

   /**
    * Creates the adapter once and only swaps the playlist into it later, then scrolls back to the
    * row saved in listIndex. Once a playlist and the service are both present, it applies any
    * pending auto-play.
    */
   private void refreshList() {
      if (recyclerView == null) return;
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(
            new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio71076) 
         );
      } else {
         AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
         if (adapter != null) adapter.setPlaylist(playlist);
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
      }
      if (playlist != null && audioService != null) {
         // For example, AutoPlayTrack 2 with the service stopped plays track 2. If the service is
         // paused on a different playlist, track 2 plays as well. If it is paused on this same
         // playlist, nothing starts.
         if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play starts only while the service is stopped, or paused on a different
            // playlist, so a user's own paused track here is not replaced.
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
               playTrack(autoPlayTrack);
            }
            // The requested index is used up even when the service's state meant nothing was
            // started.
            autoPlayTrack = -1;
            autoPlayPending = false;
         }
         else if (autoPlayPending) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
               playTrack(0);
            }
         }
         // Cleared on every pass that has both a playlist and a service.
         autoPlayPending = false;
      }
   }

   /**
    * A named file shared with every screen that uses this name, holding REPEAT_MODE and
    * PLAYLIST_MODE. The list position goes instead to this activity's own getPreferences file.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Applies the mode to the service and to this playlist and stores it by enum name. A toast
    * follows only when text is given.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String text) {
      if (audioService != null) audioService.setRepeatMode(mode);
      if (playlist != null) playlist.repeatMode = mode;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("REPEAT_MODE", mode.name());
            ed.commit();
         }
      }
      if (text != null && text.length() > 0) showToast(text);
   }

   /**
    * Updates both this playlist and the service's playlist object, which can be different
    * instances, then stores the mode by name.
    */
   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String text) {
      if (playlist != null) playlist.shuffleMode = shuffleMode;
      Playlist servicePlaylist = null;
      if (audioService != null) servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("PLAYLIST_MODE", shuffleMode.name());
            ed.commit();
         }
      }
      if (text != null && text.length() > 0) showToast(text);
   }

   /**
    * A stored mode wins. If a stored name is not a ShuffleMode constant, valueOf throws
    * IllegalArgumentException.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = null;
      String saved = getPrefs().getString("PLAYLIST_MODE", null);
      if (saved != null) mode = Playlist.ShuffleMode.valueOf(saved);
      // Without a saved mode: this playlist's, then the service's, then SEQUENTIAL.
      if (mode == null) {
         if (playlist != null) return playlist.shuffleMode;
         if (audioService != null) return audioService.getShuffleMode();
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * The manager receives a skeleton playlist through its static slot, plus the four resource
    * array ids and the file name, and saves after expanding. The result comes back as a
    * PLAYLIST_EXPANDED or ERROR broadcast, and progress shows until then.
    */
   private void expandPlaylist() {
      String id = "Radio71076/radio_playlist_175220_130378_71076";
      Intent loadIntent = new Intent("com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71076_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = id;
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();
      Radio71076_PlaylistManager.setCurrentPlaylist(expander.build());
      loadIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71076_track_files);
      loadIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71076_track_titles);
      loadIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71076_track_descriptions);
      loadIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71076_track_types);
      loadIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio71076_playlist.json");
      loadIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(loadIntent);
      showRefreshItem();
   }

   /**
    * Stores the first fully visible row, which is 0 when none is fully visible, along with the
    * playlist's state and current index. Nothing is written without a layout manager.
    */
   private void savePlaybackState() {
      int firstVisible = 0;
      if (layoutManager != null) {
         firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == -1) firstVisible = 0;
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
               ed.putInt("listIndex", firstVisible);
               if (playlist != null) {
                  ed.putString("playerState", playlist.playbackState.name());
                  ed.putInt("currentTrack", playlist.getCurrentIndex());
               }
               ed.commit();
            }
         }
      }
   }

   /**
    * The playlist travels through the manager's static slot rather than in the intent, so it is
    * set just before the service is started.
    */
   private void savePlaylist() {
      Intent saveIntent = 
         new Intent(
            "com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.action.SAVE"
            ,null
            ,this
            ,Radio71076_PlaylistManager.class
         );
      saveIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio71076_playlist.json");
      Radio71076_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * The age is a limit in milliseconds; DAY_IN_MILLIS is 86,400,000, so a one-day limit rejects
    * an older file. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long age) {
      Intent listIntent = 
         new Intent(
            "com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.action.LOAD"
            ,null
            ,this
            ,Radio71076_PlaylistManager.class
         );
      listIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio71076_playlist.json");
      listIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
      startService(listIntent);
   }

   // Hands the given playlist to the audio service, keeping the service's current track selected
   private void syncPlaylistWithService(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's playlist equals this screen's current one, no index remapping is
            // done.
            if (!servicePlaylist.isEqualTo(playlist)) {
               // A playlist with a different identity returns before setPlaylist, so the service
               // keeps what it has.
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
               int index = servicePlaylist.getCurrentIndex();
               // The service's index is trusted only when the item at that index is the one the
               // service reports as current. Otherwise the current item is searched for in the new
               // playlist, first as the same item and then by URI.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                  } else {
                     index = -1;
                  }
               }
               // An index of -1, or one that is out of range, leaves the new playlist's selection
               // unchanged.
               if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
            }
            // Runs whenever the service has a playlist, so the new playlist reports the service's
            // play state.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * False unless the cache service is bound and the path is non-empty. Otherwise it checks the
    * file at the path the cache service maps it to.
    */
   private boolean cacheFileExists(String path) {
      return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
   }

   /**
    * True when the service holds a playlist with the same identity, whether or not anything is
    * playing.
    */
   private boolean isPlayingThisPlaylist() {
      if (audioService != null && playlist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (playlist.isSamePlaylist(servicePlaylist)) return true;
      }
      return false;
   }

   /**
    * From API 23 the write-settings grant is checked at run time. Earlier versions report true.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= 23) {
         result = Settings.System.canWrite(this);
      }
      return result;
   }

   /**
    * One listener serves both buttons and tells them apart by the which argument.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Parks the action and position, then asks for confirmation. OK opens the system write-settings
    * page for this package with request code 50, which onActivityResult handles. Cancel or back
    * clears the parked action.
    */
   private void requestWriteSettingsPermission(int type, int position) {
      pendingPermissionRequest = type;
      pendingPermissionCode = position;
      showConfirmDialog(
         getString(R.string.write_settings_permission_request)
         ,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
                  startActivityForResult(intent, 50);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE: {
                  pendingPermissionRequest = -1;
                  pendingPermissionCode = -1;
                  break;
               }
               default: {
                  pendingPermissionRequest = -1;
                  pendingPermissionCode = -1;
               }
               }
            }
         }
         ,new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingPermissionRequest = -1;
               pendingPermissionCode = -1;
            }
         }
      );
   }

   /**
    * After the settings page returns, the permission is checked again. A parked action resumes
    * only if it was granted; otherwise it is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
      case 50:
         if (canWriteSettings()) {
            if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
               applyWithPermission(pendingPermissionRequest, pendingPermissionCode);
            }
         }
         else {
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
         }
         break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Parks the action again, because the storage permission may need its own round trip.
    */
   private void applyWithPermission(int type, int position) {
      pendingPermissionRequest = type;
      pendingPermissionCode = position;
      // Without storage access, it either explains first or asks directly. The action type (1 to
      // 3) is used as the request code so onRequestPermissionsResult can map it back.
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(
               getString(R.string.file_save_permission_request)
               ,new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                     case DialogInterface.BUTTON_POSITIVE: {
                        String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(Radio71076.this, permissions, pendingPermissionRequest);
                        break;
                     }
                     case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                        break;
                     }
                     default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                     }
                     }
                  }
               }
               ,new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingPermissionRequest = -1;
                     pendingPermissionCode = -1;
                  }
               }
            );
            return;
         } else {
            String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, type);
            return;
         }
      }
      // Request codes 1, 2, 3 map to ringtone types 1, 2, 4
      switch (type) {
      case 1:
         setRingtoneOf(position, 1);
         break;
      case 2:
         setRingtoneOf(position, 2);
         break;
      case 3:
         setRingtoneOf(position, 4);
         break;
      default: break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionCode = -1;
   }

   /**
    * Each request code maps to a ringtone type as in applyWithPermission. An empty grantResults,
    * as when a request is interrupted, is treated as a denial.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
      case 1:
         if (grantResults.length > 0 
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneOf(pendingPermissionCode, 1);
         }
         break;
      case 2:
         if (grantResults.length > 0 
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneOf(pendingPermissionCode, 2);
         }
         break;
      case 3:
         if (grantResults.length > 0 
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneOf(pendingPermissionCode, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      // The parked action is cleared in every case, including codes passed to the superclass.
      pendingPermissionRequest = -1;
      pendingPermissionCode = -1;
   }

   /**
    * A missing TelephonyManager is counted as having phone service, so only a reported
    * PHONE_TYPE_NONE counts as no phone.
    */
   private boolean hasPhoneService() {
      TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Adds entries for one row. Each entry's group id names the action and its item id carries the
    * position, which onContextItemSelected reads back.
    */
   @Override
   public void onCreateTrackMenu(
      ContextMenu menu
      ,int position
   ) {
      // An invalid index adds nothing, not even a header.
      if (
         playlist == null
         || !playlist.isValidIndex(position)
      ) return;
      AudioItem item = playlist.getItem(position);
      if (item != null) {
         menu.setHeaderTitle(item.title);
         menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs phone service. The notification, alarm and share entries
      // depend only on their flags.
      if (ringtoneAllowed && hasPhoneService()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
   }

   /**
    * Checks run in this order, each ending with a toast: storage mounted, playlist present, item
    * found, not a live stream, and phone service for type 1. SetRingtoneService then receives the
    * item, folder and type.
    */
   private void setRingtoneOf(int position, int type) {
      boolean storageStarted = false;
      String externalStorageState = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
         storageStarted = true;
      }
      if (!storageStarted) {
         Toast.makeText(
            this
            ,getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type))
            ,Toast.LENGTH_LONG
         ).show();
         return;
      }
      if (playlist != null) {
         AudioItem audioItem = null;
         if (playlist.isValidIndex(position)) audioItem = playlist.getItem(position);
         if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
               Toast.makeText(
                  this
                  ,getString(R.string.unable_to_set_live_stream, getSoundTypeName(type))
                  ,Toast.LENGTH_LONG
               ).show();
               return;
            }
            if (!hasPhoneService() && type == 1) {
               Toast.makeText(
                  this
                  ,R.string.unable_to_set_ringtone_on_wifi
                  ,Toast.LENGTH_LONG
               ).show();
               return;
            }
            Intent intent = 
               new Intent(
                  this
                  ,SetRingtoneService.class
               );
            intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
         } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * For example, title "Song" with artist "A", no album and year "1999" gives "Song (A, 1999)". A
    * remote item adds a space and its URI. A missing title uses the URI alone, and a null item
    * gives an empty part.
    */
   private String buildShareText(AudioItem audioItem) {
      String trackTitle = "";
      if (audioItem == null) {
         trackTitle = "";
      } else if (audioItem.title == null || audioItem.title.length() == 0) {
         if (audioItem.uri == null || audioItem.uri.length() == 0) {
            trackTitle = "";
         } else {
            trackTitle = audioItem.uri;
         }
      } else {
         String artist = audioItem.artist;
         String album = audioItem.album;
         String year = audioItem.year;
         boolean hasArtist = (artist != null && artist.length() > 0);
         boolean hasAlbum = (album != null && album.length() > 0);
         boolean hasYear = (year != null && year.length() > 0);
         if (hasArtist || hasAlbum || hasYear) {
            trackTitle = audioItem.title + " (";
            if (hasArtist) {
               trackTitle += artist;
               if (hasAlbum) {
                  trackTitle += ", " + album;
               }
               if (hasYear) {
                  trackTitle += ", " + year;
               }
            } else if (hasAlbum) {
               trackTitle += album;
               if (hasYear) {
                  trackTitle += ", " + year;
               }
            } else {
               if (hasYear) {
                  trackTitle += year;
               }
            }
            trackTitle += ")";
         } else {
            trackTitle = audioItem.title;
         }
         if (audioItem.isRemote()) {
            if (trackTitle.length() > 0) trackTitle += " ";
            trackTitle += audioItem.uri;
         }
      }
      // The result always goes through the "listening to" format, even when the part is empty.
      return getString(R.string.listening_to, trackTitle);
   }

   /**
    * Only types 1, 2 and 4 have names. Any other value throws IllegalArgumentException.
    */
   private String getSoundTypeName(int type) {
      int nameRes;
      switch (type) {
         case 1: nameRes = R.string.ringtone; break;
         case 2: nameRes = R.string.notification_sound; break;
         case 4: nameRes = R.string.alarm_sound; break;
         default: throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(nameRes);
   }

   /**
    * Empty or null text shows nothing.
    */
   private void showToast(String text) {
      if (text == null || text.length() == 0) return;
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
         toast.setText(text);
         toast.show();
      }
   }

   /**
    * The text is stored even if the view cannot be found, so onSaveInstanceState still keeps it.
    */
   private void setTrackTitle(String text) {
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) trackTitleView.setText(text);
   }

   private void setTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) currentTimeView.setText(text);
   }

   /**
    * Each run copies the service position to the seek bar (if present) and the time text, and
    * schedules itself again one second later only while the service is playing. The updates
    * therefore stop on pause or stop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (progressBar != null) {
               int position = audioService.getPosition();
               // A position of -1 shows "0:00".
               if (position != -1) {
                  progressBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               } else {
                  progressBar.setProgress(position);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  progressBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               int position = audioService.getPosition();
               if (position != -1) {
                  setTimeText(TimeFormatter.format(position));
               } else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Selects the index and uses the adapter's item to confirm the position exists. It then hands
    * this playlist to the service and sends the play action with the index.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem audioItem = null;
      if (adapter != null) {
         audioItem = adapter.getItem(position);
      }
      if (audioItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         Intent intent = 
            new Intent(
               audioService.getPlayAction()
               ,null
               ,this
               ,audioService.getClass()
            );
         intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", position);
         startService(intent);
         // Clearing the cached view makes refreshPlaybackUi set the title again.
         trackTitleView = null;
         // If the service is not bound yet, it binds with the same play intent, and the UI refresh
         // happens in onServiceConnected. Otherwise it refreshes now.
         if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * Acts only when the service holds this playlist. It sets the title only while the view is not
    * cached, shows the position or "0:00", starts the one-second updater while playing, and sets
    * the play and pause buttons.
    */
   private void refreshPlaybackUi() {
      if (audioService != null && isPlayingThisPlaylist()) {
         if (audioService.hasTrack()) {
            if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
            String text = "0:00";
            int position = audioService.getPosition();
            if (position != -1) {
               text = TimeFormatter.format(position);
            }
            setTimeText(text);
            if (audioService.isPlaying()) {
               if (currentTimeView != null) currentTimeView.postDelayed(progressUpdater, 1000L);
            }
         } else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Pause is shown only when asked for and the service holds this playlist; otherwise play is
    * shown.
    */
   private void updatePlayPauseButtons(boolean makePauseVisible) {
      int play = View.VISIBLE;
      int pause = View.GONE;
      if (makePauseVisible && isPlayingThisPlaylist()) {
         play = View.GONE;
         pause = View.VISIBLE;
      }
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) playButton.setVisibility(play);
      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) pauseButton.setVisibility(pause);
   }

   /**
    * -1 derives the colour from the toolbar theme's text colour, and any other value is used as
    * given. The colour then tints the play, pause and stop buttons and colours the title and time
    * text.
    */
   private void applyToolbarTheme(int color) {
      if (color == -1) {
         int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeResId));
            toolbarThemeColor = color;
         }
      } else {
         toolbarThemeColor = color;
      }
      // The tint falls back to the theme colour unless a toolbar theme gives an accent for it.
      toolbarTintColor = toolbarThemeColor;
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, themeResId), toolbarThemeColor);
      }
      ImageView controlButton = (ImageView) findViewById(R.id.play);
      if (controlButton != null) controlButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
      controlButton = (ImageView) findViewById(R.id.pause);
      if (controlButton != null) controlButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
      TextView titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null) titleView.setTextColor(toolbarThemeColor);
      TextView timeView = (TextView) findViewById(R.id.time_current);
      if (timeView != null) timeView.setTextColor(toolbarThemeColor);
      controlButton = (ImageView) findViewById(R.id.stop);
      if (controlButton != null) controlButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Returns "radio_event".
    */
   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Updates the controls from the service's local broadcasts. Every broadcast is ignored unless
    * the service holds this playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!isPlayingThisPlaylist()) return;

         if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
            intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);
            // The state arrives as an enum name, so a name that is not a PlaybackState constant
            // makes valueOf throw.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
            // Preparing shows the pause button, the current title and a reset time so the controls
            // respond before playback starts.
            case Preparing: {
               if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
               updatePlayPauseButtons(true);
               if (blinkHelper != null && currentTimeView != null) {
                  blinkHelper.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               if (progressBar != null) progressBar.setProgress(0);
               setTimeText("0:00");
               break;
            }
            case Playing: {
               refreshPlaybackUi();
               updatePlayPauseButtons(true);
               if (blinkHelper != null && currentTimeView != null) {
                  blinkHelper.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               break;
            }
            // Paused shows the play button and starts the time blink.
            case Paused: {
               updatePlayPauseButtons(false);
               if (blinkHelper != null) blinkHelper.start();
               break;
            }
            // Stopped resets the bar and time and shows play. It blanks the title unless it
            // already reads "no track".
            case Stopped: {
               if (progressBar == null) progressBar = (SeekBar) findViewById(R.id.seekbar);
               if (progressBar != null) progressBar.setProgress(0);
               setTimeText("0:00");
               updatePlayPauseButtons(false);
               if (blinkHelper != null && currentTimeView != null) {
                  blinkHelper.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
               }
               break;
            }
            default: break;
            }
            // Rows are redrawn after every state change so each row's indicators follow the
            // service.
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         } else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action)) {
            if (progressBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
               progressBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            } else {
               int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(position));
            }
         } else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Empty text becomes the "no track" string. While the service is stopped, other text
            // is blanked unless the title already reads "no track".
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
               && statusText != null && !statusText.equals(getString(R.string.no_track))) {
               nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
         } else if ("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action)) {
            // Not using info from this message.
         } else if ("com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
            if (error != null) setTrackTitle(error);
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Handles the manager's broadcasts. A loaded or expanded playlist replaces the current one, a
    * missing file starts an expansion, and an expansion error hides progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean useLoadedPlaylist = false;
         if ("com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before the playlist is replaced: the service gets the new list if it has
            // none or holds the old one of the same identity.
            if (audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
               useLoadedPlaylist = true;
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loaded = Radio71076_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               // The loaded list always takes repeat OFF and the saved shuffle mode, then is
               // synced with the service, shown and saved back.
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               refreshList();
               savePlaylist();
               if (useLoadedPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               refreshPlaybackUi();
               if (audioService != null && isPlayingThisPlaylist()
                  && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinkHelper != null) blinkHelper.start();
               }
            }
            return;
         }
         // A saved playlist that could not be loaded, for example one older than the age limit, is
         // rebuilt by expansion.
         if ("com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
            return;
         }
         // Handled like a load, minus the save, since the expansion request asked the manager to
         // save. Progress is hidden even when no playlist came back.
         if ("com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
               useLoadedPlaylist = true;
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist expanded = Radio71076_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
               playlist = expanded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(playlist);
               refreshList();
               if (useLoadedPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            hideRefreshItem();
            return;
         }
         // Of these statuses, only ERROR broadcasts are examined, and only ERROR_EXPANDING changes
         // the screen by hiding progress.
         if (!"com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.mivorio.dev130378.app175220.Radio71076.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
            if (status != null) {
               switch (PlaylistStatus.valueOf(status)) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  hideRefreshItem();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * On connect, it reaches the service through the binder's reference, marks it bound, refreshes
    * the controls and blinks if paused. It then reconciles playlists and applies any pending
    * auto-play.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         ServiceBinder b = (ServiceBinder) binder;
         audioService = (AudioService) b.serviceRef.get();
         serviceBound = true;
         refreshPlaybackUi();
         if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
               if (blinkHelper != null) blinkHelper.start();
            }
         }
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist, or an empty one, receives this screen's playlist.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSamePlaylist(servicePlaylist)) {
               // For the same playlist, this screen adopts the service's instance, so both share
               // its current index and modes, and the adapter is switched to it.
               playlist = servicePlaylist;
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
               if (adapter != null) adapter.setPlaylist(servicePlaylist);
            }
            // Same rule as in refreshList: the requested track starts only if the service is
            // stopped, or paused on another playlist. The request is used up either way.
            if (autoPlayTrack >= 0) {
               boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }
      // Only the bound flag is cleared; the audioService reference stays set.
      @Override
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   /**
    * On connect, the cache service switches to the shared "audio_cache.dat" file and merges and
    * deletes this screen's own cache file into it.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         ServiceBinder b = (ServiceBinder) binder;
         cacheService = (AudioCacheService) b.serviceRef.get();
         cacheBound = true;
         cacheService.switchFile("audio_cache.dat");
         cacheService.mergeAndDelete("Radio71076_cache.dat");
      }
      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         dataTask = null;
      }
   };

   /**
    * Handles the control buttons: play, pause and stop go to the service; previous and next move
    * the service or, when the service does not hold this playlist, only the local selection. The
    * indicators toggle shuffle and cycle repeat.
    */
   @Override
   public void onClick(View view) {
      if (view == null) return;
      int id = view.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = 
               new Intent(
                  audioService.getPlayAction()
                  ,null
                  ,this
                  ,audioService.getClass()
               );
            int trackIndex = 0;
            // Starts from the playlist's current index, which is 0 when there is no playlist.
            if (playlist != null) trackIndex = playlist.getCurrentIndex();
            intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio71076");
         }
      }
      else if (id == R.id.pause) {
         if (audioService != null) {
            Intent intent = 
               new Intent(audioService.getPauseAction()
               ,null
               ,this
               ,audioService.getClass()
            );
            startService(intent);
         }
      }
      else if (id == R.id.stop) {
         if (audioService != null) {
            Intent intent = 
               new Intent(
                  audioService.getStopAction()
                  ,null
                  ,this
                  ,audioService.getClass()
               );
            startService(intent);
         }
      }
      else if (id == R.id.prev) {
         // When the service holds this playlist it moves tracks itself. Otherwise only the local
         // index moves and the rows are redrawn to show it.
         if (isPlayingThisPlaylist()) {
            Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(prevIntent);
         }
         else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next) {
         if (isPlayingThisPlaylist()) {
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(nextIntent);
         }
         else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
         if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // For example, OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF. A missing playlist counts as OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each tap moves on from the playlist's current repeat mode.
            switch (mode) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }
   }

   @Override
   public void onTrackClick(int position) {
      // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
      if (position < 0) return;
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio71076");
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Saves what onCreate restores.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // The item is saved only while a lookup is in flight; onCreate reads its presence as an
      // interrupted fetch.
      if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the dialog's own view only while the dialog is shown.
      // Otherwise the key is left out, and onCreate restores 0.
      if (showingTrackInfo && trackInfoView != null) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      // Saved so the rebuilt menu can show refresh progress again.
      outState.putBoolean("StartProgressWhenActionReady", progressRunning);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * A swatch of -1 keeps the controls' background. The text colour is passed on in every case.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
         LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (playerLayout != null) {
            playerLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarTheme(textColor);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   // Brings the cache states of the playlist's items in line with the cached files and the player
   final class CacheTask extends AsyncTask {

      @Override
      protected final Object doInBackground(Object[] params) {
         // Returns whether any cache state changed, which onPostExecute uses to decide on a
         // redraw. Nothing is done without a playlist and a bound cache service.
         Playlist currentPlaylist = playlist;
         boolean changed = false;
         if (currentPlaylist != null && cacheService != null) {
            boolean storageReadable = NetworkState.isStorageReadable();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            // With the player present, each item is checked in four ways: its downloaded flag
            // against the file on disk, whether a queued download should be resumed, whether a
            // stale playing status should be demoted, and, for the current item, what its play
            // status is.
            if (audioService != null) {
               boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               // When the service holds another playlist, AudioItem.empty() is compared instead,
               // so no item counts as current.
               AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();
               changed = false;
               // The loop stops as soon as the task is cancelled.
               for (int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     String uri = audioItem.uri;
                     boolean isCurrent = audioItem.matches(currentItem);
                     if (cacheService.hasItem(uri)) {
                        CacheItem cacheItem = cacheService.getItem(uri);
                        // A downloaded flag whose file is missing, or whose storage cannot be
                        // read, is cleared.
                        if (cacheItem.downloaded) {
                           if (!(storageReadable && cacheFileExists(cacheItem.fileName))) {
                              cacheService.setDownloaded(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (storageReadable && cacheFileExists(cacheItem.fileName)) {
                              cacheService.setDownloaded(uri, true);
                           } else {
                              cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        // The state is read from the item fetched before the changes above.
                        CacheItem.CacheState status = cacheItem.state;
                        // A queued download is re-queued only when downloads are allowed and the
                        // item is a downloadable file rather than a live stream.
                        if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                           if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                              cacheService.enqueueDownload(audioItem.uri);
                           }
                        } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                           && (!samePlaylist || !isCurrent)) {
                           cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current item of this playlist is marked STREAMING or PLAYING while
                     // playing and PAUSED while paused. A stopped service leaves its status
                     // untouched.
                     if (samePlaylist && isCurrent) {
                        CacheItem.CacheState playState;
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              playState = CacheItem.CacheState.STREAMING;
                           } else {
                              playState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!audioService.isPaused()) {
                              continue;
                           }
                           playState = CacheItem.CacheState.PAUSED;
                        }
                        cacheService.setStatus(uri, playState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without the player, only the downloaded flag is reconciled with the files on
               // disk.
               int count = playlist.size();
               changed = false;
               for (int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     String uri = audioItem.uri;
                     if (cacheService.hasItem(uri)) {
                        CacheItem cacheItem = cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                           if (storageReadable && cacheFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           cacheService.setDownloaded(uri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (storageReadable && cacheFileExists(cacheItem.fileName)) {
                              cacheService.setDownloaded(uri, true);
                           } else {
                              cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if (playlist != null) {
            AudioCacheService service = cacheService;
         }
         // Wrapped in a Boolean because the untyped AsyncTask returns an Object.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {}

      /**
       * Redraws the rows only when something changed and the task was not cancelled.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         if (!isCancelled() && changed && recyclerView != null) {
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
