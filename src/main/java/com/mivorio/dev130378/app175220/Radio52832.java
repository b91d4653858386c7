/*
 * Plays a fixed radio playlist through a bound audio service and shows it as a list with play,
 * pause and stop controls. onCreate either builds the playlist straight from string-array
 * resources or, when the playlist is expandable, asks a playlist manager service to load a saved
 * copy; the manager's local broadcasts later return the result, which goes into the list adapter
 * and the audio service. onStart binds the audio service and registers receivers that copy
 * playback state, position and now-playing text into the controls, and onStop saves the playlist,
 * unbinds and unregisters them. Per-track context menus queue downloads, set ringtone,
 * notification or alarm sounds after permission prompts, and fetch track info for dialogs whose
 * contents are kept in the saved instance state.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * The activity is its own click, track-click and track-menu listener, so the list adapter's row
 * taps and long-press menus come back here as onTrackClick and onCreateTrackMenu, and control
 * buttons come back through onClick.
 */
public class Radio52832 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

    private static boolean debugLogging = true;

    /**
     * Static, so every instance of this activity shares one config object; isParentReachable asks
     * it whether the "material" parent is reachable.
     */
    private static MivorioActivity.ActivityConfig materialChecker = new MivorioActivity.ActivityConfig();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcaster;

    /**
     * Filled from the binder in playlistConnection and cleared only in onDestroy, so it can
     * outlive an unbind; most uses check it for null instead of relying on serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called and reset in onStop, so a second onStart before the
     * connection callback arrives does not bind twice.
     */
    private boolean serviceStarted = false;

    private Playlist playlist;

    /**
     * When true, the first track is played once both the playlist and the service exist; onCreate
     * clears it, so only code that sets it again makes it matter.
     */
    private boolean autoPlayPending;
    /**
     * True when the playlist comes from the playlist manager instead of being built in place; it
     * decides whether onStop saves and onRestart reloads, and it is kept in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists can be
     * refreshed.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh spinner made before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is known.
     */
    private boolean startProgressWhenReady;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These four flags gate the entries that onCreateTrackMenu offers and onContextItemSelected
     * acts on; with the values here only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Resolved lazily in onCreate; -1 means the app name resource has not been looked up yet.
     */
    int appNameResId = -1;

    private AudioServiceReceiver audioReceiver;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and it
     * is reset to -1 once the service connection or refreshPlaylistView has acted on it.
     */
    private int autoPlayTrack = -1;

    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Toggled by the blinker on each tick to flash the elapsed time while playback is paused.
     */
    private boolean timeBlinkVisible = false;

    private int rotation = -1;

    private boolean shareMenuVisible = true;

    /**
     * Both colours are overwritten by applyThemeColor, which onCreate calls, so the starting
     * values only last until the theme is read.
     */
    private int accentColor = -536870913;
    private int themeColor = -536870913;
    private int toolbarColor;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Last text shown as the track title; it is saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Remember which sound type and which track index a permission prompt is for, because the
     * answer arrives later in onActivityResult or onRequestPermissionsResult; -1 in either means
     * nothing is pending.
     */
    private int pendingPermRequest = -1;
    private int pendingPermAction = -1;

    /**
     * Used both as runtime permission request codes and as the sound-type keys that
     * onRequestPermissionsResult and requestSoundPermission map to RingtoneManager types.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These values are used as context menu group ids; each added item's id carries the playlist
     * index, so onContextItemSelected switches on the group and reads the track index from the
     * item id.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_ADD_TO_QUEUE = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_DELETE_DOWNLOAD = 13;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_PLAY_2 = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_CLEAR_CACHE = 19;

    /**
     * Legacy managed-dialog ids passed to showDialog and handled in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_INFO = 3;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheTask pendingTask;

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog to fill the sections and by
     * onSaveInstanceState to record the scroll position.
     */
    private View trackInfoView;

    private boolean cacheBound;

    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop so a running sync does not keep working for a stopped
     * activity.
     */
    private CacheSyncTask syncTask;

    /**
     * Receives the audio service binder, then reconciles the service's playlist with this screen's
     * playlist and carries out any auto-play that was waiting for the service.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceRef, so get() can return null.
            // Later code therefore checks audioService for null again instead of trusting
            // serviceBound.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below; it returns at once unless the service
            // already plays this playlist, so it only restores controls for a session that was in
            // progress.
            updatePlaybackUi();

            // A session that was left paused on this playlist gets the blinking time display back.
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // The playlist can still be null while the manager is loading it; in that case
            // PlaylistManagerReceiver hands it to the service when the load broadcast arrives.
            if ((playlist == null) || (audioService == null)) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty service takes this playlist without starting playback.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else if (playlist.isSamePlaylist(servicePlaylist)) {
                playlist = servicePlaylist;

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(servicePlaylist);
            }

            // Auto-play only starts when the service is stopped, or paused on a different
            // playlist, so a paused session of this playlist is not restarted. Example:
            // AutoPlayTrack 2 while the service is paused on this playlist plays nothing, yet the
            // index is still cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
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

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * Receives the cache service binder; the file switch must come before the merge so the
     * per-activity cache file is merged into the shared one that is then active.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio52832_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect leaves no usable cache service, so the pending task is dropped as well.
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view; since timeBlinkVisible starts false, the first tick
     * hides the text and the next shows it again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service, then reposts itself after 1000 ms
     * only while the service reports playing, so the ticking ends on its own at pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // The service returns -1 when it has no position, and the display then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Reposting through the seek bar's handler keeps the ticker tied to a view
                    // that is still attached.
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                // Without a seek bar only the time text is updated; setCurrentTime has already
                // looked up currentTimeView, which the repost below uses.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio52832_activity_title);

        // The controls come from a stub so this layout can be swapped in; passing -1 (View.NO_ID)
        // as inflated id lets the inflated root keep the id its own layout gives it.
        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);

        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.radio_controls);
            playerControls.setInflatedId(-1);
            View v = playerControls.inflate();
            if (v == null) {
                // If inflation yields no view the stub is hidden so it takes no space.
                playerControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not cached yet, and this activity becomes their
        // click listener.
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

        // The list view must be present in the layout; every row is the same size, so fixed size
        // lets the list skip relayout on content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean pendingTrackInfo = false;

        // Restores the track-info dialog, its fields and the refresh state; the keys must match
        // those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null parcel means a track-info lookup was running when the activity was
            // destroyed, and it is restored as pendingItem.
            pendingTrackInfo = (pendingItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once so it does not flash empty while the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading, this is where loading starts; otherwise the state
        // comes from the saved bundle and the load result will arrive later by broadcast.
        if (!Radio52832_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio52832_track_types, R.array.Radio52832_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Use a max age of 0 while track info is shown or pending
                long timeOfLastPlaylistUpdate
                        = ((showingTrackInfo) || (pendingTrackInfo))
                        ? 0
                        : 24 * 60 * 60 * 1000;

                // The normal maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; the
                // manager receives it with the load request.
                loadPlaylist(timeOfLastPlaylistUpdate);
            } else {
                // A non-expandable playlist is built here from the files, titles, descriptions and
                // types arrays, with the saved shuffle mode, repeat off and this class as owner,
                // and shown at once without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio52832/radio_playlist_175220_130378_52832";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Radio52832_track_files, R.array.Radio52832_track_titles, R.array.Radio52832_track_descriptions, R.array.Radio52832_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is recomputed; after recreation it was already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio52832_track_types, R.array.Radio52832_track_files);
                needRefresh = playlistExpandable;
            }

            // A refresh still running in the manager gets its spinner back.
            if (Radio52832_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The display rotation is recorded when the activity is created.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 means no colour swatch is known yet, so applyThemeColor falls back to the toolbar
        // theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same container once the delayed load is triggered.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int contentSwatchColor) {
        // -1 marks a missing toolbar swatch; only a real colour repaints the controls background.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;

            LinearLayout controlContent = (LinearLayout) findViewById(R.id.music_controls);
            if (controlContent != null) {
                controlContent.setBackgroundColor(toolbarColor);
            }
        }

        // Swatch -1 here also means the theme colour is derived from the toolbar theme instead.
        applyThemeColor(contentSwatchColor);
    }

    /**
     * Computes themeColor (from the swatch, or from the toolbar theme's text colour when the
     * swatch is -1) and derives accentColor from it, then tints the control icons and texts. If
     * the theme attribute resolves to 0, themeColor keeps its previous value.
     */
    private void applyThemeColor(int contentSwatchColor) {
        if (contentSwatchColor == -1) {
            int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                contentSwatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, attrResId));
                themeColor = contentSwatchColor;
            }
        }
        else {
            themeColor = contentSwatchColor;
        }

        accentColor = themeColor;
        int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, attrResId), themeColor);
        }

        // The buttons are looked up afresh here; SRC_IN replaces every opaque pixel of the icon
        // with the theme colour.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(themeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handles the control buttons, the previous and next buttons, and the shuffle and repeat
     * indicators; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // Play gives this playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist, then logs the play event.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio52832");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next are sent to the service;
            // otherwise they only move the local playlist cursor and redraw the list without
            // starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, showing a toast for the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A null playlist counts as OFF, so the
            // first tap selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than the given
     * age; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long timeOfLastPlaylistUpdate) {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.action.LOAD", null, this, Radio52832_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio52832_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", timeOfLastPlaylistUpdate);

        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, scrolls to the
     * index savePosition stored, then runs any auto-play that was waiting for the list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio52832
            ));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is written by savePosition, so the list returns to where the user last left
        // it; it defaults to the first row.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int pos = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Auto-play needs both the playlist and the service; if either is missing it waits for the
        // service connection.
        if (playlist == null || audioService == null) {
            return;
        }

        // Uses the same stopped-or-paused-elsewhere rule as the service connection, so an existing
        // session of this playlist is not interrupted.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (!autoPlayPending) {
            return;
        }
        else {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                playTrack(0);
            }
        }

        autoPlayPending = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start; BIND_AUTO_CREATE creates the service if needed and the result
        // arrives in playlistConnection.
        if ((!serviceBound) && (!serviceStarted)) {
            serviceStarted = true;
            Intent svc = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
            bindService(svc, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null so the next start registers it again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Radio52832.AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcaster.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Radio52832.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once when the service is already bound; otherwise the
        // connection callback does it.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // After returning from the background an expandable playlist is brought up to date: if the
        // manager finished expanding, it expands again and saves; if it only saved, it reloads
        // with the one-day age.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio52832_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position and playback details on each pause, so they are on disk
        // before the activity can be killed.
        savePosition();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        // Only written when a track-info lookup is running, so onCreate can tell a running lookup
        // from none.
        if (pendingItem != null) {
            b.putParcelable("GettingTrackInfo", pendingItem);
        }

        b.putString("LastBad7Html", lastBadHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);

        b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        b.putBoolean("NeedRefreshAction", needRefresh);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);

        b.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving it.
        if ((playlistExpandable) && (!Radio52832_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both flags are reset so onStart binds again on the next start.
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running track-info lookup is cancelled so its callback does not show a dialog for a
        // destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            // Builds the share text: the service's now-playing text plus the stream URI for a
            // remote item; failing that, a description of the playlist's current item; failing
            // both, "listening to" with the app name. Example: now-playing "Evening Show" on a
            // remote item gives the listening_to text for it followed by a space and the item's
            // URI.
            case R.id.share: {
                String shareText = "";

                if ((audioService != null) && (audioService.hasTrack())) {
                    String desc = audioService.getNowPlayingText();
                    // The placeholder no_track text is not worth sharing, so it is skipped.
                    if ((desc != null) && (desc.length() > 0) && (!desc.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, desc);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeNowPlaying(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // The repeat options count as handled only when a playlist exists; otherwise the item
            // goes on to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Saves the scroll position first, because the reload replaces the list contents, then
            // expands the playlist again.
            case R.id.refresh: {
                savePosition();

                reloadPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio52832");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        // Anything not handled above is passed to the superclass.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon when sharing is enabled, and
        // removed otherwise.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now that refreshItem is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52832_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static config, asking about the "material" parent.
        return materialChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a pending sound request continues to the
        // storage permission step if writing is now allowed; otherwise the pending request is
        // cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermRequest != -1) && (pendingPermAction != -1)) {
                    requestSoundPermission(pendingPermRequest, pendingPermAction);
                }
            }
            else {
                pendingPermRequest = -1;
                pendingPermAction = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps the request code to a RingtoneManager type and, if storage access was granted, sets
        // the sound from the stored track index; a denial does nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingPermAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingPermAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingPermAction, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the result, so a later answer cannot reuse it.
        pendingPermRequest = -1;
        pendingPermAction = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Saves the first fully visible row along with the playlist's playback state name and current
     * index in this activity's own preferences.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }

        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is completely visible, for example when one row is taller than the
        // screen.
        if (pos == -1) {
            // Fall back to the first item
            pos = 0;
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before pausing continues.
                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and the service holds an
        // equivalent playlist; most playback UI updates depend on it.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Copies the service's title, position and play state into the controls, but only when the
     * service is playing this playlist.
     */
    private void updatePlaybackUi() {
        if ((audioService == null) || (!isPlayingThisPlaylist())) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is read only when no title view is cached; playTrack clears the cache to
            // force a fresh read after a track change.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTime(TimeFormatter.format(position));
            }
            else {
                setCurrentTime("0:00");
            }

            // Starts the one-second ticker only while playing; it stops itself once playback ends.
            if ((audioService.isPlaying()) && (currentTimeView != null)) {
                currentTimeView.postDelayed(progressTicker, 1000);
            }
        }
        else {
            setCurrentTime("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Sends the resource array ids to the manager so it rebuilds the playlist from them, expands
     * it and saves it to the JSON file; the shell playlist built here gives it the path, modes and
     * owner. The result arrives as PLAYLIST_EXPANDED.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio52832_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio52832/radio_playlist_175220_130378_52832";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio52832_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52832_track_files);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52832_track_titles);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52832_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52832_track_types);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio52832_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.action.SAVE", null, this, Radio52832_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio52832_playlist.json");
        // The playlist is handed over through a static on the manager, because the SAVE intent
        // carries only the file name.
        Radio52832_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        // A named preferences file separate from getPreferences, which savePosition uses; it holds
        // the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved preference, then the local playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the repeat mode to the service and the local playlist and saves it; a toast appears
     * only for a non-empty feedback text, so the menu paths that pass null change it silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's own playlist object,
     * which can be a different instance, then saves it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while this playlist is playing; otherwise play shows. Example:
        // playing=true with the service on another playlist still shows play.
        boolean visible = ((playing) && (isPlayingThisPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // A negative position, for a row with no track, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio52832");
    }

    /**
     * Moves the cursor, then starts the service at that index; if the adapter has no item there or
     * the service is not bound, only the cursor moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if ((item == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);

        audioService.playerType = 3;

        audioService.setAutoPlay(false);

        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", position);
        startService(startIntent);

        // Cleared so updatePlaybackUi reads the new track's title from the service.
        trackTitleView = null;

        // If not yet bound, the play intent is also used to bind, and the connection callback
        // refreshes the controls.
        if (!serviceBound) {
            serviceStarted = true;
            bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        // An invalid index leaves the menu empty.
        if ((playlist == null) || (!playlist.isValidIndex(index))) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Each entry uses the action as group id and the playlist index as item id;
            // onContextItemSelected reads them back in that form.
            menu.add(MENU_ITEM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone option also needs telephony, which hasPhoneService checks.
        if ((ringtoneAllowed) && hasPhoneService()) {
            menu.add(MENU_ITEM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(MENU_ITEM_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(MENU_ITEM_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(MENU_ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Items with no id (-1) carry no track index and are left to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case MENU_ITEM_RINGTONE: {
                if (!ringtoneAllowed) {
                    break;
                }

                // Setting a sound takes two permissions in turn: system write-settings first, then
                // storage; each path ends in setSoundFromTrack.
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
                } else {
                    requestSoundPermission(PERMISSION_REQUEST_RINGTONE, id);
                }

                break;
            }
            case MENU_ITEM_NOTIFICATION_SOUND: {
                if (!notificationAllowed) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, id);
                } else {
                    requestSoundPermission(PERMISSION_REQUEST_NOTIFICATION, id);
                }

                break;
            }
            case MENU_ITEM_ALARM_SOUND: {
                if (!alarmAllowed) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, id);
                } else {
                    requestSoundPermission(PERMISSION_REQUEST_ALARM, id);
                }

                break;
            }
            case MENU_ITEM_SHARE: {
                if (!shareAllowed) {
                    break;
                }

                // Shares a description of the chosen track, not of whatever is playing.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        String desc = describeNowPlaying(item);
                        if (desc.length() == 0) {
                            desc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, desc);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }
            case MENU_ITEM_TRACK_INFO: {
                if (playlist == null) {
                    break;
                }

                AudioItem item = playlist.getItem(id);
                if (item == null) {
                    break;
                }

                item.type.isLiveStream();

                // onPrepareDialog for the waiting dialog starts the lookup for pendingItem, so the
                // item must be set before showDialog.
                pendingItem = item;

                showDialog(DIALOG_WAITING_FOR_INFO);

                break;
            }
            case MENU_ITEM_ADD_TO_QUEUE: {
                if (playlist == null) {
                    break;
                }

                AudioItem item = playlist.getItem(id);
                if ((item == null) || (!item.isDownloadable()) || (item.type.isLiveStream())) {
                    break;
                }

                {
                    // Two separate request codes keep the play and load PendingIntents from
                    // replacing each other.
                    int intentCode = RequestCodes.next();

                    Playlist queuePlaylist = playlist;

                    String title = item.title;

                    // The play request is wrapped in a PendingIntent that the cache service fires
                    // after the download, with the playlist id, manager prefix and a load intent
                    // so the service can rebuild the playlist if it has none.
                    Intent serviceIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", id);
                    serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);

                    if (queuePlaylist != null) {
                        serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", queuePlaylist.id);
                    }

                    serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX", Radio52832_PlaylistManager.getPreferenceName());

                    if (title != null) {
                        if (!title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);
                        }
                    }

                    {
                        Intent loadIntent = Radio52832_PlaylistManager.createLoadIntent(this, "Radio52832_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    }

                    PendingIntent pendingIntent = PendingIntent.getService(this, intentCode, serviceIntent, 0);
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                        break;
                    }
                }

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio52832");

                break;
            }
            case MENU_ITEM_DOWNLOAD: {
                if (playlist == null) {
                    break;
                }

                AudioItem item = playlist.getItem(id);
                if ((item == null) || (!item.isDownloadable()) || (item.type.isLiveStream())) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(item.uri);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", item.uri);
                    intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                    startService(intent);
                }

                break;
            }
            case MENU_ITEM_DELETE_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist == null) || (audioCacheService == null)) {
                    break;
                }

                AudioItem item = playlist.getItem(id);
                if (item == null) {
                    break;
                }

                audioCacheService.cancelDownload(item.uri);
                break;
            }
            case MENU_ITEM_PLAY:
            case MENU_ITEM_PLAY_2: {
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio52832");

                break;
            }
            case MENU_ITEM_PAUSE: {
                // Pause and stop act only on the track the service is playing from this playlist.
                if ((audioService == null) || (playlist == null) || (!playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    break;
                }
                if (!playlist.isCurrentIndex(id)) {
                    break;
                }

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);

                break;
            }
            case MENU_ITEM_STOP: {
                if ((audioService == null) || (playlist == null) || (!playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    break;
                }
                if (!playlist.isCurrentIndex(id)) {
                    break;
                }

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);

                break;
            }
            case MENU_ITEM_REWIND: {
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                boolean changed = false;

                // For the current track the player seeks to 0 and the stored progress is reset;
                // for any other track only the stored progress is reset, which needs the cache
                // service.
                if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                    }

                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(id), 0);
                    changed = true;
                }

                // Redraws the list so rows show the reset progress.
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            case MENU_ITEM_CLEAR_CACHE: {
                if (playlist == null) {
                    break;
                }

                AudioItem item = playlist.getItem(id);
                if (item == null) {
                    break;
                }

                // Deletes the cached file directly through the bound service, or by a DELETE
                // intent when unbound.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(item.uri);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", item.uri);
                    startService(intent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that exist, falls back to the URI
     * when there is no title, appends the URI for remote items, and wraps the result in the
     * listening_to string. Example: title "Jazz", artist "Ana", year "1999" gives "Jazz (Ana,
     * 1999)".
     */
    private String describeNowPlaying(AudioItem item) {
        String desc = "";

        if ((item == null) || (item.title == null) || (item.title.length() <= 0)) {
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
                desc = item.uri;
            }
        }
        else {
            desc = item.title;

            {
                boolean addedInfo = false;
                String info = desc + " (";

                boolean hasArtist = ((item.artist != null) && (item.artist.length() > 0));
                boolean hasAlbum = ((item.album != null) && (item.album.length() > 0));
                boolean hasYear = ((item.year != null) && (item.year.length() > 0));

                // The brackets are added only when at least one detail exists, so "Jazz" alone
                // stays "Jazz".
                if (hasArtist || hasAlbum || hasYear) {
                    if (hasArtist) {
                        info += item.artist;

                        addedInfo = true;

                        if (hasAlbum) {
                            info += ", " + item.album;
                        }

                        if (hasYear) {
                            info += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        info += item.album;

                        addedInfo = true;

                        if (hasYear) {
                            info += ", " + item.year;
                        }
                    } else if (hasYear) {
                        info += item.year;

                        addedInfo = true;
                    }

                    info += ")";
                }

                if (addedInfo) {
                    desc = info;
                }
            }

            if (item.isRemote()) {
                if (desc.length() > 0) {
                    desc += " ";
                }

                desc += item.uri;
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Contents of the track-info dialog, filled by showTrackInfo, kept in the saved state and
     * drawn by onPrepareDialog.
     */
    int trackInfoScrollY;

    boolean showingTrackInfo;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The lookup running for the waiting dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask currentTask;

    /**
     * The track whose info is being fetched; non-null means a lookup is running and is kept in the
     * saved state.
     */
    AudioItem pendingItem;

    /**
     * False for null and for the stream URI whose last lookup returned no info, so that stream is
     * not queried again.
     */
    private boolean isDifferentFromLastBad(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Written from the lookup callback and read on the UI thread; holds the URI of the last stream
     * that returned empty info.
     */
    volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog clears showingTrackInfo on OK or cancel, so a later recreation does not
        // show it again.
        if (DIALOG_TRACK_INFO == id) {
            trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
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
        }
        else if (DIALOG_WAITING_FOR_INFO == id) {
            ProgressDialog proSyncDialogue = new ProgressDialog(this);
            proSyncDialogue.setMessage(getString(R.string.getting_track_info));
            proSyncDialogue.setIndeterminate(true);
            // Cancelling the wait stops the lookup and forgets the item, so a late result does not
            // open the info dialog.
            proSyncDialogue.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;

                        pendingItem = null;

                        removeDialog(DIALOG_WAITING_FOR_INFO);
                    }
                }
            });

            return proSyncDialogue;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section of the info dialog, with heading, divider and text, is shown only when its
        // string is non-empty and hidden otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAITING_FOR_INFO) {
            // Starts the lookup that fits the item: a stream query for live streams, an asset read
            // for bundled files, or a remote query otherwise. The callback hands the result to
            // showTrackInfo.
            final AudioItem item = pendingItem;

            if (item != null) {
                final boolean isStream = item.type.isLiveStream();

                // A stream whose last lookup came back empty goes straight to empty info without a
                // new query.
                if (isStream) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;

                        StreamInfoTask streamTask = new StreamInfoTask(
                                new TrackInfoTask.Callback()
                                {
                                    @Override
                                    public void onTrackInfo(TrackInfo trackInfo) {
                                        // An empty result records this URI as bad so the next
                                        // request skips the network.
                                        if ((trackInfo == null) || (trackInfo == TrackInfo.empty())) {
                                            lastBadHtml = item.uri;
                                        }
                                        showTrackInfo(item, trackInfo);
                                    }
                                }
                        );
                        currentTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        currentTask = task;
                        try {
                            String src = item.uri;
                            // The asset path is the playlist folder plus the item URI, or the URI
                            // alone when no folder is set. Example: folder "songs" and URI "a.mp3"
                            // open "songs/a.mp3".
                            String assetPath = playlist != null ? playlist.folder : null;
                            if ((assetPath == null) || ("").equals(assetPath)) {
                                assetPath = src;
                            } else {
                                assetPath += "/" + src;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WAITING_FOR_INFO);
                                        Alerts.Alert(Radio52832.this, android.R.drawable.ic_dialog_alert, item.title, getString(R.string.track_info_no_data), null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        currentTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without an item there is nothing to look up, so the user gets the same "no data"
                // alert and the event is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAITING_FOR_INFO);
                            Alerts.Alert(Radio52832.this, android.R.drawable.ic_dialog_alert, null, getString(R.string.track_info_no_data), null);
                        }
                    });
                }

                { Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)"); }
            }
        }
    }

    /**
     * Clears the running lookup, then on the handler thread replaces the wait dialog with the info
     * dialog. Empty info gives just the item title; otherwise the song title is added after a
     * blank line and the stream status block is filled.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        currentTask = null;
        pendingItem = null;

        if (handler == null) {
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING_FOR_INFO);

                    String desc;
                    String shoutcastInfo;

                    if ((trackInfo == null) || (trackInfo == TrackInfo.empty())) {
                        desc = item.title;
                        shoutcastInfo = "";
                    } else {
                        String nl = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            desc = item.title + nl + nl + trackInfo.getSongTitle();
                        } else {
                            desc = item.title;
                        }

                        // The status block has five lines: online or offline (status non-zero
                        // means online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcastInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoTitle = desc;
                    trackInfoShoutcast = shoutcastInfo;
                    // This path never fills artist, album or year, so they are cleared and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    { Analytics.trackEvent("Radio", "Show Track Info", isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html"); }
                }
            });
        }
    }

    /**
     * Ignores null or empty messages; otherwise reuses the one toast.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Also true when no TelephonyManager is available; false only when the phone type is NONE.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Stores the request, then acts at once if storage access is already granted; otherwise shows
     * a rationale or asks directly, and onRequestPermissionsResult completes the request.
     */
    private void requestSoundPermission(int permRequest, int id) {
        pendingPermRequest = permRequest;
        pendingPermAction = id;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                        // Uses the stored request code, because the dialog runs
                                        // after this method has returned.
                                        ActivityCompat.requestPermissions(Radio52832.this, permissions, pendingPermRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermRequest = -1;
                                        pendingPermAction = -1;
                                        break;

                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermAction = -1;
                            }
                        }
                );
            } else {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, permRequest);
            }
        }
        else {
            switch (permRequest) {
                case PERMISSION_REQUEST_RINGTONE:
                    setSoundFromTrack(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setSoundFromTrack(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setSoundFromTrack(id, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermRequest = -1;
            pendingPermAction = -1;
        }
    }

    /**
     * Stores the request and offers to open the system write-settings screen for this package;
     * onActivityResult picks up from there.
     */
    private void requestWriteSettingsPermission(int permRequest, int id) {
        pendingPermRequest = permRequest;
        pendingPermAction = id;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermAction = -1;
                                break;

                            default:
                                pendingPermRequest = -1;
                                pendingPermAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermAction = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, buttonListener)
                        .setNegativeButton(android.R.string.cancel, buttonListener)
                        .setOnCancelListener(cancelListener)
                        .create();

        dialog.show();
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) apps need no separate grant to change system settings, so this returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private void setTrackTitle(String status) {
        // statusText is stored even when the view is missing, so the title survives recreation
        // through the saved state.
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Zeroes the seek bar and time display, looking up the seek bar if it is not cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Makes the time visible again after stopping, since the blinker may have left it hidden;
        // without a time view nothing is stopped.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks, in order, external storage, the playlist, the index, that the item is not a live
     * stream and, for ringtones, telephony, then hands the item, its folder and sound type to the
     * ringtone service.
     */
    private void setSoundFromTrack(int index, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(index))
            item = playlist.getItem(index);

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getSoundTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case (RingtoneManager.TYPE_RINGTONE):
                resId = R.string.ringtone;
                break;

            case (RingtoneManager.TYPE_NOTIFICATION):
                resId = R.string.notification_sound;
                break;

            case (RingtoneManager.TYPE_ALARM):
                resId = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types are supported; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    // Hands the freshly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist updated) {
        // Nothing is done without a service or a new playlist.
        if ((audioService == null) || (updated == null)) {
            return;
        }

        Playlist current = audioService.getPlaylist();
        if (current != null) {
            Playlist.prepare();
            // If the service already holds this exact playlist no index remapping is needed; for a
            // different playlist the service is left alone and the method returns.
            if (!current.isEqualTo(playlist)) {
                if (!current.isSamePlaylist(updated)) {
                    return;
                }

                int currentIndex = current.getCurrentIndex();
                // When the service's index no longer points at the item it plays, the item is
                // found in the new list by equality and then by URI. Example: the playing item
                // moved from index 3 to 5, so the URI match gives 5.
                if ((currentIndex == -1) || (!AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem()))) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = updated.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = updated.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                // An index not found (-1) or out of range leaves the new playlist's cursor
                // unchanged.
                if (updated.isValidIndex(currentIndex)) {
                    updated.setCurrentIndex(currentIndex);
                }
            }

            // The new playlist takes over the service's playback state before it is handed over.
            updated.playbackState = audioService.getState();
        }
        audioService.setPlaylist(updated);
        audioService.playerType = 3;
    }

    /**
     * Mirrors service broadcasts into the controls, ignoring them unless the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");

                intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);

                // Each state sets the title, buttons, blinking and progress to match; afterwards
                // the list is redrawn so row indicators follow the state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // On stop, a real title is blanked while the no_track placeholder is kept.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; real text is blanked while the
                // service is stopped with a real title shown, matching the stop handling above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // Service errors are shown in the title line.
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Brings cache records in line with the files on disk and the service's playback, then redraws
     * the list if anything changed. The activity field must be set before execute, because
     * doInBackground reads it first.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio52832 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With no playlist or no bound cache service there is nothing to compare, so the
            // result is false.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                return new Boolean(false);
            }

            boolean canCache = NetworkState.isStorageReadable();
            boolean canQueue = NetworkState.isDownloadAllowed();

            boolean changed = false;

            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();

                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean samePlaylistItem = item.matches(currentItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem ci = activity.audioCacheService.getItem(uri);

                            // A record marked downloaded whose file is missing, or whose storage
                            // cannot be read, loses the flag.
                            if (ci.downloaded) {
                                boolean fileOk;

                                fileOk = (canCache) && (activity.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(ci.fileName)).exists());

                                if (!fileOk) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileOk;

                                fileOk = (canCache) && (activity.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(ci.fileName)).exists());

                                if (fileOk) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = ci.state;

                            // Queued items are queued again when downloads are allowed, except
                            // live streams and items that cannot be downloaded.
                            if ((canQueue) && (state == CacheItem.CacheState.QUEUED)) {
                                if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // Only the item the service is playing from this playlist may stay
                                // PLAYING or STREAMING; any other is set to STOPPED.
                                if ((!samePlaylist) || (!samePlaylistItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item takes the service's live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if ((samePlaylist) && (samePlaylistItem)) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service only the file checks run.
                int count = activity.playlist.size();

                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem ci = activity.audioCacheService.getItem(uri);

                            if (ci.downloaded) {
                                boolean fileOk;

                                fileOk = (canCache) && (activity.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(ci.fileName)).exists());

                                if (!fileOk) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileOk;

                                fileOk = (canCache) && (activity.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(ci.fileName)).exists());

                                if (fileOk) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean isCancelled = isCancelled();

            Boolean changed = (Boolean) result;
            // A cancelled or unchanged run leaves the list as it is.
            if ((!isCancelled) && (changed)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Handles the manager's results: a loaded or expanded playlist replaces the local one and goes
     * to the service and the list, a missing file starts a new expansion, and expansion errors
     * stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: the service counts as playing
                // this list when it has none or holds an equivalent one.
                boolean playingThisPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist servicePlaylist = Radio52832_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    // A loaded playlist always comes back with repeat OFF and the saved shuffle
                    // mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is saved right away through the manager.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }

            else if ("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file yet, so the playlist is built again from the resources.
                reloadPlaylist();
            }
            else if ("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, without saving, since the expand request already asked
                // the manager to save after expanding.
                boolean playingThisPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist servicePlaylist = Radio52832_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the spinner even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app175220.Radio52832.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant; only ERROR_EXPANDING stops the spinner.
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
