/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService, with
 * per-track actions for sharing, offline copies, track info and system sounds. onCreate either
 * builds the playlist straight from four resource arrays or asks Radio124570_PlaylistManager to
 * load or expand it, and that answer comes back as a local broadcast to PlaylistManagerReceiver.
 * onStart binds the audio service and registers three local receivers, and onStop undoes both and
 * may save the playlist. Play, pause, stop, next and previous go to the service as intents, and
 * its state broadcasts update the title, time, buttons and list rows.
 */
package com.mivorio.dev130378.app175220;

import android.Manifest;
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
import android.media.RingtoneManager;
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

public class Radio124570 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    /**
     * activityConfig is shared by every instance of this activity and is read in this class only
     * by isParentReachable.
     */
    private static boolean enabled = true; private static ActivityConfig activityConfig = new ActivityConfig();
/**
 * -1 means the resource id of the app name has not been looked up yet; onCreate fills it from
 * AppInfo, and it gives the fallback text when there is nothing better to share.
 */
int appNameResId = -1;

    /**
     * Lower-casing the fixed word "Radio" gives the result "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Process-local broadcast manager, set in onCreate, that registers and unregisters all three
     * receivers; onStart and onStop depend on it already being set.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Mirror of the text last put in the title view, kept even when the view is missing so
     * onSaveInstanceState can store it and the receivers can compare it with the no_track string.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looked up lazily and possibly null if the inflated controls lack them; updateControls shows
     * exactly one of play and pause.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private TextView titleView, timeView;
    private Toast toast;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A pending request to set a system sound: requestCode holds the sound type 1–3 and
     * itemPosition the playlist index, both -1 when nothing is pending, so they survive the
     * permission dialogs and the settings screen.
     */
    private int requestCode = -1, itemPosition = -1;

    private Playlist playlist;
    private CacheTask cacheTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * themeColor tints the play, pause and stop icons and the title and time text; accentColor is
     * derived from it in applyThemeColor.
     */
    private int themeColor = 0xDFFFFFFF, accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds; serviceBinding keeps
     * onStart from issuing a second bindService while one is still in flight; cacheBound tracks
     * cacheConnection.
     */
    private boolean serviceBound = false, serviceBinding = false, cacheBound;

    /**
     * Picks the shuffle mode in this order: the PLAYLIST_MODE preference, then the current
     * playlist, then the audio service, then SEQUENTIAL. setShuffleMode stores mode.name(), so
     * valueOf gets back a name it can parse; any other stored string would make valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if(mode == null) {
            if(playlist != null) { mode = playlist.shuffleMode; }
            else if(audioService != null) { mode = audioService.getShuffleMode(); }
            else { mode = Playlist.ShuffleMode.SEQUENTIAL; }
        }

        return mode;
    }

    /**
     * One Toast instance is reused, so a new message replaces the text of the visible one instead
     * of queuing a second toast; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * With these three false, onCreateTrackMenu adds no ringtone, notification or alarm entries,
     * and onContextItemSelected ignores groups 1–3 and falls through to return true.
     */
    private boolean showRingtoneMenu = false, showNotificationMenu = false, showAlarmMenu = false;
    private boolean showShareMenu = true, showShareAction = true;

    /**
     * Background pass that reconciles the cache record of each playlist item with the files on
     * disk and with the audio service's playback state. doInBackground returns a Boolean saying
     * whether any record changed, and onPostExecute then redraws the list on the UI thread. It
     * reaches the activity through its activity field, which must be set before execute.
     */
    class CacheSyncTask extends AsyncTask {
        Radio124570 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean found = false;

            // Both the playlist and the cache service are needed; without them nothing is checked
            // and the result is false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Connectivity is read once per pass, so every item in one run is judged against
                // the same state.
                boolean hasConnection = NetworkState.isConnected();
                boolean isOnWifi = NetworkState.isUnmetered();

                if (activity.audioService != null) {
                    // When the service is on another playlist, playingItem is the empty item, so
                    // matches() finds no playing row in this list.
                    boolean isOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = (isOurPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop also checks isCancelled so that cancel(true) from onStop ends the
                    // pass early.
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        boolean playing = item.matches(playingItem);

                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            // A downloaded item keeps its flag only while there is a connection
                            // and its file exists; otherwise the flag is cleared. For example, a
                            // deleted file or no network flips downloaded to false.
                            if (cacheItem.downloaded) {
                                if (!(hasConnection && activity.mediaFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    found = true; // list may need redraw
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (hasConnection && activity.mediaFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                found = true; // List will need redraw
                            }

                            // Queued downloads are started only on an unmetered network and only
                            // for downloadable items that are not live streams; a row left marked
                            // PLAYING or STREAMING that is not the service's current item is set
                            // back to STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (isOnWifi && state == CacheItem.CacheState.QUEUED) {
                                // On Wi-Fi, start queued downloads
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                if (!isOurPlaylist || !playing) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    found = true;
                                }
                            }
                        }

                        // The current item's row takes its state from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused; in any other service state
                        // continue skips setting found.
                        if (isOurPlaylist && playing) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            found = true;
                        }
                    }
                } else {
                    // No audio service; only check the downloaded files
                    int count = activity.playlist.size();
                    // Without an audio service only the file check runs; play states are left
                    // untouched.
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        if(activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            // An item still on disk with a connection is skipped; otherwise its
                            // downloaded flag is cleared and found is set below.
                            if (cacheItem.downloaded) {
                                if (hasConnection && activity.mediaFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(fromUri, false);
                            } else {
                                // Only records in DOWNLOADED state are re-examined here; every
                                // other state is left as it is.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (hasConnection && activity.mediaFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            found = true; // refresh list
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(found);
        }

        @Override
        protected void onPostExecute(Object resultObject) {
            Boolean result = (Boolean) resultObject;
            // The list is redrawn only if the task was not cancelled and at least one record
            // changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each tick flips the time text between visible and invisible; it runs while playback is
     * paused, and the Stopped, Preparing and Playing handlers stop it and force the time visible
     * again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility((timeVisible) ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    private boolean timeVisible = false;
    private final Handler handler = new Handler();

    /**
     * Copies the service position into the seek bar and time text, then posts itself again after
     * 1000 ms only while the service is playing, so the updates end by themselves once playback
     * stops. A position of -1 shows as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Contents of the track-info dialog; onSaveInstanceState stores them and onCreate restores
     * them, so dialog 2 can be rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem trackInfoItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info page gave empty info; isNewTrackInfoHtml refuses to
     * fetch it again. It is volatile so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * When true the playlist comes from the manager service and is saved in onStop; when false it
     * is built from resources in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * refreshItem is the toolbar refresh entry, null when the menu has none or does not exist yet;
     * startProgressWhenReady records a progress request made before the menu existed; needRefresh
     * decides whether the refresh entry is kept.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady, needRefresh;

    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service
        ) {
            // The bound service exposes its instance through the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Resumes the blinking time if the service is already paused on this playlist.
            if (audioService != null && isPlayingOurPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // A non-empty service playlist that is the same playlist replaces ours, so the
            // activity and the service share one instance and one current index; if the service
            // has no tracks, it is given ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist; use the service's instance
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist yet; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track named by the launching intent starts only if the service is stopped, or
                // is paused on another playlist; it is then cleared so it plays once.
                // refreshTrackList holds the same check, because the playlist or the service may
                // become ready first.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the last instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service
        ) {
            // switchFile runs before mergeAndDelete, so the cache first selects audio_cache.dat
            // and then folds the per-activity file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio124570_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheTask is dropped along with the connection.
            cacheTask = null;
        }
    };

    /**
     * Display rotation at creation time, or -1 if no display was found.
     */
    private int rotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio124570_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the screen in this order: controls, button listeners, list, restored state, the
     * auto-play request, then the playlist (directly or through the manager), volume stream, ad
     * and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio124570_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub is given the radio controls layout; setInflatedId(-1), which equals
            // View.NO_ID, leaves the inflated root with its own layout id.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                // Hide the stub if nothing was inflated
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is dereferenced without checks here and in several later methods, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // retained becomes true when the track-info dialog was showing or a fetch was in flight;
        // in either case the playlist is loaded with a maximum age of 0 instead of one day.
        boolean retained = false;
        if (savedInstanceState != null) {
            // Restore saved instance state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            retained = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                retained = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get any track to auto-play
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play; a value of 0 or more is consumed by onServiceConnected or
            // refreshTrackList, whichever sees both the playlist and the service first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Before service connects, load an appropriate playlist
        pendingAutoPlay = false;

        // The manager is idle, so this activity decides how to get its playlist.
        if (!Radio124570_PlaylistManager.isLoadingOrExpanding(this)) {
            // Not loaded
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio124570_track_types, R.array.Radio124570_track_files);
            // Expandable playlists get a refresh menu entry and are loaded from the manager's
            // saved file; a file older than one day is refreshed.
            if (playlistExpandable) {
                needRefresh = true;

                // Load if more than a day old
                loadPlaylist(!showingTrackInfo && !retained ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The fixed id is what isSamePlaylist compares, so it must equal the id used in
                // expandPlaylist or the service will treat the two lists as different.
                expander.id = "Radio124570/radio_playlist_175220_130378_124570";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio124570_track_files,
                        R.array.Radio124570_track_titles,
                        R.array.Radio124570_track_descriptions,
                        R.array.Radio124570_track_types);
                // The built playlist has no manager broadcast to wait for, so refreshTrackList
                // installs it right away.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshTrackList();
            }
        } else {
            // Playlist already held by the manager
            if (savedInstanceState == null) {
                // Without saved state the expandable flag is recomputed; with saved state the
                // restored values are kept. The playlist stays null until the manager's broadcast
                // delivers one.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio124570_track_types, R.array.Radio124570_track_files);
            }

            // The manager is busy expanding, so the refresh progress is shown, or queued until the
            // menu exists.
            if (Radio124570_PlaylistManager.isExpanding(this)) {
                // Manager busy; show refresh progress
                updateRefreshMenu();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loading ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation for the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // As an int, -1 equals 0xFFFFFFFF, so applyThemeColor takes the colour from the toolbar
        // theme.
        applyThemeColor(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is looked up under the "material" key.
        return activityConfig.isReachable(this, "material");
    }

    /**
     * The share entry is forced onto the toolbar with its icon, or removed when the share action
     * is off. The refresh entry survives only when needRefresh is set, and a progress request made
     * before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant takes the inflater, the menu and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Creates the adapter on the first call and later only swaps its playlist. It scrolls to the
     * index saved by saveListIndex, defaulting to 0, and then starts a pending auto-play once the
     * service is also bound, using the same stopped-or-paused-elsewhere rule as
     * onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio124570));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Now, make sure that playlist is playing if needed and using the same playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Not playing So play it
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track played, so a later call cannot start it again.
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Not playing So play it
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // One shared file holds REPEAT_MODE and PLAYLIST_MODE, apart from the list position in the
        // activity's own preferences.
        return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to this playlist and stores it with a synchronous
     * commit. Playlists built or loaded in this class start at RepeatMode.OFF, and a toast appears
     * only when text is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save setting in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The service's playlist may be a different object from ours, so both are updated. The stored
     * value is the first choice in getShuffleMode, so it outranks the mode of any playlist loaded
     * later.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist target = (audioService != null)
                ? audioService.getPlaylist() : null;
        if (target != null) {
            target.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Seeds the manager, through its static setCurrentPlaylist, with a playlist built without
     * tracks that carries the id and modes. It then starts the manager with the four resource
     * array ids, the file name and SAVE_AFTER_EXPANDING. The expanded list comes back as a
     * PLAYLIST_EXPANDED broadcast, and the refresh progress is shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio124570_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio124570/radio_playlist_175220_130378_124570";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio124570_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124570_track_files);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124570_track_titles);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124570_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124570_track_types);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio124570_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshMenu();
    }

    /**
     * onCreateTrackMenu uses the playlist position as the item id and the action as the group, so
     * both come back here; group 6 is track info. Every case that breaks out of the switch still
     * reaches the return true below, so only the default case and a -1 id go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    case 1: // set as ringtone
                        // Setting a system sound needs the write-settings grant first; setSoundFor
                        // then checks the storage permission.
                        if (showRingtoneMenu) {
                            if (canWriteSettings()) {
                                setSoundFor(1, position);
                            } else {
                                requestWriteSettings(1, position);
                            }
                            return true;
                        }
                        break;
                    case 2: // set as notification sound
                        if (showNotificationMenu) {
                            if (canWriteSettings()) {
                                setSoundFor(2, position);
                            } else {
                                requestWriteSettings(2, position);
                            }
                            return true;
                        }
                        break;
                    case 3: // set as alarm sound
                        if (showAlarmMenu) {
                            if (canWriteSettings()) {
                                setSoundFor(3, position);
                            } else {
                                requestWriteSettings(3, position);
                            }
                            return true;
                        }
                        break;
                    case 4: { // share track
                        if (showShareMenu) {
                            // The share text comes from formatNowPlaying, with the app-name text
                            // as the fallback when that is empty.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String trackText = formatNowPlaying(audioItem);
                                    if (trackText.length() == 0) {
                                        trackText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, trackText);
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
                        }
                        break;
                    }
                    // Downloads the track and plays it when the download finishes. The play
                    // PendingIntent carries the index, playlist id, manager preference name,
                    // optional title and a second PendingIntent that reloads the playlist file.
                    // Both get fresh request codes because PendingIntent matching ignores extras,
                    // and with flags 0 an older match would keep its old extras.
                    case 11: { // save an offline copy and play it
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int playRequestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playerIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playerIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", position);
                                playerIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playerIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playerIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX", Radio124570_PlaylistManager.getPreferencesName());
                                if (title != null && !title.isEmpty()) {
                                    playerIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);
                                }
                                Intent loadPlaylistIntent = Radio124570_PlaylistManager.createLoadIntent(this, "Radio124570_playlist.json");
                                playerIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                                PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, playerIntent, 0);
                                if (playIntent != null) {
                                    // With the cache service bound the download is asked for
                                    // directly; otherwise the cache service is started with the
                                    // same URI and autoplay intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, playIntent);
                                    } else {
                                        // Launch download service first
                                        Intent launchIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        launchIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                                        launchIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                                        launchIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(launchIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio124570");
                                    return true;
                                }
                                // Reached only when PendingIntent.getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    }
                    // Saves an offline copy without playing it, directly through the bound cache
                    // service or by starting it with the DOWNLOAD action.
                    case 12: { // save an offline copy
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                    return true;
                                }
                                Intent launchIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                launchIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                                launchIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                                startService(launchIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; otherwise nothing happens.
                    case 13: { // cancel a download
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: // play track
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio124570");
                        return true;
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current track.
                    case 16: { // pause
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        break;
                    }
                    case 17: { // stop
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        break;
                    }
                    // Rewinds the chosen track. If it is the service's current track on our
                    // playlist, the player seeks to 0 and the saved progress is cleared; otherwise
                    // only the saved progress is reset, and then only when the cache service is
                    // bound. The list is redrawn to show the new progress.
                    case 18: { // back to the start of the track
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached file, through the bound service or by starting it with
                    // the DELETE action.
                    case 19: { // delete the offline copy
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                Intent launchIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                launchIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                                startService(launchIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The chosen item is kept so that onPrepareDialog for dialog 3 can start the
                    // fetch.
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Options that handle the item return true at once; anything else goes to the superclass. The
     * shuffle cases apply the mode but leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Save current list position
                saveListIndex();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio124570");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                // This entry always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Prefers the service's now-playing text unless it is the no_track placeholder, and
            // adds the URI of a remote item after a space. With no track in the service it uses
            // this playlist's current item, and with nothing at all the app-name text.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: // User can stop
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
        }

        if (handled) {
            // handled
            return true;
        } else {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                // handled
                return true;
            }
            return false;
        }
    }

    /**
     * Play hands our playlist to the service and starts it at the playlist's current index, or at
     * 0 when there is no playlist. Previous and next go to the service only when it is on our
     * playlist; otherwise they move the local index and redraw, so the next play starts from
     * there.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio124570");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the effective mode and confirms with
                // a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle runs OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the list's
                // current mode.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row no longer bound to an adapter position, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio124570");
    }

    /**
     * The position is stored as the item id of each entry so onContextItemSelected can recover it;
     * the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Hands the playlist to the manager through the static setter before starting SAVE, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.action.SAVE",
                null, this, Radio124570_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio124570_playlist.json");
        Radio124570_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, which includes an empty
     * list, along with the playlist's playback state and current index.
     */
    private void saveListIndex() {
        // Save preferences
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the audio service with the START action unless it is bound or binding, registers each
     * receiver once (onStop nulls them so they are registered again), and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Most UI updates are gated on this: the service must exist and its playlist must be the same
     * playlist as ours.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Updates the controls only while the service is on our playlist. The title is set only when
     * titleView is null, so nulling titleView, as onStop and playTrack do, forces one title
     * refresh; if playing, the progress updates are restarted.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int timeCurrent = audioService.getPosition();
                setTimeText((timeCurrent != -1) ? TimeFormatter.format(timeCurrent) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The time view is looked up on first use and kept; a missing view makes this a no-op.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Builds the text inside the listening_to string. For title "Blue", no album, artist "Ann" and
     * year "1999" it gives "Blue (Ann, 1999)"; album, artist and year join with ", " and the
     * brackets appear only if one exists. A remote item adds a space and its URI. Without a title
     * the URI alone is used, and a null item gives an empty part.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                nowPlaying = title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += artist;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }

                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private void setTitleText(String text) {
        // Stored before the view lookup so the text is saved even when the view is missing.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache pass, unbinds the service and unregisters every receiver; titleView and seekBar
     * are cleared so they are looked up again, and the refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio124570_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved here so the row is kept even if the activity is destroyed without stopping.
        saveListIndex();

        retainingInstance = false;
    }

    /**
     * Resumes from the manager's stored status: an EXPANDED list is expanded again, and a SAVED
     * one is reloaded if older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Expand and restore a playlist
            AdManager.refresh();
            PlaylistStatus status = Radio124570_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * An empty override, so the superclass's handling of this hint does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes 1–3 are the sound types that setSoundFor passed as request codes; they map to
     * the RingtoneManager types, and only the first grant result is checked. The pending type and
     * position are cleared on every path, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int soundType = -1;
        switch (requestCode) {
            case 1: // ringtone
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    soundType = RingtoneManager.TYPE_RINGTONE;
                }
                break;
            case 2: // notification sound
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                }
                break;
            case 3: // alarm sound
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    soundType = RingtoneManager.TYPE_ALARM;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (soundType != -1) {
            // Start the set ringtone service
            startSetSound(itemPosition, soundType);
        }
        this.requestCode = -1;
        itemPosition = -1;
    }

    /**
     * Passing 0xFFFFFFFF (-1) takes the text colour of the toolbar theme, and if no theme resource
     * is found themeColor keeps its value. Any other value is used as is. The accent is derived
     * from the theme and themeColor, and themeColor tints the three buttons and the two text
     * views.
     */
    private void applyThemeColor(int color) {
        if (color == 0xFFFFFFFF) {
            // No color given; take it from the toolbar theme
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        accentColor = themeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, themeResId), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gives the display name of the RingtoneManager type and throws IllegalArgumentException for
     * any other value.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameResId);
    }

    /**
     * @return true if the device likely has a cellular connection, false if not
     */
    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE counts
        // as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When true, the first track plays once both the playlist and the service are ready.
     */
    private boolean pendingAutoPlay;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.action.LOAD",
                null, this, Radio124570_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio124570_playlist.json");

        // Only refresh if older than this
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Hands the new playlist to the audio service, keeping the playing track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is equal to ours no index search is needed. A different
                // playlist altogether makes the method return without handing the list over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find current item, if any, in the new list
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the item
                    // it is playing; otherwise the item is searched for in the new list, first as
                    // an item and then by its URI.
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // Not found by item; use URL
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // Found item in new playlist; set new list track to it
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state, so row states stay right
                // after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED replace the playlist with the manager's
     * copy, reset repeat to OFF, apply the effective shuffle mode, sync the service and redraw.
     * NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced; a service with no playlist counts as
                // playing ours.
                boolean wasPlayingOurPlaylist = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    wasPlayingOurPlaylist = (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist));
                }

                // Get new playlist
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio124570_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    // Saved here so the file matches the list now in use.
                    savePlaylist();
                    // wasPlayingOurPlaylist can only be true when audioService was non-null above,
                    // so this call has a service.
                    if (wasPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // Restarts the blinking time if the service is paused on the new list.
                    if (audioService != null && isPlayingOurPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not saved yet; expand
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingOurPlaylist = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    wasPlayingOurPlaylist = (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist));
                }

                // Get new playlist
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio124570_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    if (wasPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion is over, whether or not a playlist came back.
                hideRefreshItem();
            } else if (!"com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts the SetRingtone service for a playlist item.
     *
     * @param itemPosition The index of the item in the playlist
     * @param soundType    The kind of sound. (Ringtone, Alarm, or Notification.)
     */
    private void startSetSound(int itemPosition, int soundType) {
        // Needs mounted external storage. Live streams are refused, and a ringtone is refused on a
        // device without a phone radio; otherwise the item, the playlist folder and the type go to
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemPosition)) {
                    audioItem = playlist.getItem(itemPosition);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Hand the item to the ringtone service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the type and position, then checks the storage permission. The type is the
     * permission request code, which onRequestPermissionsResult maps back to a sound type. If a
     * rationale is due, a confirm dialog asks first; if the permission is already granted the
     * sound is set now and the pending state is cleared.
     */
    private void setSoundFor(int type, int position) {
        requestCode = type;
        itemPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio124570.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User cancelled so clear
                                        requestCode = -1;
                                        itemPosition = -1;
                                        break;
                                    default:
                                        // User cancelled so clear
                                        requestCode = -1;
                                        itemPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User cancelled so clear
                                requestCode = -1;
                                itemPosition = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    startSetSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            requestCode = -1;
            itemPosition = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime grant is needed, so this is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending request and, on OK, opens the system page where this package can be
     * allowed to modify settings; onActivityResult resumes with request code 50.
     */
    private void requestWriteSettings(int type, int position) {
        requestCode = type;
        itemPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled so clear
                                requestCode = -1;
                                itemPosition = -1;
                                break;
                            default:
                                // User cancelled so clear
                                requestCode = -1;
                                itemPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled so clear
                        requestCode = -1;
                        itemPosition = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // canWriteSettings is checked again on return instead of using resultCode; if the grant
        // was given, the stored request resumes through setSoundFor and its storage check.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.requestCode != -1) && (itemPosition != -1)) {
                    setSoundFor(this.requestCode, itemPosition);
                }
            } else {
                // User cancelled so clear
                this.requestCode = -1;
                itemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dialog 2 shows the track info in a view kept in trackInfoView for onPrepareDialog, and both
     * OK and cancel clear showingTrackInfo so it is not restored later. Dialog 3 is an
     * indeterminate progress dialog; cancelling it stops the fetch and removes the dialog, so the
     * next showDialog(3) creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: { // progress while the track info is fetched
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts a fetch each time it is prepared. A live stream uses StreamInfoTask unless
     * its URI is the remembered bad page, an asset reads its file descriptor from the assets, and
     * any other item uses RemoteTrackInfoTask. Every path ends in showTrackInfo or removes the
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            TrackInfoTask.Callback streamCallback = new TrackInfoTask.Callback() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    // A page that gave no info is kept as bad, so it is not fetched again.
                                    if (info == TrackInfo.empty()) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Callback metadataCallback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        if (audioItem.isAsset()) {
                            // Asset item
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataCallback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A folder of "music" and a URI of "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The empty info is posted so it is shown after the current dialog
                                // preparation ends.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote item
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataCallback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Removal is posted so it happens after showDialog has finished with this
                    // dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            // Fills dialog 2 from the stored fields; every optional section is hidden together
            // with its heading and divider when empty. showTrackInfo sets artist, album and year
            // to empty strings, so after a fetch only the title, the trackShoutcast text and the
            // description appear.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            textView.setText(trackTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description has a height to scroll within.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Keys must match those read in onCreate. The dialog's scroll offset is captured only while it
     * is showing, and the item of a fetch in flight is saved so onCreate knows the fetch was
     * interrupted.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info data
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoration is done in onCreate instead.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cancels any fetch in flight before the activity goes away, and drops the service
        // reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Clears the fetch state at once so onSaveInstanceState no longer saves an in-flight item,
     * then does the UI work on the main thread through handler. For non-empty info the title is
     * the item title, two line separators and the song title, and the trackShoutcast text lists
     * online status, listeners, peak, maximum and bitrate. The progress dialog is removed and
     * dialog 2 shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    String title;
                    if (metadata != null && metadata != TrackInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            title = audioItem.title + separator + separator + metadata.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }
                        shoutcast = getString(
                                (metadata.status != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        title = audioItem.title;
                    }
                    trackTitle = title;
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label is checked after any bad page is recorded, so a stream whose page
                    // gave empty info is reported as "Invalid 7.html".
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewTrackInfoHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewTrackInfoHtml(String url) {
        // Only the most recent bad URI is remembered; a null URL counts as not new.
        return (url != null && !url.equals(lastBadHtml));
    }

    private boolean mediaFileExists(String fileName) {
        // False without a bound cache service or with an empty name; the full path comes from the
        // cache service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void updateControls(boolean isPlaying) {
        // Playing only counts while the service is on our playlist, so another list's playback
        // shows the play button.
        isPlaying = (isPlaying && isPlayingOurPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is on our playlist. STATE_CHANGED updates the
     * buttons, time, title and blinker and redraws the rows; POSITION_CHANGED moves the time and
     * seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Rows show per-track play state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, shown as "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; other text is blanked while the service
                // is stopped, unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if (!"com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Expands the refresh entry's action view to show progress; before the menu exists the request
     * is remembered and onCreateOptionsMenu applies it.
     */
    private void updateRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in every case, so a progress request still pending before the menu existed is
        // dropped.
        startProgressWhenReady = false;
    }

    /**
     * Moves our playlist to the index first, then reads the item through the adapter, so without
     * an adapter or item nothing plays. With a service it hands over the playlist and starts PLAY
     * at that index. titleView is nulled so the next refresh sets the title; if not bound yet, it
     * binds with the same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if (audioListAdapter != null) {
            audioItem = audioListAdapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * -1 means no track is waiting to auto-play.
     */
    private int autoPlayTrack = -1;

    /**
     * Root view of dialog 2, set in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    boolean showingTrackInfo;

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int themeColor) {
        // A backgroundColor of -1 leaves the controls bar as it is; the theme colour is applied in
        // both cases, and -1 there again means the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeColor);
    }

    @Override
    protected void setContentView() {
        // The screen's layout is audio_main.
        setContentView(R.layout.audio_main);
    }
}
