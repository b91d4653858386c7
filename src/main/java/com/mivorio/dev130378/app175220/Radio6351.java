/*
 * Runs a radio station list screen: it gets a playlist, shows it in a RecyclerView and controls
 * playback by sending intents to a bound AudioService. The list is built straight from track
 * resource arrays, or loaded and expanded by Radio6351_PlaylistManager, which replies with local
 * broadcasts handled by PlaylistManagerReceiver. Playback changes come back the same way through
 * AudioServiceReceiver. The playlist field is shared with the service, and onServiceConnected,
 * refreshAdapter and the playlist receiver each reconcile the two, whichever arrives first.
 * Context menu entries cover a track info dialog, setting ringtone, notification and alarm sounds
 * behind a settings and storage permission flow, sharing and cache downloads. onStart binds the
 * service and registers the receivers; onStop saves the list, unbinds and unregisters them.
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

/**
 * The activity listens to its own control buttons and to AudioListAdapter's track clicks and track
 * menus. refreshAdapter passes the activity three times to the adapter's constructor.
 */
public class Radio6351 extends MivorioActivity implements
        View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    // =========================================================================
    //   Widgets
    // =========================================================================
    protected RecyclerView recyclerView;
    /**
     * Kept so that savePlayerState can read the first fully visible row and refreshAdapter can
     * scroll back to the saved one.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by resetProgress and set back to null in onStop. While it is null,
     * progressRunnable and the position broadcast update only the time text.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText. progressRunnable reposts itself on this view when there is
     * no seek bar, and the blinker toggles its visibility.
     */
    private TextView timeView;
    /**
     * Looked up lazily by setTitleText. playTrack and onStop reset it to null, and
     * updateNowPlaying treats null as a sign that the title must be rewritten from the service's
     * now-playing text.
     */
    private TextView titleView;
    /**
     * The three control buttons are found in onCreate after the control stub is inflated. When
     * both exist, updateControls shows exactly one of play and pause.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // =========================================================================
    //   Dialogs
    // =========================================================================
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills
     * it, and onSaveInstanceState reads the description scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's description. It is saved across recreation,
     * restored with a post in onPrepareDialog and reset to 0 by each new info result.
     */
    int infoScrollY;
    /**
     * The info fields hold the text of the last track info result so that dialog 2 can be refilled
     * after recreation. A null or empty field hides its heading, divider and text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched, or is about to be. A non-null value restored in onCreate
     * means a fetch was in flight, and onCreate then treats track info as showing when it picks
     * the load age.
     */
    AudioItem infoItem;
    /**
     * The running info fetch. It is cleared when showTrackInfo runs, when the spinner dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose status page gave an empty result, so that stream is not
     * fetched again. It is volatile, which makes a write from the fetch callback visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    // =========================================================================
    //   Actionbar Widgets
    // =========================================================================
    private MenuItem refreshItem;

    // =========================================================================
    //   Activity State
    // =========================================================================

    private boolean retaining;			// True while a non-config instance is being retained
    private static boolean debugEnabled = true;
    /**
     * Static, so one config serves every instance. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ActivityConfig activityConfig = new MivorioActivity.ActivityConfig();
    /**
     * Last toolbar background swatch. onToolbarSwatchReady also paints the music controls with it.
     */
    private int toolbarColor;

    // =========================================================================
    //   Service
    // =========================================================================

    int appNameResId = -1;		// string resource of the app name
    /**
     * The pending fields carry a sound request across permission and settings round trips. The
     * code is the sound type (1 ringtone, 2 notification, 3 alarm) and the track is the playlist
     * index. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;
    /**
     * The list shown on screen. When the service holds a list that isSamePlaylist judges equal, it
     * is also the list being played. Load and expand results replace it.
     */
    private Playlist playlist;		// The playlist that we are playing
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Mirrors the title line. It is saved and restored so the title survives recreation, and it is
     * compared with the no_track text to decide when a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Replaced in applyTheme by the toolbar theme's text color or by the swatch foreground color.
     */
    private int textColor = -536870913;
    /**
     * Set by applyTheme from the toolbar theme and the text color. It falls back to textColor when
     * no toolbar theme is found.
     */
    private int accentColor = -536870913;
    /**
     * Set when bindService is called and cleared on unbind in onStop, so that onStart does not
     * bind a second time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Receives the bound AudioService and reconciles the service's playlist with this activity's,
     * then carries out any auto play that was requested.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceRef. The steps below still check
            // audioService for null before they use it.
            ServiceBinder playerBinder = (ServiceBinder) binder;
            audioService = (AudioService) playerBinder.serviceRef.get();
            serviceBound = true;

            // Shows the current track and time at once instead of waiting for the next broadcast.
            // updateNowPlaying does nothing unless the service is playing this playlist.
            updateNowPlaying();
            // A pause that happened before binding produced no STATE_CHANGED broadcast here, so
            // the paused blink of the time text is started directly.
            if (audioService != null && isPlayingPlaylist())
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();

            // Hand-over rule: a non-empty service list that isSamePlaylist with ours replaces
            // ours, so the service's position in it is kept. A missing or empty service list is
            // replaced by ours. A non-empty different list is left as it is.
            if (playlist != null && audioService != null) {
                // Set the playlist in the service if necessary
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Restore playlist from service and ensure that player type
                        // is playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update the adapter state
                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        // The adapter can still be missing when the service connects before a load
                        // result has reached refreshAdapter.
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Playlist is not set in service, so hand over the
                    // activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track index from the start intent plays only if the service is stopped, or is
                // paused on some other list. Example: AutoPlayTrack 2 with the service stopped
                // plays index 2. The request is then cleared whether it played or not, and so is
                // playFirstTrack.
                if (autoPlayTrack >= 0) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            !isPlayingPlaylist && audioService.isPaused())
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    // Clear play first track so we don't accidentally play it next time
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    // Without a requested index, a first-track request starts index 0 and is then
                    // cleared.
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    // =========================================================================
    //   Cache Service
    // =========================================================================
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheTask cacheTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * When the cache service connects, it is first switched to audio_cache.dat and then asked to
     * merge and delete Radio6351_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio6351_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost connection also forgets cacheTask. cacheService keeps its last reference.
            cacheBound = false;
            cacheTask = null;
        }
    };

    // =========================================================================
    //   Activity State
    // =========================================================================

    private boolean playFirstTrack;
    /**
     * True when Playlist.isExpandable reports that the track resources describe an expandable
     * list; it is saved under the key PlaylistIsExpandable. It selects loading through the
     * playlist manager over building the list in place, and it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean gettingInfo;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the refresh action stays in the options menu. onCreate sets it for expandable
     * playlists, and it is restored from saved state.
     */
    private boolean needRefresh;
    /**
     * Set when the refresh animation is requested before the refresh action exists.
     * onCreateOptionsMenu then starts the animation once it holds the item.
     */
    private boolean progressWhenReady;
    /**
     * The three receivers are created and registered in onStart, then unregistered and set to null
     * in onStop. The null checks keep each one registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    // =========================================================================
    //   Playback State
    // =========================================================================

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenu = true;
    /**
     * Phase of the blink. Each tick applies it to the time view and then flips it, so ticks
     * alternate between visible and invisible.
     */
    private boolean blinkOn = false;
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Ticks that come before the time view is found change nothing, and the phase stays
            // where it was.
            if (timeView != null) {
                boolean visible = blinkOn;
                timeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !visible;
            }
        }
    });
    /**
     * Built while the activity is constructed, so it posts to the UI thread's looper.
     * showTrackInfo and the info error paths post their view work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the position once a second while the service reports playing. It stops rescheduling
     * itself as soon as playback stops, and updateNowPlaying starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int pos;

            if (audioService != null) {
                // Without a seek bar only the time text is updated, and the next run is posted on
                // timeView instead.
                if (seekBar == null) {
                    pos = audioService.getPosition();
                    // A position of -1 means none is known, and it is shown as 0:00.
                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeView.postDelayed(progressRunnable, 1000);
                } else {

                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Track index taken from the AutoPlayTrack intent extra, or -1. onServiceConnected or
     * refreshAdapter uses it, whichever first has both a playlist and a service, and then resets
     * it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    // =========================================================================
    //   Activity Overrides
    // =========================================================================

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityConfig.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The analytics title and type are fixed for this screen and match the labels passed to
     * Analytics.trackEvent elsewhere in this class.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio6351_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Results of the ringtone service need no further handling here.
            if (!"com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // =========================================================================
    //  Options Menu
    // =========================================================================

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the radio menu and trims it. share is pinned to the action bar or removed depending
     * on shareMenu, and refresh is kept only when needRefresh is set. The refresh item is captured
     * here because a refresh can be requested before the menu exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Start the refresh animation if it was requested before the action existed
        if (needRefresh) {
            // Holding the item lets startRefreshAnimation and stopRefreshAnimation expand and
            // collapse its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);	// inflate ActionBar-compatible menu
    }

    /**
     * Each case sets handled when it acts. Unhandled items, including both shuffle items and
     * repeat items chosen while there is no playlist, are passed to the superclass, and its result
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh first saves the list position and track state, then asks the playlist
            // manager to rebuild the list from the track resources. The result arrives as
            // PLAYLIST_EXPANDED and the spinner starts at once.
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                // Two events are logged: one labelled with this screen's name and one without a
                // label.
                Analytics.trackEvent("Radio",
                        "Refresh",
                        "Radio6351");

                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text is built in order of preference: the service's now-playing text when it
            // has a track, with a remote item's uri appended; then the playlist's current item;
            // then the app name. Example: now-playing "Song" on a remote item at uri U gives the
            // listening_to text for "Song", a space, then U.
            case R.id.share:
                String listeningTo = "";
                AudioService service = audioService;
                if (service != null && service.hasTrack()) {
                    String title = service.getNowPlayingText();
                    // The no_track placeholder is left out of the shared text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, title);

                    AudioItem audioItem = service.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = listeningToText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is sent as an intent with the service's stop action, the same way the stop
            // button does it.
            case R.id.stop:
                AudioService localService = this.audioService;
                if (localService != null) {
                    Intent intent =
                            new Intent(localService.getStopAction(), null, this, localService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    // =========================================================================
    //   Adapter Listeners
    // =========================================================================

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes are ignored. Valid ones play and are logged as a Play event.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio",
                "Play",
                "Radio6351");
    }

    /**
     * The menu item id is the track index and the group id is the action, and
     * onContextItemSelected reads them back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Info is offered only when the item exists, and ringtone also needs telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        // Return if the playlist is null or the index is out of bounds
        final Playlist localPlaylist = playlist;
        if (localPlaylist == null || !localPlaylist.isValidIndex(index))
            return;

        AudioItem audioItem = localPlaylist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Sets up the views, restores the track info and refresh state, then takes one of three
     * playlist paths. It waits for a manager load that is already running, starts a load from file
     * for an expandable list, or builds the list directly from the track resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio6351_activity_title);

        // The radio control layout is inflated into the stub. With an inflated id of -1, the
        // inflated root keeps the id from its own layout instead of taking the stub's id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if it is still null, and all of them route clicks to
        // onClick.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Initialize for recycler view
        recyclerView = findViewById(R.id.recycler);
        // Rows have a fixed size, so content changes do not trigger a relayout of the RecyclerView
        // itself.
        recyclerView.setHasFixedSize(true);

        // Layout Manager for the main frame
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is resolved once and reused for the share text fallbacks.
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // True if track info was being shown or fetched
        boolean showToast = false;
        playFirstTrack = false;
        // Restores the track info fields and the refresh state that onSaveInstanceState wrote
        // under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showToast = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was still running counts like a showing dialog when the load age is
            // chosen below.
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null)
                showToast = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The status line is restored before any service broadcast arrives.
            if (statusText != null)
                setTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            gettingInfo = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Without the extra this is -1, which disables auto play.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // A load started by an earlier instance is still running, so no new load is sent; the
        // manager's broadcast will deliver the list.
        if (Radio6351_PlaylistManager.isLoading(this)) {
            // Waiting for a load result. If a saved instance exists, then
            // this activity is being restored and there may be just a pending
            // load command. Otherwise, this is a brand new instance.
            if (savedInstanceState == null) {
                gettingInfo =
                        Playlist.isExpandable(this, R.array.Radio6351_track_types,
                                R.array.Radio6351_track_files);
                needRefresh = gettingInfo;
            }
            // The refresh spinner resumes if the manager is expanding. It is deferred until the
            // menu exists if the refresh item is not there yet.
            if (Radio6351_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            gettingInfo =
                    Playlist.isExpandable(this, R.array.Radio6351_track_types,
                            R.array.Radio6351_track_files);
            if (gettingInfo) {
                // Expandable lists are loaded from the saved JSON file. Unless track info was
                // showing or being fetched, the maximum age passed is one day,
                // DateUtils.DAY_IN_MILLIS.
                needRefresh = true;
                // Load the list from file first; restored instances accept any age.
                loadPlaylist(
                        (!showingTrackInfo && !showToast) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built synchronously from the track resource arrays,
                // with shuffle taken from preferences and repeat off, and they are shown right
                // away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio6351/radio_playlist_175220_130378_6351";
                Playlist.PlaylistExpander resources = expander.addTracks(this,
                        R.array.Radio6351_track_files,
                        R.array.Radio6351_track_titles,
                        R.array.Radio6351_track_descriptions,
                        R.array.Radio6351_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = currentShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current screen rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // A missing default display leaves rotation at -1.
        if (display != null)
            this.rotation = display.getRotation();

        // -1 makes applyTheme take the colors from the toolbar theme.
        applyTheme(-1);	// apply theme with default colors.
    }

    /**
     * Builds the two managed dialogs: 2 shows track info and 3 is the spinner shown while info is
     * fetched. onPrepareDialog runs on every showDialog, and it fills dialog 2 or starts the fetch
     * for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            // The view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case 2:		// track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing the dialog with OK or back clears
                                        // showingTrackInfo, so the dialog is not shown again after
                                        // recreation.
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

                break;

            // Indeterminate because the fetch reports no progress, only a final result.
            case 3:		// progress while getting track info
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling abandons the fetch and removes the dialog, so the next
                        // request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = prog;
                break;
        }
        return dialog;
    }

    /**
     * Cancels any info fetch that is still pending and drops the service reference. Unbinding
     * happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Loads the content ad again when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the visible list position and the track state each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlayerState();
        retaining = false;
    }

    /**
     * For the spinner dialog, the fetch depends on the item type. Live streams use StreamInfoTask
     * unless their uri is the last one that gave empty info, assets are read through an
     * AssetFileDescriptor, and every other item uses RemoteTrackInfoTask. Each path ends in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            default:
                return;

            case 3: {
                // A final local copy, because the callbacks below still need the item after
                // infoItem is cleared.
                final AudioItem audioItem = infoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A uri equal to lastBadHtml skips the fetch, and the item's own text is
                        // shown at once.
                        if (isNewBadHtml(audioItem.uri)) {
                            infoItem = audioItem;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Callback() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    // A location whose page gave no info is kept as bad, so it is
                                    // not fetched again.
                                    if (info == TrackInfo.empty())
                                        lastBadHtml = audioItem.uri;
                                    // An empty result is recorded in lastBadHtml before the dialog
                                    // is shown, so the analytics label in showTrackInfo sees it.
                                    showTrackInfo(audioItem, info);
                                }
                            });
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, TrackInfo.empty());
                        return;
                    }

                    infoItem = audioItem;
                    TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(audioItem, info);
                        }
                    };
                    // Asset items read their tags from the packaged file instead of going over the
                    // network.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;
                        try {
                            String path = audioItem.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; an empty
                            // or null folder opens "a.mp3".
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath != null && !"".equals(assetPath))
                                path = assetPath + "/" + path;
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed in the package.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;

                            // On failure the spinner is removed and the item's own text is shown.
                            // This is posted so it runs after onPrepareDialog has returned.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }

                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[]{audioItem.uri});
                    return;
                }

                // Without an item there is nothing to fetch. The spinner is removed on a later
                // pass of the looper, and the case is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
            }

            // Fills the info view from the info fields. Each optional section (artist, album,
            // year, stream status and description) shows its heading, divider and text only when
            // its field is non-empty.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView currentTitleText = trackInfoView.findViewById(R.id.title_text);
                    if (currentTitleText != null) {
                        // An empty title falls back to the track_has_no_title text.
                        currentTitleText.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted because a ScrollView that has not been laid out
                            // yet has no room to move and would stay at the top.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView
                                                .scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Every info fetch ends here. The view work is posted to the handler so it runs on the UI
     * thread, whichever thread delivers the result. It closes the spinner, sets the info fields
     * from the item and the result, and opens dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    infoScrollY = 0;

                    infoDescription = audioItem.description;
                    String metaString = "";
                    // A null or empty result leaves only the item's title and description, with no
                    // stream status text.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        infoTitle = audioItem.title;
                    } else {

                        String newLine = System.getProperty("line.separator");

                        // A song title is placed under the item title. Example: item "Station" and
                        // song "Hit" give "Station", two line separators, then "Hit". An empty
                        // song title leaves "Station".
                        infoTitle = trackInfo.getSongTitle();
                        if (infoTitle.length() > 0)
                            infoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
                        else
                            infoTitle = audioItem.title;

                        // The status text has one line each for offline or online, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        metaString = getString(trackInfo.status == 0 ?
                                R.string.metadata_status_offline : R.string.metadata_status_online) +
                                newLine + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }

                    infoShoutcast = metaString;

                    // Artist, album and year are cleared here, so those sections of the dialog
                    // stay hidden for these results.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";

                    showingTrackInfo = true;
                    showDialog(2);

                    // The label is "Valid" when the uri differs from lastBadHtml, which the stream
                    // callback may have just set, and "Invalid" otherwise.
                    String statusPageState = "Invalid";
                    if (isNewBadHtml(audioItem.uri)) {
                        statusPageState = "Valid";
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", statusPageState + " 7.html");
                }
            });
        }
    }

    /**
     * True for a non-null uri other than the last bad one. While no bad uri is recorded, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service, a non-empty name and a file that exists at the path the service
     * gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used by setAsSoundIfPermitted. Each is mapped
     * back to its RingtoneManager type and applied to pendingTrack when the first result is
     * granted. An empty result array, which the platform returns for an interrupted request,
     * counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Records the request, then sets the sound at once if external storage writing is already
     * granted. Otherwise it asks for the permission, with a rationale dialog first when the
     * platform says one should be shown. The answer returns to onRequestPermissionsResult with the
     * type as the request code.
     */
    private void setAsSoundIfPermitted(int type, int track) {
        pendingRequestCode = type;
        pendingTrack = track;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the sound type held in
                                        // pendingRequestCode, so onRequestPermissionsResult can
                                        // map it back.
                                        ActivityCompat.requestPermissions(Radio6351.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // Same request without a rationale; the type itself is the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types other than 1 to 3 do nothing, and the pending request is cleared in both
            // cases.
            int ringtoneType;
            switch (type) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(track, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(track, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(track, ringtoneType);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument. Dismissing
     * the dialog without pressing a button reaches cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sends the user to the system write-settings screen for this package. The return arrives in
     * onActivityResult with request code 50, which continues with setAsSoundIfPermitted.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * The write-settings consent exists only from API 23 (M); on older versions writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into UI updates, but only while the service's list is this
     * playlist. Broadcasts about any other list are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // Playlist is not playing so we don't care about the updates
                return;
            }
            if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);
                // Preparing clears the progress and shows pause. Stopped resets the progress,
                // shows play and may blank the title. Playing refreshes the now-playing line and
                // shows pause. Paused shows play and blinks the time. Every state other than
                // Paused stops the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updateControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Kick the adapter so it can choose a different play/pause icon
                // depending on the current playback state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when it is missing.
                if (seekBar != null) {
                    int seekPos =
                            intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    // No seekbar so only update the time text
                    int seekPos =
                            intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Any other text is blanked while the service is
                // stopped and the title does not already show no_track, the same rule as the
                // Stopped state.
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    track = "";
                }
                setTitleText(track);
            } else if ("com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line. A missing message leaves it as it is.
                String message = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                if (message != null)
                    setTitleText(message);
            }
        }
    }

    /**
     * Reconciles the cache service's per-item records with the files on disk and with the player,
     * in the background. activity must be set before execute. A downloaded flag needs unmetered
     * network and an existing file. With a player bound, queued items are enqueued when connected,
     * stale PLAYING or STREAMING states become STOPPED, and the current track gets PLAYING,
     * STREAMING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio6351 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist list = activity.playlist;
            if (list != null && activity.cacheService != null) {
                // Network state is read once per run and used for every item.
                boolean hasWifi = NetworkState.isUnmetered();
                boolean hasMobile = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isPlaySource = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isPlaySource)
                        currentTrack = activity.audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // it between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackPath = item.uri;
                            boolean isSameTrack = item.matches(currentTrack);

                            if (activity.cacheService.hasItem(trackPath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackPath);

                                // Drop the downloaded flag if the cached file is no longer usable
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only with unmetered network and
                                    // the file present; otherwise it is dropped and the list is
                                    // marked changed.
                                    if (!(hasWifi && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(trackPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag becomes the flag when
                                    // the file is usable, and is reset to NONE otherwise.
                                    if (hasWifi && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(trackPath, true);
                                    } else {
                                        activity.cacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are enqueued only when a connection exists, and
                                // only when they are downloadable and not live streams.
                                if (hasMobile && state == CacheItem.CacheState.QUEUED) {
                                    // Enqueue download of non-stream items
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaySource || !isSameTrack)) {
                                    activity.cacheService.setStatus(trackPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of this list takes its state from the player. A
                            // stopped player leaves that state as it is and does not mark a
                            // change.
                            if (isPlaySource && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(trackPath, state);
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackPath, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Player stopped so leave state alone
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only the downloaded flags are reconciled, by the same
                    // file and network rule.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackPath = item.uri;
                            if (activity.cacheService.hasItem(trackPath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackPath);

                                if (cacheItem.downloaded) {
                                    if (hasWifi && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(trackPath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasWifi && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(trackPath, true);
                                    } else {
                                        activity.cacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Reports whether any record changed, so onPostExecute can skip a redraw that is not
            // needed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // =========================================================================
    //   Theme
    // =========================================================================

    private void applyTheme(int textColor) {
        // -1 takes the text color from the toolbar theme, and when no such theme is found the
        // earlier textColor is kept. Any other value is used as given. The text color is then
        // applied to the control icons and to the title and time text.
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // The accent starts equal to the text color and is replaced when a toolbar theme is found.
        this.accentColor = this.textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, themeId), this.textColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(this.textColor);

        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(this.textColor);

        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    // =========================================================================
    //   Playlist loading
    // =========================================================================

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON list if it is no older than
        // maxAgeMillis. The reply arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.action.LOAD",
                null,
                this,
                Radio6351_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME",
                "Radio6351_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    // =========================================================================
    //   Context Menu
    // =========================================================================

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id is the action. An id of -1 belongs to a
        // menu item that did not come from a track row, so it goes to the superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info opens the spinner dialog; onPrepareDialog starts the fetch for infoItem.
        if (groupId == 6) {		// track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    infoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;

        // Groups that break out without acting still return true at the end; only groups not
        // listed here go to the superclass.
        switch (groupId) {
            // Sound groups check write-settings consent first and the storage permission second.
            // Either step may defer the action through the pending fields.
            case 1:		// set as ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundIfPermitted(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;

            case 2:		// set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundIfPermitted(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:		// set as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundIfPermitted(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;

            // Per-track share uses listeningToText. A missing item or a missing playlist shows a
            // toast and shares nothing.
            case 4:		// share
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String listeningTo = listeningToText(audioItem);
                            if (listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download and play: the play intent is wrapped in a PendingIntent that the cache
            // service fires once the download completes. It carries the index, the PLAYER_TYPE
            // value 3, the playlist id, the manager's action prefix, the title and a PendingIntent
            // for loading the saved playlist. Each PendingIntent gets its own code from
            // RequestCodes.next(), because equal intents under one code would return the existing
            // PendingIntent instead of a new one.
            case 11:	// download now and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int interruptCode = RequestCodes.next();		// Unique id
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        // Play intent is fired once the download completes
                        Intent playIntent = new Intent(
                                "com.mivorio.dev130378.app175220.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                        if (currentList != null)
                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", currentList.id);
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio6351_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);

                        Intent loadIntent = Radio6351_PlaylistManager.createLoadIntent(this,
                                "Radio6351_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(
                                this,
                                interruptCode,
                                playIntent,
                                0);
                        // A bound cache service is called directly. Otherwise the same request
                        // goes to it as a DOWNLOAD intent with autoplay on.
                        if (pending != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pending);
                            } else {
                                intent = new Intent(
                                        "com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Record media play with Analytics
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio",
                                "Play",
                                "Radio6351");

                        return true;
                    }
                }
                break;

            // Queued downloads use the same direct call or intent fallback, with autoplay off, and
            // only for downloadable items that are not live streams.
            case 12:	// queue download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        intent = new Intent(
                                "com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Removing a download from the queue needs a bound cache service and has no intent
            // fallback.
            case 13:	// remove from download queue
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Both groups play through playTrack and are logged as a Play event.
            case 14:	// stream play
            case 15:	// local play
                playTrack(trackIndex);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio",
                        "Play",
                        "Radio6351");
                return true;

            // Pause and stop act only on the service's current track, and only when the service
            // holds this same list.
            case 16:	// pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:	// stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Resetting the service's current track seeks it to 0 and zeroes its cached progress.
            // Any other track only has its cached progress zeroed, which needs the cache service.
            // The list is redrawn to show the change.
            case 18:	// reset position
                if (audioService != null && playlist != null) {
                    boolean updateUI = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        updateUI = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updateUI = true;
                    }

                    if (updateUI) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deleting a saved file uses the bound cache service, or a DELETE intent to it when it
            // is not bound.
            case 19:	// delete saved file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent(
                                "com.mivorio.dev130378.app175220.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * A missing telephony service counts as having telephony. Otherwise any phone type other than
     * NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds share text from the title, with album, artist and year in parentheses when present,
     * and appends the uri for remote items. Examples: title "T", album "A", artist "R" gives "T
     * (A, R)"; title "T" with only artist "R" gives "T (R)". Without a title the uri alone is
     * used, and the result is wrapped in the listening_to string.
     */
    private String listeningToText(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    String text = trackTitle + " (";
                    if (hasAlbum) {
                        text += trackAlbum;
                        if (hasArtist) {
                            text += ", " + trackArtist;
                        }
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            text += trackYear;
                        }
                    } else {
                        text += trackArtist;
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    }
                    trackTitle = text + ")";
                }

                // Remote items add a space and their uri after the title, so the shared text
                // points at the stream.
                if (audioItem.isRemote())
                    listeningTo = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
                else
                    listeningTo = trackTitle;
            } else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0)
                    listeningTo = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony for a ringtone. Each failure shows its own toast.
     * SetRingtoneService does the work with the item, the folder and the type, and broadcasts the
     * result to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist localPlaylist = playlist;
            if (localPlaylist != null) {
                AudioItem audioItem = null;
                if (localPlaylist.isValidIndex(trackIndex)) {
                    audioItem = localPlaylist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasTelephony = hasTelephony();
                    // Only ringtones need telephony; notification and alarm sounds can be set on
                    // any device.
                    if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", localPlaylist.folder);
                        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have names; any other type throws.
     */
    private String ringtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String eventName() {
        return ("Radio").toLowerCase() + "_" + "event";
    }

    // =========================================================================
    //   Player Service Control
    // =========================================================================

    private void setTimeText(String text) {
        // The time view is looked up on first use and then kept.
        if (timeView == null)
            timeView = findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    /**
     * Clears the seek bar and shows 0:00. The seek bar is looked up here if it is still null.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * The timing of the ticks is set inside Blinker.
     */
    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Needs the time view so it can be left visible after the last tick, whatever phase the blink
     * stopped in.
     */
    private void stopBlinking() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause shows only when the caller says playback is active and the service holds this
     * playlist; otherwise play shows.
     */
    private void updateControls(boolean outputDevice) {
        boolean isRadioPlaying = ((outputDevice == true) && (isPlayingPlaylist() == true));
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isRadioPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isRadioPlaying ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop are sent to the service as intents. Previous and next go to the service
     * when it plays this list, and otherwise only move the playlist's current index and redraw the
     * list. The shuffle and repeat indicators cycle the modes and show a toast.
     */
    @Override
    public void onClick(View v) {
        int id = v == null ? 0 : v.getId();
        switch (id) {
            case R.id.play:
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    // Play hands this playlist over first, so the index in the intent refers to
                    // it. Without a playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Record media play with Analytics
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio",
                            "Play",
                            "Radio6351");
                }
                break;

            case R.id.pause:
                audioService = this.audioService;
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                audioService = this.audioService;
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service is not playing this list, previous and next change only the list's
            // selection and start no playback.
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            this.audioService.getPreviousAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        // Tell the adapter that the playlist is updated
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            this.audioService.getNextAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Tell the adapter that the playlist is updated
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the mode
            // currentShuffleMode reports.
            case R.id.indicator_shuffle:
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffle(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffle(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it
                // counts as OFF, so the next mode is ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeat(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeat(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list. It stores the mode
     * under PLAYLIST_MODE, so currentShuffleMode gives it to lists built or loaded later, then
     * shows the toast if there is one.
     */
    private void setShuffle(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Repeat goes through the service's setter rather than its list and is stored under
     * REPEAT_MODE. Lists delivered by the playlist manager still start with repeat OFF.
     */
    private void setRepeat(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * A named preferences file, unlike getPreferences, which savePlayerState uses and which
     * belongs to this activity alone.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference comes first, then the current playlist's mode, then the service's mode,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = preferences().getString("PLAYLIST_MODE", null);
        if (saved != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state and current index, in this activity's own preferences.
     * refreshAdapter reads listIndex back.
     */
    private void savePlayerState() {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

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

    /**
     * True only when a service and a playlist both exist and the service's list is the same
     * playlist as this one.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use, or gives the existing one the new list, and scrolls to the
     * saved row. It may then start a track, as described below.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    Radio6351.this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio6351));
        } else {
            AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Start the requested track, or the first track, if the service is ready
        // and not already busy with this playlist.
        if (playlist != null &&
                audioService != null) {
            // This path covers the case where the service was already bound when the playlist
            // arrived. The requested track plays only if the service is stopped, or if it is paused
            // on some other list. autoPlayTrack is cleared either way, so it is never replayed.
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        !isPlayingPlaylist && audioService.isPaused())
                    playTrack(autoPlayTrack);
                // Unset auto play track so that we don't play the same track again.
                autoPlayTrack = -1;
            } else {
                // Without a first-track request there is nothing to start, and playFirstTrack
                // stays as it is.
                if (!playFirstTrack)
                    return;

                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        !isPlayingPlaylist && audioService.isPaused())
                    playTrack(0);
            }
            playFirstTrack = false;
        }
    }

    /**
     * Marks the track current, then, if the adapter has that item and a service exists, hands over
     * the playlist and sends a play intent with the index. titleView is cleared so the title is
     * looked up and rewritten.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            // When the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected updates the display instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Makes pList the service's list while keeping the service's place in it. When the service
     * holds a different copy of the same playlist, the current track is found in pList by the
     * service's index if that still points at the current item, else by the item, else by its uri.
     * Example: service index 4 no longer matches, and the current item found at 2 in pList makes 2
     * current.
     */
    private void syncPlaylistWithService(Playlist pList) {
        AudioService localService = audioService;
        if (localService != null && pList != null) {
            Playlist servicePlaylist = localService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Activity is not the source of the service's playlist
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist in the service is left untouched, and pList is not
                    // handed over.
                    if (servicePlaylist.isSamePlaylist(pList) == false)
                        return;

                    // Find the service's current track in the new list
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 ||
                            AudioItem.areSame(
                                    servicePlaylist.getItem(servicePlaylistIndex),
                                    localService.getCurrentItem()) == false) {
                        AudioItem localAudio = localService.getCurrentItem();
                        if (localAudio != null) {
                            servicePlaylistIndex = pList.indexOf(localAudio);
                            if (servicePlaylistIndex == -1)
                                servicePlaylistIndex = pList.indexOfUri(localAudio.uri);
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }

                    if (pList.isValidIndex(servicePlaylistIndex))
                        pList.setCurrentIndex(servicePlaylistIndex);
                }

                pList.playbackState = localService.getState();
            }

            localService.setPlaylist(pList);
            localService.playerType = 3;
        }
    }

    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Puts the current list in the manager's static slot before the SAVE intent is sent, then asks
     * the manager to save it under the JSON file name.
     */
    private void sendSavePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.action.SAVE",
                null,
                this,
                Radio6351_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME",
                "Radio6351_playlist.json");
        Radio6351_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Places an expander-built list carrying the path, source, modes and owner in the manager's
     * slot, then sends the track resource array ids so the manager can expand the list and save
     * it. The result comes back as PLAYLIST_EXPANDED, and the spinner starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio6351_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio6351/radio_playlist_175220_130378_6351";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio6351_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio6351_track_files);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio6351_track_titles);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio6351_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio6351_track_types);

        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME",
                "Radio6351_playlist.json");

        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Starts at once when the refresh item exists. Otherwise the request waits in
     * progressWhenReady until onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            // Start once the refresh action exists
            progressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred start, so a menu created later shows no spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only when the service plays this list. It rewrites the title if titleView was dropped,
     * shows the position, restarts the once-a-second updates while playing and sets the buttons.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && timeView != null)
                    timeView.postDelayed(progressRunnable, 1000);
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Back from the write-settings screen: with consent granted, the pending sound request resumes
     * through the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    setAsSoundIfPermitted(pendingRequestCode, pendingTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // =========================================================================
    //   Lifecycle
    // =========================================================================

    @Override
    protected void onRestart() {
        // For expandable playlists, returning to the screen refreshes the ads and repeats the
        // manager's last step: an expanded list is expanded again, and a saved list is reloaded
        // with a one-day age limit.
        super.onRestart();
        if (gettingInfo) {
            AdManager.refresh();
            PlaylistStatus status = Radio6351_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-config instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing. Otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", gettingInfo);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action unless it is already bound or binding, registers
     * the three local receivers and refreshes the now-playing line.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio filter includes TRACK_CHANGED along with the actions that AudioServiceReceiver
        // handles.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Undoes onStart. It saves an expandable list, cancels the cache sync, unbinds, unregisters
     * the receivers and drops cached views so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving, so two saves never overlap from
        // here.
        if (gettingInfo && !Radio6351_PlaylistManager.isSaving(this)) {
            sendSavePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background as it is. The foreground goes to
     * applyTheme, where -1 also means taking the colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces the current one
     * and is synced with the service, a failed load falls back to expanding, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is decided against the list that is still in place before the new one
                // replaces it: true when the service has no list or holds this same one.
                boolean autoPlay =
                        audioService != null && (
                                audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newList = Radio6351_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // A loaded list starts with repeat off and with shuffle from preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();

                    // Push the playlist back to the playlist manager
                    sendSavePlaylist();

                    // When the service was free or on this list, it is also given the new list
                    // directly, after the sync above.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingPlaylist())
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused)
                            startBlinking();
                }
            } else if ("com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the list from the track resources.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay =
                        audioService != null && (
                                audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newList = Radio6351_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app175220.Radio6351.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner here; other statuses are ignored.
                String status = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
