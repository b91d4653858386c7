/*
 * Shows a radio track list, keeps it in step with a bound playback service, and drives that
 * service through intents. onCreate either builds the playlist from resource arrays or asks
 * Radio19990_PlaylistManager to load or expand it; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist field. onStart binds playbackConnection and
 * registers three local receivers, and onStop unbinds and unregisters them, so views and services
 * are only touched between those calls. The playlist field, the audioService reference and the
 * manager's static current playlist are shared between these paths. Track info uses dialog 3 as a
 * progress spinner while a task fetches the data, then dialog 2 to show it. Ringtone setting keeps
 * a pending request code and track index across the permission screens.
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

public class Radio19990 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it with the "material" key
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityConfig activityConfig = new MivorioActivity.ActivityConfig();

    /**
     * Set by onToolbarSwatchReady only when a real swatch (not -1) arrives, and then used as the
     * background colour of the music controls bar.
     */
    private int toolbarSwatchColor;

    String trackInfoTitle;

    /**
     * -1 means the resource id has not been looked up yet; onCreate fills it once, and the share
     * texts use it for the app-name fallback.
     */
    int appNameResId = -1;
    /**
     * Together with pendingPermissionTrack, holds the ringtone kind (1 ringtone, 2 notification, 3
     * alarm) and the track index while a permission screen is open; -1 in both means nothing is
     * pending. Every exit path resets both fields together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Last text put into the title view, saved as "StatusText" and reapplied in onCreate; the
     * Stopped handling compares it to the no_track string before clearing the title.
     */
    String statusText;
    /**
     * Reread from the stored player type preference on every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so repeated mode taps update the same toast with new text
     * instead of building a new one each time.
     */
    private Toast statusToast = null;
    /**
     * applyToolbarTheme overwrites textColor unless it gets -1 and the theme has no toolbar_theme
     * attribute; only then does this initial value stay in use.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    // Playback state
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when playbackConnection connects and cleared in onDestroy. Clicks, menus and receivers
     * can run before the bind completes, so each use checks it for null.
     */
    private AudioService audioService;
    /**
     * serviceBindRequested stops onStart from issuing a second bind while one is still in flight;
     * onStop resets both flags after unbinding, so the next onStart binds again.
     */
    private boolean serviceBound = false, serviceBindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These switches decide which context-menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on the matching group ids; a disabled entry is still consumed
     * with no effect.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The visibility the next blink tick will apply; each tick flips it.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created on the thread that builds the activity, so posting to it moves dialog changes from
     * track info callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * These three views are looked up lazily. onStop nulls seekBar and trackTitleView so they are
     * found again after the next start, and a null trackTitleView also makes updatePlaybackUi
     * refresh the title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Registered in onStart only while null and unregistered and nulled in onStop, which prevents
     * double registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    // Track info
    View trackInfoView;
    /**
     * Scroll offset of the info dialog's text. onSaveInstanceState captures it, onPrepareDialog
     * reapplies it, and showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * The info dialog shows one section per field; a null or empty value hides that section's
     * heading, divider and text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved across
     * recreation, so a restored non-null value makes onPrepareDialog start the fetch again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task; it is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and cleared once a result is handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream whose status page gave no info. It is written from the task
     * callback and read on the UI thread, hence volatile. A matching uri skips the network fetch
     * next time.
     */
    volatile String lastInvalidTrackInfoHtml;
    /**
     * True while dialog 2 should show track info; OK and cancel both clear it, and it is saved so
     * a restored dialog is refilled.
     */
    boolean showingTrackInfo;

    // Cache related
    private boolean cacheBound;
    /**
     * With cacheBound and cacheSession, set and cleared by cacheConnection; null means cache calls
     * fall back to explicit service intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background sync of cache records with the playlist; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private CacheTask cacheSession;

    // Playlist related
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist the list shows. It may become the very object the service holds, in which case
     * index changes made here are seen by the service too.
     */
    private Playlist playlist;
    protected RecyclerView trackList;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track index from the launch extra "AutoPlayTrack"; -1 means none. Whichever of
     * onServiceConnected or refreshPlaylistView first has both a service and a playlist consumes
     * it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Request to start from the first track, consumed the same way as autoPlayTrackIndex; onCreate
     * sets it false.
     */
    private boolean autoPlayFirstTrack;

    // Configuration change handling
    private boolean configurationRetained;
    /**
     * Rotation of the default display at creation; -1 when no display was returned.
     */
    private int displayRotation = -1;

    // Playlist expander options
    private boolean playlistExpandable;
    /**
     * The refresh item from the last onCreateOptionsMenu, or null when the menu is not built yet
     * or refresh was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before the menu existed; onCreateOptionsMenu applies
     * it and updateRefreshMenuItem clears it.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable and is
     * saved across recreation.
     */
    private boolean needRefresh;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Connection to the playback service; the activity reconciles its playlist with the service's
     * each time it connects.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service object out of the binder; it is null-checked below before any call
            // on it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            isTimeDisplayEnabled();
            updatePlaybackUi();
            // A service already paused on this playlist starts the time label blinking right away,
            // the same as a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // When the service holds a non-empty playlist with the same identity, the activity
            // adopts that object so index and state are shared. When the service holds a different
            // non-empty playlist, nothing is handed over. When it holds none or an empty one, the
            // activity hands over its own.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        // The adapter is pointed at the adopted object so the rows show the
                        // service's current track.
                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // A pending launch index plays only when the service is stopped or is paused on
                // another playlist. Example: launched with AutoPlayTrack 2 while the service is
                // paused on this same playlist gives playlistMatch true, so nothing plays, yet the
                // index is still cleared.
                if (autoPlayTrackIndex >= 0) {
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirstTrack = false;
                    // Returning here skips the first-track branch, since both requests have been
                    // consumed.
                    return;
                }
                if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is switched to the shared name first, then the activity-named file is
            // passed to mergeAndDelete, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio19990_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, cache calls fall back to intents because audioCacheService is
            // null-checked.
            cacheBound = false;
            cacheSession = null;
            isCacheEnabled();
        }
    };

    // Toggles the elapsed time label while playback is paused
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Blink tick. With timeBlinkVisible false at first, the first tick hides the label and
            // sets the flag to true, the next shows it and sets it to false, and so on.
            // stopTimeBlink forces the label visible but leaves the flag as it was.
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes position once a second. It reposts itself only while the service is playing, so a
     * pause or stop ends the loop after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // -1 from the service means no position is known, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time label is updated, and the repost goes through
                // that label's view instead.
                isTimeDisplayEnabled();
                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * The activity title and type here are the labels the base class reports for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio19990_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string-array resource.
     */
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
        return activityConfig.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted and a ringtone request is
     * pending, the flow continues with the storage check; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        checkStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons, dispatched by view id. Without a bound service, play, pause and
     * stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play gives the service this playlist and a PLAY intent with the current
                    // index, or 0 without a playlist. Player type 3 is the value every service
                    // request in this class uses.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio19990");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as service intents rather than direct calls, using
                    // the action names the service reports.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, it moves to the previous track. Otherwise
                // only the local current index moves and the list is redrawn. With no playlist, a
                // toast appears.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Mirrors previous: the service advances when it plays this playlist, otherwise
                // the local index advances with reason MANUAL.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Only SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // rm is the playlist's current mode, so each tap on the repeat indicator moves on.
                Playlist.RepeatMode rm = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
                // Cycle OFF, ONE_TRACK, ALL_TRACKS, OFF. With no playlist the start is the default
                // OFF and the new mode is not stored in any playlist, so every tap selects
                // ONE_TRACK again.
                switch (rm) {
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

    /**
     * The item id carries the track position and the group id selects the action, the same way
     * onCreateTrackMenu adds items. Branches that break out of the switch, instead of returning,
     * reach the play analytics event below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        int idx = item.getItemId();
        // Items without a position go straight to the base class.
        if (idx != -1) {
            int type = item.getGroupId();
            switch(type) {
                case 1:
                    // Ringtone, notification and alarm share one path: first the write-settings
                    // permission (checked only on API 23 and up), then the storage permission,
                    // then startSetRingtone.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, idx);
                        } else {
                            requestWriteSettingsPermission(1, idx);
                        }
                    }
                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, idx);
                        } else {
                            requestWriteSettingsPermission(2, idx);
                        }
                    }
                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, idx);
                        } else {
                            requestWriteSettingsPermission(3, idx);
                        }
                    }
                    return true;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(idx);
                            if (audioItem != null) {
                                // buildTrackDescription already wraps its text in the listening_to
                                // string; the app-name message is used only when that result is
                                // empty.
                                String description = buildTrackDescription(audioItem);
                                String message = description.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                                        : description;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Info for a track: the item is stored before showDialog(3) because
                // onPrepareDialog for dialog 3 reads it to pick and start the fetch task.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download then play, for downloadable items that are not live streams. A PLAY
                // intent for this index, playlist id and manager prefix is wrapped in a
                // PendingIntent for the cache service to fire when done, and a second
                // PendingIntent reloads the saved playlist file. Each PendingIntent gets its own
                // request code.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(idx);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", idx);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", p.id);
                            }
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX", Radio19990_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);
                            }
                            Intent plIntent = Radio19990_PlaylistManager.createLoadIntent(this, "Radio19990_playlist.json");
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), plIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pi != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same PendingIntent. Both
                                // paths break out of the switch to the play analytics event.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pi);
                                    break;
                                }
                                Intent dlIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                                dlIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", pi);
                                startService(dlIntent);
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Queue a download without autoplay, either through the bound service or with a
                // DOWNLOAD intent whose AUTOPLAY is false.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(idx);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                                return true;
                            }
                            Intent dlIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                            dlIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                            startService(dlIntent);
                            return true;
                        }
                    }
                    return true;
                // Cancelling needs a bound cache service; without one the item is consumed with no
                // effect.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                // Both ids play the chosen track and then fall through to the analytics event
                // after the switch.
                case 14:
                case 15:
                    playTrack(idx);
                    break;
                case 16:
                    // Pause and stop from the row menu act only when this row is the current track
                    // of the playlist the service is playing; autoplay is turned off first.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;
                case 18:
                    // Reset progress. For the service's current track, playback seeks to 0 and the
                    // stored progress is zeroed if the cache service is bound; for any other
                    // track, only the stored progress is zeroed, which needs the cache service.
                    // The list is redrawn only when one of these reset paths ran.
                    if (audioService != null && playlist != null) {
                        boolean resetDone = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(idx), 0);
                            }
                            resetDone = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(idx), 0);
                            resetDone = true;
                        }
                        if (resetDone) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                case 19:
                    // Delete the cached file through the bound service, or with a DELETE intent
                    // when not bound.
                    if (playlist != null) {
                        audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            Intent dlIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                            startService(dlIntent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            // Reached only by the break paths: download-then-play with a PendingIntent, and the
            // play ids 14 and 15.
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio19990");
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; it sets the content view, which the lookups below depend
        // on.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio19990_activity_title);

        // The controls stub is filled with radio_controls; setInflatedId(-1) keeps whatever id the
        // inflated layout's root already has instead of giving it a new one.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and all send their clicks to onClick.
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


        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's size, so setHasFixedSize lets the list skip
        // relayout of itself on adapter updates.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when restored state has an open info dialog or a fetch in progress; it then
        // forces the saved-playlist age limit below to 0.
        boolean hideProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hideProgress = showingTrackInfo;
            lastInvalidTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                hideProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is put straight back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        Intent launchIntent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // autoplay again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // If the manager is not already loading, an expandable playlist is requested from the
        // manager and a fixed one is built here and shown at once. If it is loading, for example
        // after recreation, no second request is made and only the refresh progress is restored.
        if (!Radio19990_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio19990_track_types, R.array.Radio19990_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist at most a day old is reused. 0 is passed instead while a
                // track info dialog is pending.
                long maxPlaylistAge = !showingTrackInfo && !hideProgress ? DateUtils.DAY_IN_MILLIS : 0L;
                // The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
                // to PlaylistManagerReceiver.
                loadPlaylist(maxPlaylistAge);
            } else {
                // A fixed playlist is built from the file, title, description and type arrays,
                // with automatic source, the stored shuffle mode and repeat OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio19990/radio_playlist_175220_130378_19990";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio19990_track_files, R.array.Radio19990_track_titles, R.array.Radio19990_track_descriptions, R.array.Radio19990_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the saved flags already hold these values, so they are only computed
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio19990_track_types, R.array.Radio19990_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio19990_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to derive the text colour from the theme.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info, and its view is kept in trackInfoView for onPrepareDialog to
     * fill; dialog 3 is the progress spinner. Dialogs are created once and prepared each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id) {
            case 2:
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Cancelling the spinner aborts the fetch and removes the dialog, so
                            // the next request builds a fresh one; nothing happens here when no
                            // task is set.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is forced into the toolbar when enabled, and refresh is kept only while needRefresh is
     * set. Progress requested earlier through refreshProgressPending is applied once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument base overload gets the inflater and menu for its own items.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info task is cancelled and the service reference dropped, so late callbacks find
     * no item or service.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items the switch leaves unhandled go to the base class. The shuffle entries change the mode
     * but leave handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode rm;
        Playlist.ShuffleMode shuffleMode;
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position first, then asks the manager to rebuild the playlist
            // and shows progress; two analytics events follow, one with the screen label and one
            // without.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio19990");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rm, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.OFF;
                    setRepeatMode(rm, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rm, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text: the service's now-playing title (unless it equals no_track) plus the uri
            // for remote items, or the playlist's current item when the service has no track.
            // Example: title "Jazz" on a remote item gives the listening_to text for "Jazz", a
            // space, then its uri.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildTrackDescription(playlist.getCurrentItem());
                }
                // With nothing found, the message names the app instead.
                String sharingText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                        : nowPlaying;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", sharingText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            handled = false;
        }
        return handled;
    }

    /**
     * Saving here keeps the scroll row and playback state even when the activity is not stopped
     * afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configurationRetained = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields; dialog 3 starts the fetch for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View headingView;
                View lineView;
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream status and description each follow the same rule: a
                // non-empty value shows heading, divider and text; otherwise all three are gone.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the text has been laid out, so scrolling to the
                            // saved offset lands in the right place.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams whose uri is recorded as giving no info get an empty result without a
            // fetch; others use StreamInfoTask. Non-live items use an asset task for assets and a
            // remote task otherwise.
            AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (!isNewTrackInfoHtml(audioItem.uri)) {
                        showTrackInfo(audioItem, TrackInfo.empty());
                    } else {
                        final AudioItem info = audioItem;
                        gettingTrackInfoItem = info;
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // A null result means the fetch failed: state is cleared and the
                                // spinner removed on the UI thread, and no info dialog is shown.
                                if (trackInfo == null) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                trackInfoTask = null;
                                                gettingTrackInfoItem = null;
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                } else {
                                    // A status page that gave no info is recorded as invalid,
                                    // so it is not fetched again.
                                    if (trackInfo == TrackInfo.empty()) {
                                        // TrackInfo.empty() is compared by identity, so only that
                                        // shared empty instance marks the uri.
                                        lastInvalidTrackInfoHtml = info.uri;
                                    }
                                    showTrackInfo(info, trackInfo);
                                }
                            }
                        };
                        // The task is stored before it runs so that cancelling the spinner can
                        // reach it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                } else {
                    // Non-live items use the same null handling, but an empty result is not
                    // recorded.
                    final AudioItem info = audioItem;
                    gettingTrackInfoItem = info;
                    TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            if (trackInfo == null) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackInfoTask = null;
                                            gettingTrackInfoItem = null;
                                            removeDialog(3);
                                        }
                                    });
                                }
                            } else {
                                showTrackInfo(info, trackInfo);
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTrackInfoTask;
                        try {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when one is set.
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; an empty
                            // folder opens "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, state is cleared and the spinner
                            // removal is posted, because this runs while that same dialog is being
                            // prepared.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Shown with no item, as can happen after recreation; the spinner is closed and an
                // error event recorded.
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
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds passed as the permission request code; a grant
     * continues with the stored track. Both pending fields are reset after any result, including
     * unhandled codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only an expandable playlist is refreshed on return: an EXPANDED status rebuilds it, and a
     * SAVED status reloads it with a one-day age limit. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio19990_PlaylistManager.getStatus(this);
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
     * Marks that the activity is being kept for a configuration change; the next onPause clears
     * the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read live from the dialog, so a scrolled description returns to the
     * same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastInvalidTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The START intent with player type 3 creates the service if needed. Receivers are registered
     * only while their fields are null, which pairs each registration with the unregister in
     * onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamingMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.Radio19990.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio19990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio19990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio19990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio19990.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings controls up to date with a service that may already be bound.
        updatePlaybackUi();
    }

    /**
     * The playlist is saved on the way out unless the manager is still loading it. The service is
     * unbound only if the bind completed, and views looked up lazily are dropped so the next start
     * finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio19990_PlaylistManager.isLoading(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 keeps the controls' background; the text colour is reapplied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int requiredTextColor) {
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(requiredTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions, as reported for rows no longer bound, are ignored.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio19990");
    }

    /**
     * Menus are built only for valid positions. The info entry needs an item, and the ringtone
     * entry also needs a phone radio; group ids here match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean isDownloadEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isStatusTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Repeat mode given to playlists from the manager, and the starting point of the repeat cycle
     * when there is no playlist.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service maps that name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Forces the label visible so a blink cannot leave it hidden; nothing happens until the label
     * has been looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Clears the seek bar and shows 0:00, looking up the seek bar on first use.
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

    // Hands the new playlist to the service, keeping the current track selected
    private void synchronizePlayback(Playlist newPlaylist) {
        // When the service plays another version of this playlist, the new copy takes over its
        // current track: first the service playlist's index if its item matches the service's
        // current item, else a search of the new copy by item and then by uri. Example: the index
        // says 4 but the service's current item sits at 5 in the new copy, so index 5 is chosen. A
        // service on a different playlist gets nothing.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new copy takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share text. Example: title "Song" with artist "B" gives "Song (B)", with album
     * "A" and artist "B" gives "Song (A, B)"; remote items get a space and their uri appended;
     * without a title only the uri is used. The result is always wrapped in listening_to.
     */
    private String buildTrackDescription(AudioItem audioItem)
    {
        String trackInfo = "";
        if (audioItem != null && (audioItem.title != null && audioItem.title.length() > 0)) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                trackInfo = audioItem.title;
                trackInfo += " (";
                if (hasAlbum) {
                    trackInfo += album;
                    if (hasArtist) {
                        trackInfo += ", " + artist;
                    }
                    if (hasYear) {
                        trackInfo += ", " + year;
                    }
                } else {
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            trackInfo += year;
                        }
                    }
                }
                trackInfo += ")";
            } else {
                trackInfo = audioItem.title;
            }
            if (audioItem.isRemote()) {
                if (trackInfo.length() > 0) {
                    trackInfo += " ";
                }
                trackInfo += audioItem.uri;
            }
        } else {
            if (audioItem != null) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackInfo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * The pending fields are set first because the grant comes back later with only the request
     * code. A rationale dialog precedes the request when the platform asks for one; with the
     * permission already held, the ringtone is set at once and nothing stays pending.
     */
    private void checkStoragePermissionAndSet(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio19990.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch(requestCode) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * True when the service is bound and its playlist has the same identity as the one shown here.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The playlist object goes through the manager's static slot, then the SAVE intent names the
     * file to write.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio19990.PlaylistManager.action.SAVE", null, this, Radio19990_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio19990_playlist.json");
        Radio19990_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created once and repointed afterwards, and the list scrolls to the row saved
     * by savePlaybackState. A pending autoplay fires only if the service is stopped or paused on
     * another playlist; with nothing pending the method returns early.
     */
    private void refreshPlaylistView()
    {
        if (trackList == null) return;
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio19990));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        Playlist p = playlist;
        if (p != null) {
            AudioService as = audioService;
            if (as != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean playlistMatch = p.isSamePlaylist(as.getPlaylist());
                    if (as.isStopped() || (as.isPaused() && !playlistMatch)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (autoPlayFirstTrack) {
                    boolean playlistMatch = p.isSamePlaylist(as.getPlaylist());
                    if (as.isStopped() || (as.isPaused() && !playlistMatch)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayFirstTrack = false;
            }
        }
    }

    /**
     * The manager rejects saved playlists older than maxAgeMillis; 0 allows no age, which leads to
     * a NOT_LOADED answer and then to an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio19990.PlaylistManager.action.LOAD", null, this, Radio19990_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio19990_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Lowercases the prefix and adds a suffix: "Radio" gives "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        String eventNamePrefix = "Radio";
        return eventNamePrefix.toLowerCase() + "_event";
    }

    /**
     * A saved name wins; valueOf throws IllegalArgumentException if the stored text names no
     * ShuffleMode constant. Without one, the playlist's mode, then the service's, then SEQUENTIAL
     * is used.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode ret = null;
        // The saved mode comes first; the playlist and service lookups below run only when none
        // is saved.
        SharedPreferences sharedPreferences = getAudioPreferences();
        String savedMode = sharedPreferences != null ? sharedPreferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            ret = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else {
                AudioService service = audioService;
                if (service != null) {
                    ret = service.getShuffleMode();
                } else {
                    ret = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return ret;
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the time label on first use and skips the update when the layout has none.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The mode is set on both the shown playlist and the service's (they may be the same object),
     * then stored with commit, which writes synchronously. A toast appears only for non-empty
     * text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is told through its own setter and the
     * value goes under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, and, with a
     * playlist, its playback state name and current index.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * requiredTextColor -1 means the colour comes from the theme's toolbar colour. The accent is
     * derived from the same theme colour and the chosen text colour. Play, pause and stop icons
     * and both labels are tinted with the text colour.
     */
    private void applyToolbarTheme(int requiredTextColor)
    {
        if (requiredTextColor == -1) {
            int colorAttribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (colorAttribute != 0) {
                requiredTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, colorAttribute));
                textColor = requiredTextColor;
            }
        } else {
            textColor = requiredTextColor;
        }
        accentColor = textColor;
        int colorAttribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorAttribute != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, colorAttribute), textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows progress by expanding the refresh item's action view; before the menu exists the
     * request is remembered in refreshProgressPending.
     */
    private void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Collapses the refresh progress if the item exists and drops any remembered request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Acts only when the service plays this playlist. The title is refreshed only when
     * trackTitleView is null, as it is after onStop or playTrack, and position polling starts when
     * playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The expander here carries only the playlist settings; the manager gets the array resource
     * ids to add the tracks and is told to save the result, then progress is shown. The EXPANDED
     * broadcast delivers the playlist.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio19990.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio19990_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio19990/radio_playlist_175220_130378_19990";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio19990_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", R.array.Radio19990_track_files);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio19990_track_titles);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio19990_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio19990_track_types);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio19990_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenuItem();
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, and a phone radio for ringtones. Each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void startSetRingtone(int position, int ringtoneToSet)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneName = getRingtoneTypeName(ringtoneToSet);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneToSet == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", ringtoneToSet);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String ringtoneName = getRingtoneTypeName(ringtoneToSet);
        String message = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows an explanation first; OK opens the system write-settings screen for this package with
     * request code 50, and the result returns to onActivityResult. Any other choice clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     */
    private String getRingtoneTypeName(int ringtoneToSet)
    {
        int resId;
        switch(ringtoneToSet) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneToSet);
        }
        return getString(resId);
    }

    /**
     * The index is set before the service gets the playlist, so the PLAY intent and the playlist
     * agree. The item comes from the adapter, and nothing is sent without one or without a
     * service.
     */
    private void playTrack(int position)
    {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (audioListAdapter != null) {
            item = audioListAdapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi refresh the title.
            this.trackTitleView = null;
            // An unbound service is bound with the PLAY intent; once connected, onServiceConnected
            // brings the controls up to date.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE, as on devices
     * without a radio, returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Pause shows only while playing this playlist, and play shows in every other case, so exactly
     * one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean show = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same click listener serves both buttons; callers tell them apart by the button constant.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the activity's own
     * preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Can be called from a task's callback thread, so the fields are cleared at once and all
     * dialog work is posted to the UI thread. The flag is set before showDialog(2) because
     * onPrepareDialog fills the view only when it is true.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label reflects whether the uri is currently marked as giving no info; a
                    // stream that just returned empty info was marked before this call, so it
                    // reports the invalid label.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * With real stream info, the title gains the song on its own paragraph; for example item
     * "Station" and song "Tune" give "Station", a blank line, then "Tune". Status and listener
     * counts become the stream section. Artist, album and year are cleared so those sections hide.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo trackInfo) {
        if (trackInfo != null && trackInfo != TrackInfo.empty()) { // If Shoutcast stream info
            // We have a valid track info
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + trackInfo.getSongTitle() : item.title;
            String statusLiteral = getString(trackInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListenersLiteral = getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
            String peakListenersLiteral = getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.peakListeners));
            String maxListenersLiteral = getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.maxListeners));
            String bitrateLiteral = getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.bitrate));
            trackInfoShoutcast = statusLiteral + lineSep + currentListenersLiteral + lineSep + peakListenersLiteral
                    + lineSep + maxListenersLiteral + lineSep + bitrateLiteral;
        } else {
            // No valid track info
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null url is never new; any other url is new unless it matches the last one recorded as
     * giving no info.
     */
    private boolean isNewTrackInfoHtml(String url) {
        boolean isNew = false;
        if (url != null) {
            isNew = !url.equals(lastInvalidTrackInfoHtml);
        }
        return isNew;
    }

    /**
     * Below API 23 system settings can be written without asking, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Reconciles cache records with the files on disk and with playback state, then redraws the
     * list when anything changed. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio19990 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changedAny = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage readability and network connectivity are sampled once per run.
                boolean playlistAvailable = NetworkState.isStorageReadable();
                boolean netAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so that no
                    // row matches.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean trackInList = audioItem.matches(currentItem);
                            // A downloaded flag whose file is gone is cleared. A DOWNLOADED state
                            // without the flag gets the flag if the file exists, or NONE if it
                            // does not.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(playlistAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changedAny = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (playlistAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedAny = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are re-queued only while the network is up. Rows
                                // marked playing or streaming that are not the service's current
                                // track are set to STOPPED.
                                if (netAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistActive || !trackInList) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changedAny = true;
                                    }
                                }
                            }
                            // The service's current track is marked streaming, playing or paused
                            // according to the service's state.
                            if (playlistActive && trackInList) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changedAny = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedAny = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the download flags are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (playlistAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (playlistAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedAny = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changedAny);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Cancelled runs and runs with no changes leave the list as it is.
         */
        @Override
        protected final void onPostExecute(Object changed)
        {
            Boolean changedAny = (Boolean) changed;
            if (!isCancelled() && changedAny && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result and error broadcasts; neither branch changes activity
     * state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionCurrent = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(actionCurrent)) {
                // The state extra must be a PlaybackState name, since valueOf throws on anything
                // else.
                String stateStr = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopping clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isDownloadEnabled();
                        isTimeDisplayEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so their markers follow the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(actionCurrent)) {
                // Seek jumps come from the service as a position extra, 0 when absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                } else {
                    isTimeDisplayEnabled();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionCurrent)) {
                isStatusTextEnabled();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a new text while the service is stopped, with a
                // title other than no_track, is replaced by an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Service stopped: keep the title cleared
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(actionCurrent)) {
                // Nothing to do
            } else if ("com.mivorio.dev130378.app175220.broadcast.ERROR".equals(actionCurrent)) {
                // Errors replace the title with the message when one is given.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Takes playlists from the manager's static slot. alreadyPlaying is computed before the field
     * changes, against the old playlist, and is true when the service has no playlist or one with
     * the same identity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev130378.app175220.Radio19990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                boolean alreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rm = getDefaultRepeatMode();
                Playlist.ShuffleMode sm = getPlaylistMode();
                Playlist p = Radio19990_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // Loaded playlists get the default repeat mode and the stored shuffle mode,
                    // inherit the service's current track, are shown, and are saved back to the
                    // file.
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    synchronizePlayback(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isDownloadEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev130378.app175220.Radio19990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No usable saved copy, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app175220.Radio19990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same as a load, except there is no save here, since expansion was asked to save,
                // and the refresh progress is hidden.
                boolean alreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rm = getDefaultRepeatMode();
                Playlist.ShuffleMode sm = getPlaylistMode();
                Playlist p = Radio19990_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    synchronizePlayback(playlist);
                    refreshPlaylistView();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app175220.Radio19990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Nothing to do
            } else if ("com.mivorio.dev130378.app175220.Radio19990.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name; only an expansion error
                    // hides the refresh progress.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
