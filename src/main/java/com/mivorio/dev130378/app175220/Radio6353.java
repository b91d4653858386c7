/*
 * Runs a radio screen that lists stations from a playlist, drives a bound audio playback service,
 * and mirrors its state from local broadcasts into play, pause and stop buttons, a seek bar, a
 * time label and a title. The playlist is either built at once from resource arrays or obtained
 * from the playlist manager service, which loads, expands and saves a JSON file and replies with
 * broadcasts that PlaylistManagerReceiver turns into list and service updates. The playlist,
 * audioService and the binding flags are shared by the lifecycle callbacks, the receivers, the
 * service connection and the click and menu handlers. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters them. Context menu entries open a
 * track-info progress dialog (3) that starts a background fetch and then shows the info dialog
 * (2), share a station, manage cached downloads, or pass a track to SetRingtoneService once
 * write-settings and storage permissions are granted.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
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

/**
 * Activity that both owns the station list and listens to it: it receives control-button clicks,
 * row clicks from AudioListAdapter, and row context-menu creation through the two adapter listener
 * interfaces.
 */
public class Radio6353 extends MivorioActivity implements android.view.View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    private static boolean enabled = true;
    /**
     * Shared helper whose isReachable check decides in isParentReachable whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityConfig mivorioHelper = new MivorioActivity.ActivityConfig();
    /**
     * Resource id of the app name, used in share text when nothing better is available; -1 means
     * not yet resolved, and onCreate fills it in only then.
     */
    int appNameResId = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) of a sound-setting request waiting for a
     * permission; -1 when none is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index of the pending sound-setting request, paired with pendingPermissionRequest; both
     * go back to -1 together whenever the request ends, is refused or is cancelled.
     */
    private int pendingPermissionCode = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the binding connects and cleared only in onDestroy; onServiceDisconnected leaves it
     * in place, so every user checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * The activity's own copy of the station list; it is compared with the service's list through
     * isSamePlaylist to tell whether the service is playing this screen's stations.
     */
    private Playlist playlist;
    /**
     * serviceBound is true between a successful connection and onStop; serviceBinding marks a
     * bindService call already made, so onStart does not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Cache-service binding state, set and cleared by cacheConnection; CacheSyncTask and the
     * download menu entries fall back to startService intents when the service is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcast;
    private SeekBar seekBar;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * Starting tint for the controls and labels; applyThemeColors replaces both values from the
     * toolbar theme or a swatch.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Text last put in the title line; kept even when the view is missing, compared with the
     * no_track string to decide whether to clear the title, and saved across recreation.
     */
    private String statusText;
    /**
     * Permissions for the context menu: these flags decide which entries onCreateTrackMenu adds
     * and whether onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Phase of the blinking time label while paused; flipped on every blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Station whose track info is being fetched for the progress dialog; parceled into the saved
     * state so the fetch can restart after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoLoader;
    /**
     * Uri whose live-stream info fetch came back empty, so isNewTrackInfo can skip fetching it
     * again; volatile because the fetch callback may write it off the main thread.
     */
    volatile String lastBadHtml;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created with no looper argument, so it posts onto the thread that built the activity;
     * showTrackInfo relies on this to run dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index passed in the launching intent under AutoPlayTrack; -1 means none, and it is
     * consumed once the service and playlist are both ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once the service connects or the list refreshes; onCreate sets it
     * false.
     */
    private boolean autoPlayPending;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed
     * because refreshing is not offered.
     */
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the refresh progress should show but the menu item did not exist yet;
     * onCreateOptionsMenu reads it and expands the action view then.
     */
    private boolean progressWhenReady;
    private int rotation = -1;
    private TextView timeView;
    private CacheTask cacheLoader;
    private int toolbarColor;
    /**
     * Whether the refresh menu item is kept; saved across recreation together with
     * playlistExpandable.
     */
    private boolean needRefresh;
    private boolean retainingInstance;
    /**
     * True when the station list comes from the playlist manager service (load, expand, save)
     * rather than being built in place from resource arrays.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;
    /**
     * Contents of the track-info dialog (2): onPrepareDialog reads these fields, showTrackInfo
     * fills them, and onSaveInstanceState writes them out so an open dialog survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private TextView trackTitleView;

    /**
     * Connection to the playback service; on connect it reconciles this screen's playlist with the
     * service's and carries out any autoplay request that arrived before the service was ready.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service object through serviceRef, so the activity calls it
            // directly instead of only sending intents.
            ServiceBinder binder = (ServiceBinder) service;
            Radio6353.this.audioService = (AudioService) binder.serviceRef.get();
            Radio6353.this.serviceBound = true;
            // The UI is refreshed first so buttons and time reflect the state the service already
            // had; if that state is Paused on this screen's list, the time label starts blinking
            // at once.
            Radio6353.this.refreshPlaybackUi();
            if (Radio6353.this.audioService != null && Radio6353.this.isPlaylistActive()
                    && Radio6353.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio6353.this.blinker != null) {
                    Radio6353.this.blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no stations takes this screen's list, with autoplay off so
                // handing the list over does not start sound.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When both lists describe the same stations, the service's instance is
                    // adopted so its current index and state are shared, and the adapter is
                    // pointed at it so rows show that state.
                    boolean playlistsMatch = playlist.isSamePlaylist(activePlaylist);
                    if (playlistsMatch) {
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(activePlaylist);
                    }
                }
                // Autoplay from the intent plays only when the service is stopped, or paused on a
                // different list. For example, paused on this same list with autoPlayTrack 2: the
                // condition is false, nothing restarts, and the request is still cleared.
                if (autoPlayTrack >= 0) {
                    boolean playerPlayCurrentSong = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playerPlayCurrentSong) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // The return above means a specific autoplay track takes precedence over the
                // general request to start track 0.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            Radio6353.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it redirects the service to the shared cache
     * file and then passes it this screen's own cache file name to merge and delete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio6353_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping cacheLoader on disconnect ties its life to the binding.
            cacheLoader = null;
        }
    };

    // Toggles the elapsed time label on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips the label: with blinkOn false it hides the label and sets blinkOn true,
        // so the next tick shows it again; nothing happens while timeView is null.
        @Override
        public final void run() {
            if (Radio6353.this.timeView != null) {
                if (Radio6353.this.blinkOn) {
                    Radio6353.this.timeView.setVisibility(View.VISIBLE);
                } else {
                    Radio6353.this.timeView.setVisibility(View.INVISIBLE);
                }

                Radio6353.this.blinkOn = !Radio6353.this.blinkOn;
            }
        }
    });

    /**
     * Ticker that copies the service position into the seek bar and time label and reposts itself
     * every 1000 ms only while the service reports playing, so pausing or stopping ends the loop
     * without a separate cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio6353.this.audioService != null) {
                if (Radio6353.this.seekBar != null) {
                    int progress;

                    progress = Radio6353.this.audioService.getPosition();
                    // A position of -1 means the service has none to report, so the label shows
                    // 0:00 instead of formatting -1.
                    if (progress != -1) {
                        Radio6353.this.seekBar.setProgress(progress);
                        Radio6353.this.setTimeText(TimeFormatter.format(progress));
                    } else {
                        Radio6353.this.seekBar.setProgress(progress);
                        Radio6353.this.setTimeText("0:00");
                    }

                    if (Radio6353.this.audioService.isPlaying()) {
                        // The repost goes to whichever view exists, the seek bar here and the time
                        // label below, so the loop runs on the same looper as the views it
                        // updates.
                        Radio6353.this.seekBar.postDelayed(Radio6353.this.progressUpdater, 1000L);
                    }
                } else {
                    int progress;

                    progress = Radio6353.this.audioService.getPosition();
                    if (progress != -1) {
                        Radio6353.this.setTimeText(TimeFormatter.format(progress));
                    } else {
                        Radio6353.this.setTimeText("0:00");
                    }

                    if (Radio6353.this.audioService.isPlaying()) {
                        Radio6353.this.timeView.postDelayed(Radio6353.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives playback broadcasts from the service over the local broadcast manager; every action
     * is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio6353.this.isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);
                // The extra must carry the exact name of a PlaybackState constant; valueOf throws
                // on any other text or on a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar (looked up again if onStop dropped it), time and
                    // buttons, ends blinking with the label left visible, and blanks the title
                    // unless it already shows the no-track message.
                    case Stopped:
                        if (Radio6353.this.seekBar == null) {
                            Radio6353.this.seekBar = (SeekBar) Radio6353.this.findViewById(R.id.seekbar);
                        }
                        if (Radio6353.this.seekBar != null) {
                            Radio6353.this.seekBar.setProgress(0);
                        }
                        Radio6353.this.setTimeText("0:00");
                        Radio6353.this.updatePlayPauseButtons(false);
                        if (Radio6353.this.blinker != null && Radio6353.this.timeView != null) {
                            Radio6353.this.blinker.stop();
                            Radio6353.this.timeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio6353.this.statusText != null
                                && !Radio6353.this.statusText.equals(Radio6353.this.getString(R.string.no_track))) {
                            Radio6353.this.setTrackTitle("");
                        }
                        break;
                    // Playing reruns refreshPlaybackUi, which also restarts the position ticker,
                    // before the buttons switch to pause.
                    case Playing:
                        Radio6353.this.refreshPlaybackUi();
                        Radio6353.this.updatePlayPauseButtons(true);
                        if (Radio6353.this.blinker != null && Radio6353.this.timeView != null) {
                            Radio6353.this.blinker.stop();
                            Radio6353.this.timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the position text but starts the blinker, which toggles the
                    // time label until another state stops it.
                    case Paused:
                        Radio6353.this.updatePlayPauseButtons(false);
                        if (Radio6353.this.blinker != null) {
                            Radio6353.this.blinker.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text and resets the position, with
                    // pause shown because playback is about to begin.
                    case Preparing:
                        if (Radio6353.this.audioService != null) {
                            Radio6353.this.setTrackTitle(Radio6353.this.audioService.getNowPlayingText());
                        }
                        Radio6353.this.updatePlayPauseButtons(true);
                        if (Radio6353.this.blinker != null && Radio6353.this.timeView != null) {
                            Radio6353.this.blinker.stop();
                            Radio6353.this.timeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio6353.this.seekBar != null) {
                            Radio6353.this.seekBar.setProgress(0);
                        }
                        Radio6353.this.setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can mark the current
                // station's new state.
                RecyclerView.Adapter adapter = Radio6353.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // POSITION_CHANGED carries the new position in milliseconds-style units that
                // TimeFormatter formats; with no seek bar only the label is updated.
                if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio6353.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                        Radio6353.this.seekBar.setProgress(position);
                        Radio6353.this.setTimeText(TimeFormatter.format(position));
                        return;
                    }
                    int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    Radio6353.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                // An empty or missing text becomes the no-track message. A non-empty text is
                // blanked while the service is stopped and the title is not the no-track message,
                // so a late text after stop does not bring back an old title.
                if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Radio6353.this.audioService != null
                                && Radio6353.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Radio6353.this.statusText != null
                                && !Radio6353.this.statusText.equals(Radio6353.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio6353.this.getString(R.string.no_track);
                    }
                    Radio6353.this.setTrackTitle(nowPlayingText);
                    return;
                }
                // TRACK_CHANGED falls through with no effect; only ERROR with a non-null message
                // replaces the title.
                if (!"com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio6353.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Its onReceive is empty, so any broadcast delivered to it changes nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; the action comparisons have no
     * side effect, so both results leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies from the playlist manager service: a loaded or expanded list replaces this
     * screen's list, a failed load starts an expansion, and errors only affect the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceUsesExpandedPlaylist;
            Playlist activePlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app175220.Radio6353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check runs before playlist is replaced, because it compares the service's
                // list with the old one: true when the service has no list or plays the same
                // stations, and only possible when audioService is set.
                boolean serviceUsesPlaylist = false;
                if (Radio6353.this.audioService != null) {
                    Playlist servicePlaylist = Radio6353.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(Radio6353.this.playlist)) {
                        serviceUsesPlaylist = true;
                    }
                }
                // A loaded list always restarts with repeat OFF and the saved or current shuffle
                // order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = Radio6353.this.getPlaylistMode();
                // The manager hands over the result through a static holder rather than in the
                // broadcast, so the list is read from there.
                Playlist loadedPlaylist = Radio6353_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio6353.this.playlist = loadedPlaylist;
                    Radio6353.this.playlist.repeatMode = repeatMode;
                    Radio6353.this.playlist.shuffleMode = playlistMode;
                    // Order matters: the service's current index is carried over before the
                    // adapter redraws, and the list is then saved back through the manager.
                    Radio6353.this.syncServicePlaylist(Radio6353.this.playlist);
                    Radio6353.this.refreshPlaylistView();
                    Radio6353.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Radio6353.this.audioService.setPlaylist(Radio6353.this.playlist);
                        Radio6353.this.audioService.playerType = 3;
                    }
                    Radio6353.this.refreshPlaybackUi();
                    // After the UI refresh, a paused service on this list makes the time label
                    // blink, as on connect.
                    if (Radio6353.this.audioService != null && Radio6353.this.isPlaylistActive()) {
                        AudioService.PlaybackState state = Radio6353.this.audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (Radio6353.this.blinker != null) {
                                Radio6353.this.blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app175220.Radio6353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from the resource arrays by the
                // manager.
                Radio6353.this.expandPlaylist();
            } else if ("com.mivorio.dev130378.app175220.Radio6353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load but without savePlaylist here, because expandPlaylist
                // asks the manager to save after expanding.
                serviceUsesExpandedPlaylist = false;
                if (Radio6353.this.audioService != null) {
                    activePlaylist = Radio6353.this.audioService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.isSamePlaylist(Radio6353.this.playlist)) {
                        serviceUsesExpandedPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = Radio6353.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio6353_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio6353.this.playlist = loadedPlaylist;
                    Radio6353.this.playlist.repeatMode = repeatMode;
                    Radio6353.this.playlist.shuffleMode = playlistMode;
                    Radio6353.this.syncServicePlaylist(Radio6353.this.playlist);
                    Radio6353.this.refreshPlaylistView();
                    if (serviceUsesExpandedPlaylist) {
                        Radio6353.this.audioService.setPlaylist(Radio6353.this.playlist);
                        Radio6353.this.audioService.playerType = 3;
                    }
                }
                // Refresh progress stops whether or not an expanded list was available.
                Radio6353.this.hideRefreshAction();
            } else if (!"com.mivorio.dev130378.app175220.Radio6353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app175220.Radio6353.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus constant name. Saving and loading
                // errors change nothing, an expanding error stops the refresh progress, and
                // PLAYLIST_SAVED is not acted on at all.
                String s = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio6353.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Returns "radio_event": "Radio" lower-cased with "_event" appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart, which registers all receivers
        // through it.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio6353_activity_title);
        // Inflates the radio controls into the stub; setInflatedId(-1) leaves the inflated root
        // with the id from its own layout instead of taking a new one.
        ViewStub music_controls = (ViewStub) this.findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.radio_controls);
            music_controls.setInflatedId(-1);
            View controls = music_controls.inflate();
            if (controls == null) {
                music_controls.setVisibility(View.GONE);
            }
        }

        // Buttons live in the inflated controls; each is looked up once and wired to this
        // activity's onClick, and a missing one is simply not wired.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The list view is used without a null check here and in several handlers, so the layout
        // must contain R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restores dialog, title and refresh state; these keys must stay identical to those
        // written in onSaveInstanceState, including LastBad7Html.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            // Defaults to -1 so a normal launch requests no autoplay.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is idle, the screen decides how to get its list; when it is busy, the
        // reply broadcast will deliver the list later.
        if (!Radio6353_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio6353_track_types, R.array.Radio6353_track_files);
            if (this.playlistExpandable) {
                // Expandable lists always offer refresh, and the list arrives later through the
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                this.needRefresh = true;
                // A saved playlist may be reused for up to one day. With a track-info dialog open or
                // pending, 0 is passed instead.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (!this.showingTrackInfo && this.pendingItem == null) {
                    this.loadPlaylist(maxAgeMillis);
                } else {
                    this.loadPlaylist(0L);
                }
            } else {
                // A fixed list is built here from the file, title, description and type arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio6353/radio_playlist_175220_130378_6353";
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Radio6353_track_files,
                        R.array.Radio6353_track_titles, R.array.Radio6353_track_descriptions,
                        R.array.Radio6353_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = this.getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = this.getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are worked out again; after recreation the saved values
            // are kept. A running expansion shows the refresh progress.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio6353_track_types,
                        R.array.Radio6353_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Radio6353_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so volume keys adjust media volume while this
        // screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Stored as a Surface rotation constant, or -1 when no display is available.
            this.rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the colors from the toolbar theme, since no swatch
        // exists yet.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can fill and read its fields.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a recreated activity does
                        // not restore a dialog the user closed.
                        Radio6353.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio6353.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress cancels the running fetch and forgets the
                        // pending station; removeDialog discards the managed dialog so the next
                        // request builds a fresh one.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inf = this.getMenuInflater();
        inf.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item;
        if (this.shareVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar with its own icon.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when refreshing is offered; a refresh
        // started before the menu existed shows its progress now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inf, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int clickedId = v.getId();
            Intent playIntent;
            if (clickedId == R.id.play) {
                if (this.audioService != null) {
                    // Play first gives the service this screen's list, then starts it at the
                    // list's current index, or 0 without a list; nothing happens before the
                    // service has connected.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int startingTrack = this.playlist != null ? this.playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", startingTrack);
                    playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio6353");
                }
            } else if (clickedId == R.id.pause) {
                if (this.audioService != null) {
                    playIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(playIntent);
                }
            } else if (clickedId == R.id.stop) {
                if (this.audioService != null) {
                    playIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(playIntent);
                }
            } else if (clickedId == R.id.prev) {
                // When the service plays this list, prev and next are sent to it; otherwise only
                // the local current index moves and the rows are redrawn, with no sound started.
                if (this.isPlaylistActive()) {
                    playIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(playIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.next) {
                if (this.isPlaylistActive()) {
                    playIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(playIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg;
                if (clickedId == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE using the saved order as the
                    // current value, and the toast says which one is now on.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (clickedId == R.id.indicator_repeat) {
                    // Each tap on the repeat indicator moves the playlist's mode on to the next one.
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // For example, a list in ONE_TRACK becomes ALL_TRACKS with the "repeating all
                    // songs" toast; without a list the cycle starts from OFF, and setRepeatMode
                    // still updates the service and preferences.
                    switch (repeatMode) {
                        case OFF:
                            msg = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                            break;
                        case ONE_TRACK:
                            msg = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                            break;
                        case ALL_TRACKS:
                            msg = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(Playlist.RepeatMode.OFF, msg);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the "listening to" sentence for one station: the title, then album, artist and year
     * in brackets joined by commas, then the uri for remote items.
     */
    private String buildListeningText(AudioItem item) {
        String lang = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artists = item.artist;
                String composers = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtists = artists != null && artists.length() > 0;
                boolean hasComposers = composers != null && composers.length() > 0;
                // For example, title "Jazz" with no album, artist "A" and year "1999" gives "Jazz
                // (A, 1999)"; a remote item then becomes "Jazz (A, 1999) " plus its uri.
                if (hasAlbum || hasArtists || hasComposers) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtists) {
                            title = title + ", " + artists;
                        }

                        if (hasComposers) {
                            title = title + ", " + composers;
                        }
                    } else if (hasArtists) {
                        title = title + artists;
                        if (hasComposers) {
                            title = title + ", " + composers;
                        }
                    } else if (hasComposers) {
                        title = title + composers;
                    }

                    title = title + ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                lang = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    lang = item.uri;
                }
            }
        }

        // The result is always passed through the listening_to resource, even when the inserted
        // text is empty.
        lang = this.getString(R.string.listening_to, lang);
        return lang;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        Intent intent = null;
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Sound-setting groups need write-settings access first (API 23 and up); with
                    // it they go straight to the storage-permission step, without it the
                    // write-settings request is shown, remembering the group and index.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.startSaveWithPermission(1, index);
                        } else {
                            this.requestWriteSettings(1, index);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.startSaveWithPermission(2, index);
                        } else {
                            this.requestWriteSettings(2, index);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.startSaveWithPermission(3, index);
                        } else {
                            this.requestWriteSettings(3, index);
                        }
                        return true;
                    }
                    break;
                }
                case 6: {
                    // Shows the progress dialog; its onPrepareDialog starts the fetch for
                    // pendingItem, so the item must be stored first.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                case 4: {
                    // Shares the station as plain text through ACTION_SEND; an empty sentence
                    // falls back to naming the app, and failures only show a toast.
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String listeningText = this.buildListeningText(audioItem);
                                String text = listeningText.length() == 0
                                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId))
                                        : listeningText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                int errorRes = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int errorRes = R.string.error_no_playlist;
                            Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Both groups play the chosen station directly.
                case 14:
                case 15: {
                    this.playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio6353");
                    return true;
                }
                case 16: {
                    // Pause and stop act only on the station the service is currently playing from
                    // this list; otherwise the entry does nothing.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                }
                case 18: {
                    // Resets saved progress to 0. For the playing station it also seeks the
                    // service to the start; for others it only clears the cache service's
                    // progress, which needs that service to be bound.
                    boolean reset = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            }

                            reset = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Queues a download for a downloadable, non-live station, directly on the bound
                // cache service or through a DOWNLOAD intent with autoplay off.
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling a download needs the bound cache service; without it the entry
                    // does nothing.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                case 11: {
                    // Downloads a station and then plays it: the PLAY intent is wrapped in a
                    // PendingIntent for the cache service to fire when the download ends, along
                    // with a pending load intent so the service can reload this screen's saved
                    // list.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A new request code for each PendingIntent keeps the two from
                            // matching earlier ones, since a match with flags 0 would return the
                            // old PendingIntent with its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentList = this.playlist;
                            String title = audioItem.title;
                            intent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);

                            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                            if (currentList != null) {
                                intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID",
                                        currentList.id);
                            }

                            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio6353_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio6353_PlaylistManager.createLoadIntent(this,
                                    "Radio6353_playlist.json");
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio6353");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Deletes a station's cached file, directly or through a DELETE intent to the
                    // cache service.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Reached after any group that breaks, so groups whose flag or state blocked the
            // action still count as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean consumed = false;
        switch (itemId) {
            case R.id.share: {
                String shareText = "";
                String text;
                // Sharing prefers what the service is playing: its now-playing text, unless empty
                // or the no-track message, plus the uri of a remote item. Without a service track,
                // the list's current station is described; with neither, the app name is used.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareText = this.buildListeningText(currentItem);
                }

                text = shareText;
                if (shareText.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                consumed = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, because refreshPlaylistView scrolls to the
                // stored listIndex when the expanded list arrives.
                saveListPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio6353");
                Analytics.trackEvent("Radio", "Refresh", null);
                consumed = true;
                break;
            }
            case R.id.goto_current_track: {
                // This entry only shows a toast that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            // Shuffle changes are applied but not marked consumed, so the base class also sees
            // these items.
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat entries are consumed only when a list exists; otherwise the base class gets
            // them.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            }
            default:
                break;
        }

        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = null;
            // The same START intent both names the service and carries the player type extra used
            // for binding.
            startIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev130378.app175220.Radio6353.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app175220.Radio6353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app175220.Radio6353.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev130378.app175220.Radio6353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev130378.app175220.Radio6353.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Runs before the new binding connects, so it only has an effect when audioService is
        // still held from an earlier binding.
        this.refreshPlaybackUi();
    }

    private void setTrackTitle(String title) {
        // The text is stored even without a view, so it is still saved and restored across
        // recreation.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void setTimeText(String text) {
        if (this.timeView == null) {
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeView != null) {
            this.timeView.setText(text);
        }

    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service holds this screen's list; otherwise play
        // shows. For example, playing another screen's list still shows play here.
        boolean isPlayingCurrentPlaylist = isPlaying && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlayingCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio6353_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cleared so setTrackTitle and the stopped handler look the views up again;
        // refreshPlaybackUi also uses a null title view as its cue to reset the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Binds the current list to the adapter, creating the adapter the first time, restores the
     * saved scroll position, then carries out a pending autoplay once the service is known.
     */
    private void refreshPlaylistView() {
        AudioListAdapter adapter;
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio6353);
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null) {
            boolean playerPlayCurrentSong;
            if (this.audioService != null) {
                // Same rule as on connect: play the requested track only when the service is
                // stopped or paused on another list; the request is cleared either way.
                if (this.autoPlayTrack >= 0) {
                    playerPlayCurrentSong = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playerPlayCurrentSong) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayPending) {
                        return;
                    }

                    playerPlayCurrentSong = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playerPlayCurrentSong) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Updates title, time, ticker and buttons only while the service plays this screen's list;
     * otherwise the screen is left alone.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                // The title is reloaded only when the view reference was dropped (after onStop or
                // playTrack), so a title set by broadcasts is not overwritten on each refresh.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int pos = this.audioService.getPosition();
                String text = "0:00";
                if (pos != -1) {
                    text = TimeFormatter.format(pos);
                }

                this.setTimeText(text);
                // Starts the one-second position ticker while playing.
                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            boolean isPlaying = this.audioService.isPlaying();
            this.updatePlayPauseButtons(isPlaying);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each of the artist, album, year, shoutcast and description sections shows its
                // heading, line and text only when its string is non-empty, and is set to GONE
                // otherwise.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView moreLabel = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (moreLabel != null) {
                        String heading = this.trackInfoTitle;
                        // A missing or empty title is replaced by the track_has_no_title text.
                        if (heading == null || heading.length() <= 0) {
                            heading = this.getString(R.string.track_has_no_title);
                        }
                        moreLabel.setText(heading);
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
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

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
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

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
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

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            String shoutcastStatus = this.trackInfoShoutcast;
                            shoutcastText.setText(shoutcastStatus);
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

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new description has
                                // been laid out, which restores the position saved in
                                // onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio6353.this.trackInfoScrollY);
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
                break;
            }
            case 3: {
                // The dialog can be prepared again after recreation, so the pending station is
                // reread from the field rather than passed in.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri last gave empty info is not fetched again; its
                        // dialog opens at once with empty info.
                        if (this.isNewTrackInfo(item.uri)) {
                            this.pendingItem = item;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public final void onTrackInfo(TrackInfo trackInfo) {
                                    // A uri whose page gave no info is kept as bad, so it is not
                                    // fetched again.
                                    if (trackInfo == TrackInfo.empty()) {
                                        Radio6353.this.lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            this.trackInfoLoader = task;
                            String url = item.uri;
                            task.execute(new String[]{url});
                        } else {
                            this.showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public final void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        // Bundled stations are read from the assets, under the playlist's folder
                        // when it has one. For example, folder "radio" and uri "a.mp3" open
                        // "radio/a.mp3".
                        if (item.isAsset()) {
                            AssetTrackInfoTask loader = new AssetTrackInfoTask(callback);
                            this.trackInfoLoader = loader;
                            try {
                                String filename = item.uri;
                                String assetPath = this.playlist != null ? this.playlist.folder : null;
                                if (assetPath != null && !"".equals(assetPath)) {
                                    filename = assetPath + "/" + filename;
                                }
                                AssetManager asm = this.getAssets();
                                AssetFileDescriptor afd = asm.openFd(filename);
                                loader.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoLoader = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other station is fetched from its uri in the background.
                            RemoteTrackInfoTask loader = new RemoteTrackInfoTask(callback);
                            this.trackInfoLoader = loader;
                            String url = item.uri;
                            loader.execute(new String[]{url});
                        }
                    }
                } else {
                    // With no pending station the progress dialog is removed on the next loop turn
                    // and the case is logged.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionCode, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionCode, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionCode, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio6353_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Preference file holding the PLAYLIST_MODE and REPEAT_MODE choices.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The order saved under PLAYLIST_MODE comes first. The null branch runs only when none is
     * saved, and then consults the playlist and service orders.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String saved = this.getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            // The saved text must match a ShuffleMode constant name; valueOf throws on anything
            // else.
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio6353_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return mivorioHelper.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen;
        // on return, access is checked again and the pending request continues to the
        // storage-permission step or is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionCode != -1) {
                    this.startSaveWithPermission(this.pendingPermissionRequest, this.pendingPermissionCode);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        this.playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio6353");
    }

    private void playTrack(int trackIndex) {
        // The current index is set before the service takes the list, so the service starts at the
        // tapped station; nothing starts until the service has connected.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem pendingItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (pendingItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                startIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", trackIndex);
                this.startService(startIntent);
                // Clearing the title view makes refreshPlaybackUi load the new now-playing text.
                this.trackTitleView = null;
                // If no binding is active, the play intent is also used to bind, so the UI updates
                // once the connection arrives.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemId) {

        if (this.playlist != null) {
            if (this.playlist.isValidIndex(itemId)) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneAllowed && this.hasPhone()) {
                    menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.notificationAllowed) {
                    menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmAllowed) {
                    menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareAllowed) {
                    menu.add(4, itemId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private void saveListPosition() {
        // The first fully visible row is stored, or 0 when none is (-1). For example, after
        // scrolling past three rows, index 3 is saved and reused as listIndex.
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        String playerState = this.playlist.playbackState.name();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is stored before the activity
                    // can be killed.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and plays the same stations as this screen.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23 on, changing system sounds needs the special WRITE_SETTINGS grant; earlier
     * versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * 0 is PHONE_TYPE_NONE, meaning no telephony radio; a missing TelephonyManager is treated as
     * having a phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeLightColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout v = (LinearLayout) this.findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(themeLightColor);
    }

    /**
     * Chooses the text tint from the given light color, or from the toolbar theme when -1 is
     * passed, derives the accent from the theme, and tints the play, pause and stop icons and the
     * title and time labels.
     */
    private void applyThemeColors(int themeLightColor) {
        if (themeLightColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
            }
        } else {
            this.textColor = themeLightColor;
        }

        this.accentColor = this.textColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, toolbarThemeId), this.textColor);
        }

        ImageView v = (ImageView) this.findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) this.findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView) this.findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(this.textColor);
        }

        label = (TextView) this.findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(this.textColor);
        }

        v = (ImageView) this.findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Remembers the request and shows a dialog; the positive button opens the system
     * write-settings screen for this package with request code 50, and the negative button or
     * cancelling clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionCode = position;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // which is -1 for the positive button and -2 for the negative one, as AlertDialog
                // reports.
                switch (which) {
                    case -2: {
                        Radio6353.this.pendingPermissionRequest = -1;
                        Radio6353.this.pendingPermissionCode = -1;
                        break;
                    }
                    case -1: {
                        Intent intent;

                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
                        Radio6353.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Radio6353.this.pendingPermissionRequest = -1;
                        Radio6353.this.pendingPermissionCode = -1;
                        break;
                    }
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio6353.this.pendingPermissionRequest = -1;
                Radio6353.this.pendingPermissionCode = -1;
            }
        };
        this.showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Second permission step for sound setting: storage access is requested when missing, with a
     * rationale dialog if Android asks for one; when already granted, the sound is set at once
     * with groups 1, 2, 3 mapped to types 1, 2, 4.
     */
    private void startSaveWithPermission(int code, int position) {
        this.pendingPermissionRequest = code;
        this.pendingPermissionCode = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2: {
                                Radio6353.this.pendingPermissionRequest = -1;
                                Radio6353.this.pendingPermissionCode = -1;
                                break;
                            }
                            case -1: {
                                // The request code is the remembered menu group, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Radio6353.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio6353.this.pendingPermissionRequest);
                                break;
                            }
                            default: {
                                Radio6353.this.pendingPermissionRequest = -1;
                                Radio6353.this.pendingPermissionCode = -1;
                                break;
                            }
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio6353.this.pendingPermissionRequest = -1;
                        Radio6353.this.pendingPermissionCode = -1;
                    }
                };
                this.showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat
                        .requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                code);
            }
        } else {
            switch (code) {
                case 1: {
                    this.setAsRingtone(position, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(position, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(position, 4);
                    break;
                }
                default:
                    break;
            }

            this.pendingPermissionRequest = -1;
            this.pendingPermissionCode = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value; cancelling goes
     * to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Passes one station to SetRingtoneService as the given sound type. External storage must be
     * mounted, live streams are refused, and type 1 (ringtone) also needs a telephony radio; each
     * refusal is shown as a toast.
     */
    private void setAsRingtone(int itemId, int type) {
        String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state)) {
            String errorMsg = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeLabel(type)});
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        } else {
            if (this.playlist != null) {
                boolean itemGood = this.playlist.isValidIndex(itemId);
                AudioItem audioItem = null;
                if (itemGood) {
                    audioItem = this.playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String errorMsg = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getTypeLabel(type)});
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Types 1, 2 and 4 are the only values the callers in this class pass; any other value throws.
     */
    private String getTypeLabel(int type) {
        String typeLabel = null;
        switch (type) {
            case 1: {
                typeLabel = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                typeLabel = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                typeLabel = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeLabel;
    }

    /**
     * Applies a repeat mode to the service and the local list, stores it under REPEAT_MODE, and
     * shows the message only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Applies the order to both the local list and the service's list, which may be different
     * objects, and stores it under PLAYLIST_MODE for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode order, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = order;
        }

        Playlist activePlaylist = null;
        if (this.audioService != null) {
            activePlaylist = this.audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = order;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private boolean isNewTrackInfo(String url) {
        // False for null, so a station without a uri is treated as already known to give empty
        // info.
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * One Toast is reused so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Callback target for every track-info fetch: it clears the fetch state at once, then on the
     * handler thread removes the progress dialog, fills the info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.trackInfoLoader = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // Empty info is recognized by identity with TrackInfo.empty(), so loaders must
                    // return that same instance for "no info".
                    if (info != null && info != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a song, the title becomes the station title, a
                        // blank line, then the song title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online; the following lines list current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        shoutcastInfo = shoutcastInfo + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));

                        shoutcastInfo = shoutcastInfo + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));

                        shoutcastInfo = shoutcastInfo + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));

                        shoutcastInfo = shoutcastInfo + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Checked after a live fetch may have stored this uri as bad, so an empty live
                    // result logs "Invalid 7.html".
                    Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }

    }

    // Hands the loaded playlist to the audio service, keeping its current track when both describe the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing until the service is bound; when it is, the loaded list is handed over and
        // any existing service list is used only to carry over the current index and playback
        // state.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist activePlaylist = this.audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.isEqualTo(this.playlist)) {
                    if (!activePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if it still points at the service's
                    // current item; otherwise that item is searched in the loaded list, first as
                    // an item and then by uri.
                    int currentIndex = activePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or outside the loaded list leaves its current index
                    // unchanged. For example, a current item found at position 4 makes 4 the
                    // current index.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes over the service's playback state so rows show the same
                // state as before.
                loadedPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the cached file
        // exists on disk.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private void savePlaylist() {
        // The list goes to the manager through the static holder set just before startService,
        // since the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio6353.PlaylistManager.action.SAVE", null, this, Radio6353_PlaylistManager.class);
        String filename = "Radio6353_playlist.json";
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
        Radio6353_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager rejects a saved file older than maxAgeMillis and replies PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; 0 is passed when track info is pending.
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio6353.PlaylistManager.action.LOAD", null, this, Radio6353_PlaylistManager.class);
        String filename = "Radio6353_playlist.json";
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void expandPlaylist() {
        // Gives the manager an empty list with this screen's path and modes, plus the resource
        // array ids to fill it from; the manager saves the result and replies PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio6353.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio6353_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio6353/radio_playlist_175220_130378_6353";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio6353_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio6353_track_files);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio6353_track_titles);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio6353_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio6353_track_types);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio6353_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }

        this.progressWhenReady = pending;
    }

    /**
     * Collapses the progress and clears the deferred request, so a later menu build does not show
     * it again.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with what the
     * service is playing; its activity field must be set before execute, and a changed result
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio6353 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageReadable();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean playlistActive = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so cancelling in onStop stops it
                    // between stations.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is missing, or whose
                                // storage is unreadable, is unmarked. A record in state DOWNLOADED
                                // without the flag is marked when its file exists and reset to
                                // NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // When downloads are allowed, queued downloadable non-live
                                // stations are queued again; a record left PLAYING or STREAMING
                                // for a station no longer playing from this list becomes STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing station gets STREAMING, PLAYING or PAUSED from the
                            // service; a current station that is neither playing nor paused keeps
                            // its status.
                            if (playlistActive && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the downloaded-file checks above are
                    // made.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; rows are redrawn only when something changed and the task
            // was not cancelled.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
