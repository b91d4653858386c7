/*
 * Shows a list of radio tracks and drives playback through a bound AudioService, keeping the list,
 * the play, pause and stop bar and the elapsed time in step with the service. The playlist is
 * either built at once from fixed resource arrays or, when expandable, loaded, expanded and saved
 * by the Radio100935_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns the service's state, position and text
 * broadcasts into UI updates, but only while the service holds this activity's playlist. Context
 * menu entries carry the track index as item id and the action as group id, and sound-setting
 * actions pass through a write-settings and storage permission chain that parks the request in
 * pendingRequestCode and pendingRequestGroup. Track info is fetched by a task started when the
 * progress dialog is prepared, then shown in a second dialog whose fields survive recreation
 * through the saved instance state.
 */
package com.mivorio.dev130378.app175220;

import android.app.Activity;
import android.app.AlarmManager;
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
 * The activity itself is the click listener for the player bar buttons. Through the three this
 * arguments given to AudioListAdapter in setupRecyclerList, it also receives track clicks and the
 * per-track context menu requests.
 */
public class Radio100935 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackMenuListener
{
    private static boolean debug = true;
    private static MivorioActivity.ActivityConfig parentLinker = new MivorioActivity.ActivityConfig();

    int appNameResId = -1;
    private int toolbarColor;
    private String statusText;

    /**
     * Holds one of the PERMISSION_* codes while a ringtone, notification or alarm request waits
     * for a permission screen or dialog, and -1 when nothing waits. The result handlers and the
     * dialog cancel paths put it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index picked in the context menu while a sound request waits, and -1
     * otherwise. setRingtoneFromItem later reads it as that index.
     */
    private int pendingRequestGroup = -1;

    // For Context Menu
    private static final int GROUP_DO_NOTHING = -1;
    /**
     * Menu group ids for track context items. Each entry is added with the group set to the action
     * and the item id set to the track index. onContextItemSelected switches on the group and
     * reads the index back from the item id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_GET_TRACK_INFO = 6;
    private static final int GROUP_PLAY_TRACK = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_START_TRACK = 14;
    private static final int GROUP_START_CACHED_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_RESET_TRACK = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Ids for the managed dialogs used with showDialog and removeDialog. Preparing
     * DLG_GETTING_TRACK_INFO is what starts a track info fetch, and its result opens
     * DLG_TRACK_INFO.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Classes for connecting and receiving data from services
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. The download and delete paths call it directly when it is
     * set and otherwise send start-command intents to AudioCacheService. Cancelling a download
     * needs it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private Toast toast = null;
    private boolean cacheBound;
    /**
     * Cache synchronisation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Local broadcasts from the audio, ringtone and playlist services arrive through this manager.
     * Receivers are registered in onStart and removed in onStop, so broadcasts only update the UI
     * while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;

    // Toolbar
    private int primaryColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    // MusicControls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView titleView;
    private TextView timeCurrentView;

    private SeekBar seekBar;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested, so onStart does not issue a second bindService while one is
     * pending. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Blink phase of the elapsed time: false means the next blinker run hides the text, and true
     * means it shows it.
     */
    private boolean trackInfoBlink = false;
    /**
     * Created with the activity, so it posts to the main thread's looper. It runs dialog and toast
     * work from task callbacks, and from onPrepareDialog after the current call returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate; it stays -1 when no display was found.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. Whichever of
     * onServiceConnected or setupRecyclerList first has both a service and a playlist consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is started once the service and the playlist are both present; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track whose info is being fetched. It is saved under GettingTrackInfo so a recreated
     * activity knows a fetch was under way. It is cleared when info is shown, when the fetch fails
     * or is cancelled, and when the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * Uri of the last live stream whose info fetch gave TrackInfo.empty(). isNewTrackInfoHtml
     * refuses to fetch that uri again. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;
    /**
     * True while the DLG_TRACK_INFO dialog is up. Its OK and cancel handlers clear it, and
     * onCreate uses it to choose an immediate playlist reload.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info text. It is saved only while the dialog is showing and
     * reset to 0 for each new info.
     */
    int trackInfoScrollY;
    /**
     * Remembers a request to show refresh progress made before refreshItem existed.
     * onCreateOptionsMenu expands the action when it sees the flag, and the flag survives
     * recreation as StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist comes from the playlist manager rather than fixed resource arrays. It
     * decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    // Playlist
    private Playlist playlist;
    private CacheTask playlistLoader;
    /**
     * Refresh menu item, null before the menu is created or when refresh is removed.
     * expandRefreshAction and collapseRefreshAction act on it.
     */
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Running info fetch. It is cancelled from the progress dialog's cancel handler and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of the info dialog. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Binding to AudioService. On connect it takes the service reference, aligns the service's
     * playlist with this one, and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, whose serviceRef gives the service instance;
            // the code below still checks that reference for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the playlists. A non-empty service playlist that is the same as this one
            // replaces the local instance. A missing or empty service playlist is replaced by the
            // local one. A different non-empty playlist is left in place.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps its current index and state. The
                    // adapter is pointed at it so the rows show that state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play only interrupts a stopped service, or a paused one holding another
                // playlist. The request is consumed either way.
                if (autoPlayTrack >= 0) {
                    boolean isCorrectPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: the service is paused on this playlist and autoPlayTrack is 3.
                    // isCorrectPlaylist is true, so nothing plays, and track 3 is still dropped.
                    if (audioService.isStopped()
                            || audioService.isPaused() && !isCorrectPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here skips the autoPlayPending branch, which has just been cleared
                    // anyway.
                    return;
                }
                // Unlike setupRecyclerList, this path starts track 0 without checking the service
                // state.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. While it is connected, the context menu and CacheSyncTask call
     * the service directly instead of sending start commands.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio100935_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // playlistLoader is dropped together with the connection.
            playlistLoader = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the elapsed time between visible and invisible. Starting from
            // trackInfoBlink false, the first run hides the time and the second shows it again.
            if (timeCurrentView != null) {
                if (trackInfoBlink) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                trackInfoBlink = !trackInfoBlink;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It stops rescheduling as soon as
     * isPlaying is false, so a paused or stopped service leaves the last value on screen.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position, so the bar is set to -1 and the text
                    // shows 0:00. Any other value, for example 65000, is passed to
                    // TimeFormatter.format for the text.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on the seek bar; the 1000 ms delay gives one
                        // update per second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Same update without a seek bar; the next tick is posted on the time view
                // instead.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Layout overrides
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLinker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100935_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the player bar and the list, and restores the dialog, title and refresh state saved
     * by onSaveInstanceState. It then reads the auto-play extra and either starts the playlist
     * manager or builds the fixed playlist at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100935_activity_title);

        // Player
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        // The player bar layout is inflated into the stub. If inflation gives no view, the stub is
        // hidden so it takes no space.
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id given in radio_controls instead of taking
            // one from the stub.
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not already held. It is then given this activity
        // as its click listener, and onClick dispatches by view id.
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

        // Track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes do not change its own size, so it
        // need not relayout itself for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name's resource as not yet resolved.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore the track info state.
        boolean oldTrackInfo = false;
        // The keys here mirror those written in onSaveInstanceState; missing keys give false, null
        // or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            oldTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means an info fetch was interrupted. That counts like an open
            // info dialog when choosing how to load the playlist.
            oldTrackInfo = oldTrackInfo || (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null status is written back to the title.
            if (statusText != null) {
                setTitleText(statusText);
            }
            // These three flags restore the refresh menu state; onCreateOptionsMenu reads them
            // when the menu is built.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent. A value of 0 or more is played once the service and the
            // playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the playlist manager is already loading, no new request is sent; the result will come
        // back through PlaylistManagerReceiver.
        if (!Radio100935_PlaylistManager.isLoading(this)) {
            // Decided from the track types and files arrays. Expandable lists are built by the
            // manager service and saved as Radio100935_playlist.json.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio100935_track_types, R.array.Radio100935_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // While track info is involved the saved playlist is reloaded at once;
                // otherwise a saved copy up to a day old is accepted.
                if (showingTrackInfo || oldTrackInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(24 * AlarmManager.INTERVAL_HOUR);
                }
            } else {
                // Non-expandable lists are built here directly from the four resource arrays, so
                // the list can be shown without waiting for a service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio100935/radio_playlist_175220_130378_100935";
                Playlist.PlaylistExpander withTracks = expander
                        .addTracks(
                                this,
                                R.array.Radio100935_track_files,
                                R.array.Radio100935_track_titles,
                                R.array.Radio100935_track_descriptions,
                                R.array.Radio100935_track_types);
                // The settings match those in expandPlaylist: source AUTOMATIC, shuffle from
                // getPlaylistMode, repeat off, and this class as owner.
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                setupRecyclerList();
            }
        } else {
            // On a fresh start the expandable flag is worked out here; after recreation the
            // restored value is kept. refreshNeeded follows it, so only expandable lists get a
            // refresh item.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio100935_track_types, R.array.Radio100935_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion that is already running shows the refresh progress, or records the
            // request in progressWhenReady if the menu is not built yet.
            if (Radio100935_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Advertising
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);

        // When no display is returned, rotation stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means there is no theme pair colour yet, so colours come from the toolbar theme;
        // onToolbarSwatchReady repaints later.
        applyToolbarColors(-1);
    }

    /**
     * Called with colours taken from the toolbar. A primaryColor of -1 leaves the player bar
     * background unchanged. themePairColor is passed on to applyToolbarColors, where -1 again
     * means falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int themePairColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(themePairColor);
    }

    /**
     * Works out the foreground colour for the player bar. It tints the play, pause and stop icons
     * and the title and time text with that colour.
     */
    private void applyToolbarColors(int themePairColor) {
        // With no pair colour, the text colour that fits the toolbar theme colour is used. If the
        // theme attribute is unset (0), the previous primaryColor stays.
        if (themePairColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            primaryColor = themePairColor;
        }

        // tintColor starts as primaryColor and becomes the theme's accent for it when a toolbar
        // theme exists.
        tintColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, toolbarTheme), primaryColor);
        }

        // Views are looked up fresh into locals, so this works before the button fields are
        // filled.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with primaryColor.
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reloads the content ad into the same container after the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);
    }

    // Content stuff
    private void loadPlaylist(long debounceMilliseconds) {
        // Asks the playlist manager to read Radio100935_playlist.json, accepting a saved copy no
        // older than the given age in milliseconds. The outcome comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
        Intent intent =
                new Intent("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.action.LOAD",
                        null, this, Radio100935_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME",
                "Radio100935_playlist.json");
        // The age travels as the MAX_AGE_MILLISECS extra. Callers pass 0 or 24 *
        // AlarmManager.INTERVAL_HOUR, which is 24 * 3,600,000 = 86,400,000 ms.
        intent.putExtra(
                "com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", debounceMilliseconds);
        startService(intent);
    }

    /**
     * Rebuilds the expandable playlist. A template with path, source, shuffle, repeat and owner is
     * handed to the manager, the four resource array ids go with the EXPAND command, and the
     * manager is asked to save the result. Completion arrives as PLAYLIST_EXPANDED, which replaces
     * the playlist and collapses the refresh action.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio100935_PlaylistManager.class);
        // The template carries no tracks; the manager receives the resource ids below instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio100935/radio_playlist_175220_130378_100935";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The template is handed over through a static setter before startService, so it is in
        // place when the command is issued.
        Radio100935_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100935_track_files);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100935_track_titles);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100935_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100935_track_types);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME",
                "Radio100935_playlist.json");
        // The manager is asked to save after expanding. The PLAYLIST_EXPANDED handler, unlike
        // PLAYLIST_LOADED, sends no separate save.
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Refresh progress shows until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
        // collapses it.
        expandRefreshAction();
    }

    /**
     * Shows the current playlist in the list and restores the saved scroll position. When a
     * service and a playlist are both ready, it also runs any pending auto-play.
     */
    private void setupRecyclerList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            // Attach the adapter that shows the playlist tracks
            AudioListAdapter adapter =
                    new AudioListAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio100935);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Per-activity preferences. listIndex is the first fully visible row stored by
        // savePosition, or 0 if nothing was stored.
        SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same auto-play rule as onServiceConnected, for the case where the playlist arrives after
        // the service.
        if (playlist != null && audioService != null) {
            boolean isCorrectPlaylist = false;
            if (autoPlayTrack >= 0) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                isCorrectPlaylist = playlist.isSamePlaylist(loadedPlaylist);
                // Example: the service is stopped and autoPlayTrack is 2, so track 2 plays and
                // autoPlayTrack returns to -1. With the service playing anything, nothing plays,
                // but the request is still dropped.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isCorrectPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                isCorrectPlaylist = playlist.isSamePlaylist(loadedPlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !isCorrectPlaylist) {
                    playTrack(0);
                }
            } else {
                // No auto-play was requested, so there is nothing more to do.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the text as statusText, which is saved across recreation, and shows it in the title
     * view when one exists.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks the time view up on first use; when the layout has none, the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // List
    @Override
    public final void onTrackClick(final int trackIndex) {
        // Negative indexes are ignored before any playback or analytics work.
        if (trackIndex < 0) {
            return;
        }
        // Analytics is recorded after playTrack, even if playTrack found no item or no service.
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio100935");
    }

    /**
     * Makes the index current in the playlist. Then, if the adapter has an item there and the
     * service is known, it pushes the playlist to the service and sends the play command for that
     * index. Without a service, only the current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is only checked for null; the play command carries just the index.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist before the command, so the index refers to it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing titleView makes refreshPlaybackUi, here or on the next service
                // connection, write the service's now-playing text into the title.
                titleView = null;

                // When not bound, the same intent is used for bindService; the connection callback
                // then refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(
                            intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Builds the context menu for one row; each entry uses the action as its group and the track
     * index as its item id.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // An invalid index gives an empty menu without a header.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the playlist has an item at this index.
                menu.add(GROUP_GET_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Options that are not allowed are left out.
            if (ringtoneAllowed && hasPhoneService()) {
                // Ringtone also needs phone service; notification, alarm and share depend only on
                // their flags.
                menu.add(
                        GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(
                        GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Binds to AudioService if it is neither bound nor binding, and registers the three local
     * receivers; onStop undoes both.
     */
    @Override
    protected void onStart() {
        super.onStart();

        PlayerType tempPlayerType = PodcastPreferences.getPlayerType(this);
        this.playerType = tempPlayerType;

        // BIND_AUTO_CREATE creates the service if it is not running. The START action and player
        // type 3 go with the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls it, so start and stop stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Catches up with state changes that happened while the receivers were unregistered.
        refreshPlaybackUi();
    }

    // Show state on labels and set current track, if any.
    private void refreshPlaybackUi() {
        // Acts only when the service holds this activity's playlist; otherwise the bar is left as
        // it is.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is only written when titleView was cleared, which playTrack and onStop
                // do to force a refresh.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();

                // -1 means there is no position; it is shown as 0:00.
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                // Starts the once-a-second updater while playing; the first tick is 1000 ms away.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // updatePlayPauseButtons checks the playlist again and swaps which of play and pause
            // is visible.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause while the service plays this playlist and play otherwise, so exactly one of the
     * two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing is true but the service holds another playlist, so playstate is false
        // and the play button shows.
        boolean playstate = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playstate) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playstate) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports whether the device has a phone radio; a null TelephonyManager counts as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True when the service holds a playlist that isSamePlaylist accepts as this one, whether or
     * not audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        boolean playlistPlaying = (audioService != null && playlist != null
                && playlist.isSamePlaylist(
                audioService.getPlaylist()));
        return playlistPlaying;
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds from the audio service,
     * unregisters every receiver and drops view references, so no broadcasts reach the UI while
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Sends no further save while the manager is still saving.
            if (!Radio100935_PlaylistManager.isSaving(this)) {
                savePlaylistToDisk();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only when bound. The binding flag is cleared with it, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these makes the next refresh look the views up again. A null titleView also
        // makes refreshPlaybackUi rewrite the title.
        titleView = null;
        seekBar = null;

        // Closes any refresh progress spinner and drops a pending request held in
        // progressWhenReady.
        collapseRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through its static setter, then sends the SAVE
     * command for Radio100935_playlist.json. The PLAYLIST_SAVED reply is received but changes
     * nothing.
     */
    private void savePlaylistToDisk() {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.action.SAVE", null,
                this, Radio100935_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME",
                "Radio100935_playlist.json");
        Radio100935_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the track info, dialog, title and refresh-menu state under the keys that onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is only written when set; otherwise onCreate reads null for it.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise onCreate
        // falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed according to the manager's
     * last status. EXPANDED runs expandPlaylist again, SAVED reloads with the one-day age limit,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio100935_PlaylistManager.readStatus(this);
            boolean needsLoad = status == PlaylistStatus.SAVED;
            boolean needsExpand = status == PlaylistStatus.EXPANDED;
            if (needsExpand) {
                expandPlaylist();
            } else if (needsLoad) {
                loadPlaylist(24 * AlarmManager.INTERVAL_HOUR);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback index are written on each pause, so setupRecyclerList can
        // scroll back on the next start.
        savePosition();
        retainingInstance = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance stays true from this call until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the two managed dialogs. removeDialog on either one discards it, so the next
     * showDialog calls this method again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DLG_TRACK_INFO: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog =
                        new android.support.v7.app.AlertDialog.Builder(
                                this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(
                                        android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                // Closing by OK and closing by cancel both clear
                                                // showingTrackInfo, which onSaveInstanceState
                                                // stores.
                                                showingTrackInfo = false;
                                            }
                                        }).setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public final void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;
            }
            case DLG_GETTING_TRACK_INFO:
                // Indeterminate spinner shown while the fetch started in onPrepareDialog runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch and removes the dialog; when no
                        // task is running, the cancel does nothing further.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                // Other ids go to the base Activity.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group carries the action, as set in
        // onCreateTrackMenu.
        int trackIndex = item.getItemId();

        // An item id of -1 is not treated as a track and goes to the superclass.
        if (trackIndex == GROUP_DO_NOTHING) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // The three sound actions differ only in the PERMISSION_* code. With write-settings
            // access granted they go on to the storage permission step; otherwise the system
            // settings screen is offered first.
            case GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(PERMISSION_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, trackIndex);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(
                                PERMISSION_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(PERMISSION_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM, trackIndex);
                    }
                }
                break;
            // Shares the row's now-playing text as plain text. An error toast is shown when the
            // playlist or the item is missing.
            case GROUP_SHARE:
                Intent shareIntent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            String currentTrack = buildNowPlayingText(currentItem);
                            // If the text is empty, a listening-to message with the app name is
                            // used instead.
                            if (currentTrack.length() == 0) {
                                currentTrack = getString(R.string.listening_to, AppInfo.getAppName(
                                        this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        // Returns once the share activity is launched; the failure paths fall
                        // through to the common return true.
                        return true;
                    }
                }
                break;
            // Stores the track and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case GROUP_GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        final boolean isLiveStream = track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // For a downloadable, non-live track, a play command is wrapped in a PendingIntent and
            // handed to the cache service as the auto-play intent of a download.
            case GROUP_PLAY_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes.next keep each PendingIntent
                        // separate. With flags 0, a matching existing PendingIntent would
                        // otherwise be returned with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent play = new Intent(
                                "com.mivorio.dev130378.app175220.audio.action.PLAY",
                                null, this, AudioService.class);
                        play.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", trackIndex);
                        play.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            play.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        play.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio100935_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);
                        }
                        // The play command also carries a PendingIntent that asks the playlist
                        // manager to load Radio100935_playlist.json, along with the playlist id
                        // and the manager's key prefix.
                        Intent reloadPlaylist = Radio100935_PlaylistManager.createLoadIntent(
                                this, "Radio100935_playlist.json");
                        play.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), reloadPlaylist, 0));
                        PendingIntent autoPlay =
                                PendingIntent.getService(this, requestCode, play, 0);
                        // A null PendingIntent stops here with a toast, and no download starts.
                        if (autoPlay == null) {
                            Toast.makeText(
                                    this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                        // A bound cache service downloads directly; otherwise a DOWNLOAD command
                        // carrying the same uri and auto-play intent is started.
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                    audioItem.uri, false, true, autoPlay);
                        } else {
                            Intent download = new Intent(
                                    "com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra(
                                    "com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                            download.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", autoPlay);
                            startService(download);
                        }
                        // Analytics is recorded once the download-and-play request has been sent.
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio100935");
                        return true;
                    }
                }
                break;
            // Queues a download without auto-play for a downloadable, non-live track, either
            // directly or through a DOWNLOAD command.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent download = new Intent(
                                "com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                        download.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                        startService(download);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the action is ignored but still
            // reported as handled.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both start groups behave like a row tap.
            case GROUP_START_TRACK:
            case GROUP_START_CACHED_TRACK:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio100935");
                return true;
            // Pause acts only when the row is the current track of the playlist the service holds;
            // otherwise nothing is sent.
            case GROUP_PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isTrackPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pause = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pause);
                        return true;
                    }
                }
                break;
            // Stop follows the same rule as pause and only targets the service's current track of
            // this playlist.
            case GROUP_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isTrackPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stop = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stop);
                        return true;
                    }
                }
                break;
            // Resets the row's saved progress to 0 in the cache service. If it is the playing
            // track, the player is also sought to 0. The list is redrawn when anything changed.
            case GROUP_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isTrackPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // A playing track is rewound even without a cache service.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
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
            // Removes the cached file for the row, either directly through the bound service or
            // with a DELETE command.
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent delete = new Intent(
                                "com.mivorio.dev130378.app175220.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                        startService(delete);
                        return true;
                    }
                }
                break;
            // Unknown groups go to the superclass; each group above ends as handled.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Used as pendingRequestCode values and as the request codes of the storage permission
     * request, so onRequestPermissionsResult can map them back to a ringtone type.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * Receives the storage permission answer. When granted, it sets the sound type matching the
     * request code for the track index kept in pendingRequestGroup. In every case it clears the
     * pending pair.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                // An empty grantResults, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestGroup, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestGroup, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestGroup, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestGroup = -1;
    }

    /**
     * Write-settings access needs explicit approval from API 23 (M) on; below that the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the request and asks whether to open the system screen for write-settings access. OK
     * starts that screen with PERMISSION_WRITE_SETTINGS_RESULT, while Cancel or dismissing clears
     * the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingGroup) {
        pendingRequestCode = requestCode;
        pendingRequestGroup = pendingGroup;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings page for this app.
                                settings.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
                                startActivityForResult(settings, PERMISSION_WRITE_SETTINGS_RESULT);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestGroup = -1;
                    }
                }
        );
    }

    /**
     * Second step of setting a sound. With storage permission already granted, the sound is set at
     * once and the pending pair is cleared. Otherwise the permission is requested, after an
     * explanation dialog when the system suggests one, and onRequestPermissionsResult finishes the
     * job.
     */
    private void setRingtoneAfterPermission(int requestCode, int pendingGroup) {
        pendingRequestCode = requestCode;
        pendingRequestGroup = pendingGroup;

        if (PackageManager.PERMISSION_GRANTED == ContextCompat
                .checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // pendingRequestCode was just set from requestCode, so this switch picks the ringtone
            // type for it.
            switch (pendingRequestCode) {
                case PERMISSION_RINGTONE:
                    setRingtoneFromItem(pendingRequestGroup, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION: {
                    setRingtoneFromItem(pendingRequestGroup, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_ALARM: {
                    setRingtoneFromItem(pendingRequestGroup, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRequestGroup = -1;
            return;
        }
        // The system suggests a rationale when the user denied the permission before without
        // choosing not to be asked again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The request code is the pending PERMISSION_* value, so the
                                    // result handler maps it back to a type.
                                    ActivityCompat.requestPermissions(
                                            Radio100935.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Fall through
                                default: {
                                    pendingRequestCode = -1;
                                    pendingRequestGroup = -1;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestGroup = -1;
                        }
                    }
            );
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Builds a two-button dialog. The same click listener handles OK and Cancel and tells them
     * apart by the button argument, and the cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns the localised name of a RingtoneManager type for error messages; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Checks storage, playlist, index, stream type and phone support, then asks SetRingtoneService
     * to set the track as the given sound type. Each failed check ends with a toast instead.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        // Any state other than MEDIA_MOUNTED, including read-only storage, stops here.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            // An invalid index leaves item null, which shows the could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                // Live streams are refused with a toast naming the sound type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // Only the ringtone type needs a phone radio; notification and alarm sounds still
                // go ahead.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // The item, the playlist folder and the type travel as extras. SetRingtoneReceiver
                // listens for the service's RINGTONE_SET and ERROR broadcasts.
                Intent setRingtoneIntent =
                        new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra(
                        "com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra(
                        "com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra(
                        "com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Formats an item as its title, then artist, album and year in parentheses, then the uri for
     * remote items, and wraps the result in the listening_to string. Example: title Song, artist
     * Band, no album, year 1999, not remote gives Song (Band, 1999). An item without a title uses
     * its uri alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String titleText = item.title;
            if (titleText != null && titleText.length() > 0) {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;

                boolean hasThirdParty = false;

                boolean hasArtist = (artistText != null && artistText.length() > 0);
                boolean hasAlbum = (albumText != null && albumText.length() > 0);
                boolean hasYear = (yearText != null && (yearText.length() > 0));

                hasThirdParty = hasArtist || hasAlbum || hasYear;

                StringBuilder title = new StringBuilder();
                title.append(titleText);
                // Later parts follow the first present part after commas; with only an album and a
                // year it reads (Album, 1999).
                if (hasThirdParty) {
                    title.append(" (");
                    if (hasArtist) {
                        title.append(artistText);
                        if (hasAlbum) {
                            title.append(", ");
                            title.append(albumText);
                        }
                        if (hasYear) {
                            title.append(", ");
                            title.append(yearText);
                        }
                    } else {
                        if (hasAlbum) {
                            title.append(albumText);
                            if (hasYear) {
                                title.append(", ");
                                title.append(yearText);
                            }
                        } else if (hasYear) {
                            title.append(yearText);
                        }
                    }
                    title.append(")");
                }
                // Remote items also show their uri; the space is only added when text came before
                // it.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title.append(" ");
                    }
                    title.append(item.uri);
                }
                nowPlayingText = title.toString();
            } else {
                String uriText = item.uri;
                if (uriText != null && uriText.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The text is always passed through listening_to, so a null item still yields that format
        // string with an empty argument.
        int messageId = R.string.listening_to;
        return getString(messageId, nowPlayingText);
    }

    /**
     * Share is pinned to the action bar with an icon when shareVisible is set. The refresh item is
     * kept only when refreshNeeded is set, and is then stored in refreshItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is carried out now.
            if (progressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean created = super.onCreateOptionsMenu(inflater, menu, true);
        return created;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean value = super.onPrepareOptionsMenu(menu);
        return value;
    }

    /**
     * Shows refresh progress by expanding the action view, or records the request in
     * progressWhenReady when the menu item is not there yet.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if one is present, and always drops any pending progress request.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Cancels any info fetch and drops the pending item and the service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles player and playlist menu commands. Items left unhandled, including both shuffle
     * choices, are passed to the superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Stop is sent only if the service reference exists; the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Shuffle is stored in both playlists and in preferences. handled stays false so the
            // superclass also sees the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The list position is saved before the playlist is rebuilt.
            case R.id.refresh:
                savePosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio100935");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            // Repeat items act only when a playlist exists; without one they are passed to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Shares what the service is playing, or the playlist's current item if the service
            // has no track. Otherwise it falls back to a listening-to message with the app name.
            case R.id.share:
                String nowPlayingText = "";
                boolean mediaIsPlaying = audioService != null && audioService.hasTrack();
                if (mediaIsPlaying) {
                    AudioItem selectedTrack = null;
                    String playingTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (playingTitle != null && playingTitle.length() > 0
                            && !playingTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, playingTitle);
                    }
                    selectedTrack = audioService.getCurrentItem();
                    // Remote tracks add their uri after the text, separated by a space when text
                    // exists.
                    if (selectedTrack != null && selectedTrack.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += selectedTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps its result in listening_to.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items return whatever the superclass reports.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's, and saves its name as
     * PLAYLIST_MODE. It toasts the message if one is given: the menu passes null and the shuffle
     * indicator passes a text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Save shuffle mode
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast instance is reused and given the new text each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist and saves its name as
     * REPEAT_MODE. Lists that arrive through PlaylistManagerReceiver are still set to OFF there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Save repeat mode
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills a dialog each time it is shown: the info dialog from the trackInfo fields, and the
     * progress dialog by starting the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO:
                // Nothing is filled when showingTrackInfo is false or the view is gone.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleText;
                        // An empty title shows the no-title text rather than a blank line.
                        if (trackInfoTitle == null ||
                                trackInfoTitle.length() == 0) {
                            titleText = getString(R.string.track_has_no_title);
                        } else {
                            titleText = trackInfoTitle;
                        }
                        titleTextView.setText(titleText);
                    }
                    View artistHeadingView = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView artistTextView = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section hides its heading, divider line and text together when
                    // its value is null or empty. showTrackInfo sets artist, album and year to
                    // empty strings, so after it those three sections are hidden.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(
                            R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(
                            R.id.album_line);
                    TextView albumTextView = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(
                            R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(
                            R.id.year_line);
                    TextView yearTextView = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    // The description section also restores the saved scroll position.
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog content has been
                                // laid out; before layout there is no range to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case DLG_GETTING_TRACK_INFO:

                // The track to fetch comes from pendingItem, set by the context menu or restored
                // after recreation.
                final AudioItem track = pendingItem;
                if (track != null) {
                    // Live streams use StreamInfoTask with the stream uri, except for a uri that
                    // already returned empty info.
                    if (track.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(track.uri)) {
                            pendingItem = track;
                            TrackInfoTask.Callback streamCallback =
                                    new TrackInfoTask.Callback() {
                                        public void onTrackInfo(
                                                final TrackInfo trackInfo) {
                                            // A page that gave no info is kept as bad, so it is
                                            // not fetched again.
                                            if (trackInfo == TrackInfo.empty()) {
                                                lastBadHtml = track.uri;
                                            }
                                            showTrackInfo(track, trackInfo);
                                        }
                                    };
                            StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(streamCallback);
                            trackInfoTask = streamInfoTask;
                            // The callback shows the result through showTrackInfo, which closes
                            // this progress dialog.
                            streamInfoTask.execute(new String[]{track.uri});
                        } else {
                            // A 7.html that failed before is not requested again.
                            showTrackInfo(track, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = track;
                        final TrackInfoTask.Callback taskCallback =
                                new TrackInfoTask.Callback() {
                                    public void onTrackInfo(
                                            final TrackInfo trackInfo) {
                                        showTrackInfo(track, trackInfo);
                                    }
                                };
                        // Asset tracks are opened as file descriptors from the app's assets, under
                        // the playlist folder when one is set.
                        if (track.isAsset()) {
                            AssetTrackInfoTask assetInfoTask =
                                    new AssetTrackInfoTask(taskCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetLocation = track.uri;
                                // Example: folder radio and uri a.mp3 give radio/a.mp3; an empty
                                // or null folder keeps a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetLocation = folder + "/" + assetLocation;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetLocation);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A missing asset clears the fetch state and reports the failure
                                // with the track title.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Posting lets the removal run after the current showDialog
                                    // call has finished.
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DLG_GETTING_TRACK_INFO);
                                            Toast.makeText(
                                                    Radio100935.this,
                                                    getString(
                                                            R.string.unable_to_fetch_metadata,
                                                            track.title),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are fetched from their uri by RemoteTrackInfoTask.
                            RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(taskCallback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the dialog is closed and
                    // an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DLG_GETTING_TRACK_INFO);
                                Toast.makeText(
                                        Radio100935.this,
                                        getString(
                                                R.string.unable_to_fetch_metadata, ""),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * True for any non-null uri other than the last one whose info came back empty; null never
     * counts as new.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Ends a fetch. It clears the task and the pending item, then on the main thread closes the
     * progress dialog, fills the trackInfo fields and shows DLG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    String shoutcastMetadata;
                    // No info keeps just the item title and an empty metadata section. The match
                    // against empty() uses reference equality.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastMetadata = "";
                    } else {
                        // Example with a song: item Station and song Tune give Station, then a
                        // blank line, then Tune, using the system line separator.
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title + separator + separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Metadata lines are built one per line: online when status is non-zero
                        // and offline otherwise, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcastMetadata =
                                getString(trackInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                        + separator
                                        + getString(
                                        R.string.metadata_current_listeners,
                                        Integer.valueOf(trackInfo.currentListeners),
                                        Integer.valueOf(trackInfo.uniqueListeners))
                                        + separator
                                        + getString(
                                        R.string.metadata_peak_listeners,
                                        Integer.valueOf(trackInfo.peakListeners))
                                        + separator
                                        + getString(
                                        R.string.metadata_max_listeners,
                                        Integer.valueOf(trackInfo.maxListeners))
                                        + separator
                                        + getString(
                                        R.string.metadata_bitrate,
                                        Integer.valueOf(trackInfo.bitrate));
                    }

                    trackInfoShoutcast = shoutcastMetadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new info starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    // The label is checked after any lastBadHtml update, so a stream that just
                    // came back empty is reported as Invalid 7.html.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Request code for the write-settings screen, kept apart from the PERMISSION_* codes 1 to 3.
     */
    private static final int PERMISSION_WRITE_SETTINGS_RESULT = 50;

    /**
     * Called when returning from the write-settings screen. If access is now granted, the parked
     * request continues with setRingtoneAfterPermission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS_RESULT: {
                if (canWriteSettings()) {
                    // Both values must still be parked; a cleared pair means the request was
                    // abandoned.
                    if (pendingRequestCode != -1 && pendingRequestGroup != -1) {
                        setRingtoneAfterPermission(pendingRequestCode, pendingRequestGroup);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestGroup = -1;
                }
                break;
            }
            default: {
                // Do nothing.
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches player bar clicks by view id; ids not listed are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            switch (id) {
                case R.id.play:
                    if (audioService != null) {
                        // Play gives the service this playlist, then sends the playlist's current
                        // index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio100935");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // If the service plays this playlist, it is asked to change track. Otherwise
                    // only the playlist's current index moves, and the list is redrawn to show it.
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(
                                audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(
                                audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // A local step counts as a manual advance.
                        Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                        playlist.next(advanceReason);
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles from the stored mode: SEQUENTIAL becomes SHUFFLE, and
                    // anything else becomes SEQUENTIAL.
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // The repeat mode starts from the playlist's current mode.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
                    // to OFF, each with its own toast.
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 if none, in the activity's own preferences. It also
     * stores the playlist's playback state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is fully visible, for example in an empty
            // list.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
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
     * Background pass that brings cache records in line with the files on disk and with what the
     * service plays. It returns whether any record changed, so the list can be redrawn. It reads
     * the playlist and the services through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100935 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a cache service, nothing is checked and false is returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean connected = NetworkState.isConnected();
                boolean unmetered = NetworkState.isUnmetered();

                // With the audio service known, play states are updated as well; the else branch
                // below only checks files.
                if (activity.audioService != null) {
                    boolean servicePlaylistLoaded =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead, and the current-track updates below also require
                    // servicePlaylistLoaded.
                    AudioItem servicePlayingItem = servicePlaylistLoaded
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackId = item.uri;
                        boolean isCurrentTrack = item.matches(servicePlayingItem);
                        if (activity.audioCacheService.hasItem(trackId)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(trackId);
                            if (cachedItem.downloaded) {
                                // A record marked downloaded is marked not downloaded when its
                                // file is gone or the device is offline. Example: downloaded true
                                // and connected false gives setDownloaded(false).
                                if (!(connected && activity.cachedFileExists(cachedItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(trackId, false);
                                    changed = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (connected && activity.cachedFileExists(cachedItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(trackId, true);
                                } else {
                                    activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cachedItem.state;
                            // Queued tracks are handed back to the download queue only on an
                            // unmetered network.
                            if (unmetered && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!servicePlaylistLoaded || !isCurrentTrack)) {
                                // A record still marked PLAYING or STREAMING for a track the
                                // service is not playing becomes STOPPED.
                                activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // live service state; other states leave it unchanged.
                        if (servicePlaylistLoaded && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // File check only, as in the first branch, with continue for records that need
                    // no change.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackId = item.uri;
                        if (activity.audioCacheService.hasItem(trackId)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(trackId);
                            if (cachedItem.downloaded) {
                                if (connected && activity.cachedFileExists(cachedItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(trackId, false);
                            } else {
                                if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (connected && activity.cachedFileExists(cachedItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(trackId, true);
                                } else {
                                    activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only if the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object data) {
            Boolean listNeedsRefresh = (Boolean) data;
            boolean taskCancelled = isCancelled();
            if (!taskCancelled) {
                if (listNeedsRefresh.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * A cache file name is resolved to a path by the cache service and checked on disk. Null or
     * empty names and a missing service count as absent.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    // Keeps the playing track selected when the service gets the new playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Puts the newly loaded playlist into the service while keeping its current track
        // selected.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist already equals the activity's playlist, the index is
                // left alone and only the state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding some other playlist keeps it, and nothing is pushed.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is reused when it still points at the item the service
                    // is playing; otherwise the loaded list is searched by item, then by uri.
                    // Example: service index 4 holding its current item gives 4. If it does not
                    // match and the item sits at 6 in the loaded list, 6 is used.
                    int songIndex = servicePlaylist.getCurrentIndex();
                    if (songIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(songIndex), audioService.getCurrentItem())) {
                        AudioItem selectedTrack = audioService.getCurrentItem();
                        if (selectedTrack != null) {
                            songIndex = loadedPlaylist.indexOf(selectedTrack);
                            if (songIndex == -1) {
                                songIndex = loadedPlaylist.indexOfUri(selectedTrack.uri);
                            }
                        } else {
                            songIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the loaded list's
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(songIndex)) {
                        loadedPlaylist.setCurrentIndex(songIndex);
                    }
                }
                // The loaded list takes the service's playback state so the rows show it.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives the loaded
            // one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stopping leaves the time visible even if the blink was in its hidden phase; without a time
     * view nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Puts the seek bar and the time back to zero, finding the seek bar on first use.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Returns the saved mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // The saved string is written by setPlaylistMode from name(); an unknown name would
            // make valueOf throw IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * A named preference file for the shuffle and repeat modes, separate from the per-activity
     * preferences used by savePosition.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", Activity.MODE_PRIVATE);
    }

    /**
     * Returns radio_event, built by lower-casing Radio and appending _event.
     */
    static private String getAnalyticsEventName() {
        String lowerCase = "Radio".toLowerCase();
        return lowerCase + "_event";
    }

    /**
     * Turns AudioService broadcasts into UI updates; every broadcast is ignored while the service
     * holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playlistIsPlaying = isPlaylistPlaying();
            if (!playlistIsPlaying) {
                return;
            }

            boolean stateChanged = "com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action);

            if (stateChanged) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws on an unknown name
                // or on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the position, shows play and clears the title, unless the
                    // title already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing refreshes the title and time and restarts the position updater.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                boolean playbackPositionUpdated =
                        "com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action);

                if (playbackPositionUpdated) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing. It is shown on the
                        // seek bar when one exists, and in the time text.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else {
                    boolean nowPlayingTextChanged =
                            "com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);

                    if (nowPlayingTextChanged) {
                        String nowPlayingText =
                                intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes the no_track string. Non-empty text is blanked when
                        // the service is stopped and the title is not already no_track, so a
                        // stopped player shows no old track text.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        } else {
                            if (audioService != null
                                    && audioService.getState() == AudioService.PlaybackState.Stopped
                                    && statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }

                        setTitleText(nowPlayingText);
                    } else {
                        // TRACK_CHANGED gets no handling here; ERROR shows its message, if any, in
                        // the title.
                        boolean trackChanged =
                                "com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action);

                        if (!trackChanged) {
                            boolean error = "com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action);

                            if (error) {
                                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    setTitleText(errorMessage);
                                }
                            }
                        }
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
     * Receives the playlist manager's results. Loaded or expanded lists replace this one and go to
     * the service, a failed load starts an expansion, and an expansion error closes the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the old one. It is true when the service has no playlist or holds the previous
                // version.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Loaded lists always start with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands over the result through a static getter; null leaves
                // everything as it was.
                Playlist loadedPlaylist = Radio100935_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the list is rebuilt, so the current index it
                    // sets is shown.
                    syncServicePlaylist(playlist);
                    setupRecyclerList();
                    // A loaded list is saved back to disk right away.
                    savePlaylistToDisk();
                    // The service gets the list again when it had none or the previous version;
                    // syncServicePlaylist may already have pushed it.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // A paused service on the new list resumes the blinking time.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio100935_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerList();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress closes even when the manager returned no playlist.
                collapseRefreshAction();
            } else if ("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev130378.app175220.Radio100935.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING makes
                    // the UI react.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);

                    switch (state) {
                        case ERROR_SAVING:
                            // Fall through
                        case ERROR_LOADING:
                            // Do nothing
                            break;
                        case ERROR_EXPANDING: {
                            collapseRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Listens for the result broadcasts of SetRingtoneService. Both actions are matched, but
     * neither changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
