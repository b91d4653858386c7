/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip and per-track menu actions to a bound AudioService, while a
 * control bar mirrors that service's state. Playlists arrive through Radio52833_PlaylistManager
 * broadcasts after load, expand or save requests, and reach the service through setPlaylist.
 * Service state comes back through AudioServiceReceiver and the one-second progressUpdater loop.
 * onStart binds the player and registers the local receivers and onStop undoes both, so live
 * updates only flow between those calls. Ringtone-type requests pass through a chain of settings
 * and storage permission steps that carries its request code and track index in two shared fields.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the control buttons and its own track-click and
 * track-menu listener for the list adapter. The adapter is created in updateList with this
 * instance passed for those roles.
 */
public class Radio52833 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    /**
     * Starts at -1, meaning not yet resolved. onCreate fills it from AppInfo only while it is
     * still -1. The share paths use it for fallback text when no track text can be built.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * These two fields carry a pending ringtone, notification or alarm request across the
     * permission dialogs, the system write-settings screen and the permission callback. -1 means
     * nothing is pending. Every path that ends the chain (grant, refusal, cancel or a finished
     * set) puts both fields back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * This is the screen's own playlist. When the bound service already holds the same playlist,
     * this field is pointed at the service's instance (see onServiceConnected). From then on,
     * index, shuffle and repeat changes made here land on the object the service plays from.
     */
    private Playlist playlist;
    /**
     * Set true only in onServiceConnected. It is cleared by onServiceDisconnected or by the unbind
     * in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks that a bind request is already in flight, so a second onStart or playTrack does not
     * bind again before onServiceConnected arrives. onStop clears it together with serviceBound.
     */
    private boolean serviceStarted = false;
    /**
     * These flags gate the per-track context menu entries. While a flag is false,
     * onCreateTrackMenu does not add its entry and onContextItemSelected ignores that group.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Overwritten in onStart from PodcastPreferences every time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another toast behind it.
     */
    private Toast toast = null;
    private boolean infoBlinkVisible = false;
    /**
     * Created when the activity is constructed. Its Runnables run on that thread's looper, which
     * is how track-info results move their dialog work onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop, so a sync running in the background cannot outlive the
     * visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static MivorioActivity.ActivityConfig parentChecker = new MivorioActivity.ActivityConfig();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Both colors are ARGB values and start as semi-opaque white. applyToolbarColor replaces
     * textColor with a theme-derived or swatch color and derives tintColor from it.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Set true when the framework asks for a non-configuration instance, and set false again in
     * onPause.
     */
    private boolean retainingInstance;
    private boolean pendingAutoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * used once, by whichever of onServiceConnected and updateList first runs with both a playlist
     * and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;
    /**
     * Holds the refresh menu item only while needRefreshAction keeps it in the menu. The field is
     * null before the options menu is built.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh started before the menu existed. onCreateOptionsMenu sees the flag and
     * expands the refresh action as soon as the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is true only for playlists that can
     * be expanded from resources, and it is carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * These fields hold the track-info dialog's contents, filled by showTrackInfo and written to
     * the saved state. trackInfoItem differs: it is the item whose info is still loading. It is
     * non-null only between a menu selection and the loader's result, which is why
     * onSaveInstanceState stores it, so a recreated activity can restart the lookup.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    int trackInfoScrollY;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private String statusText;
    /**
     * True while the track-info dialog (id 2) is showing. The dialog's OK and cancel handlers set
     * it back to false.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes from expandable resource arrays. When true, the playlist is
     * loaded and saved through the playlist manager, and onStop and onRestart resync with it.
     */
    private boolean playlistExpandable;
    /**
     * The task currently fetching track info. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Uri of the last live stream whose info lookup came back empty. isNewHtml compares against
     * it, so that stream is not queried again until a different one fails. It is volatile so a
     * write from a task callback is seen on other threads.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog(2) and refilled in onPrepareDialog each time the dialog is shown.
     * onSaveInstanceState also reads the dialog's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Bound in onStart and playTrack with BIND_AUTO_CREATE. The connection is where this screen
     * and the service agree on one playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder, and the service is read through its
            // serviceRef. The null checks below cover a null result.
            Radio52833.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio52833.this.serviceBound = true;
            // updateNowPlaying does nothing unless the service is playing this screen's playlist,
            // so it is called without a guard here.
            Radio52833.this.updateNowPlaying();
            // A paused session of this playlist makes the elapsed time blink, the same as the
            // Paused broadcast does in AudioServiceReceiver.
            if (Radio52833.this.audioService != null && Radio52833.this.isPlayingThisPlaylist() && Radio52833.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio52833.this.startBlinking();
            }

            // There are three cases. If the service holds a non-empty playlist equal to ours, we
            // adopt the service's instance. If it holds nothing or an empty playlist, we hand ours
            // over. If it holds a different non-empty playlist, neither side changes and the
            // service keeps playing its own.
            if (Radio52833.this.playlist != null && Radio52833.this.audioService != null) {
                Playlist servicePlaylist = Radio52833.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object, rather than pushing ours, keeps its current
                    // index and playback state. The adapter is then pointed at the same object so
                    // the rows reflect it.
                    if (Radio52833.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio52833.this.playlist = servicePlaylist;
                        Radio52833.this.audioService.playerType = 3;
                        Radio52833.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio52833.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable playlist, so it receives this screen's playlist
                    // with auto-play turned off. Nothing starts until playTrack or the play button
                    // asks for it.
                    Radio52833.this.audioService.setPlaylist(Radio52833.this.playlist);
                    Radio52833.this.audioService.playerType = 3;
                    Radio52833.this.audioService.setAutoPlay(false);
                }

                // This mirrors the auto-play rule in updateList, and the return skips the
                // pendingAutoPlay branch so only one start happens. Because && binds tighter than
                // ||, the test reads as stopped, or paused on another playlist. For example, if
                // the service is paused on this same playlist, the request is dropped and the
                // paused session is left alone.
                if (Radio52833.this.autoPlayTrack >= 0) {
                    boolean samePlaylist = Radio52833.this.playlist.isSamePlaylist(Radio52833.this.audioService.getPlaylist());
                    if (Radio52833.this.audioService.isStopped() || Radio52833.this.audioService.isPaused() && !samePlaylist) {
                        Radio52833.this.playTrack(Radio52833.this.autoPlayTrack);
                    }
                    // Cleared even when nothing played, so a later reconnect does not replay the
                    // launch request.
                    Radio52833.this.autoPlayTrack = -1;
                    Radio52833.this.pendingAutoPlay = false;
                    return;
                }

                // A pending auto-play without a specific track starts from index 0.
                if (Radio52833.this.pendingAutoPlay) {
                    Radio52833.this.playTrack(0);
                    Radio52833.this.pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, so code reading it
            // after a disconnect still finds an object.
            Radio52833.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. cacheService stays null until it connects, and every cache
     * path in this class checks for null and falls back to intents where one exists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio52833.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio52833.this.cacheBound = true;
            // switchFile is called with the shared cache file before mergeAndDelete is given this
            // screen's own cache file. The order is kept as written.
            Radio52833.this.cacheService.switchFile("audio_cache.dat");
            Radio52833.this.cacheService.mergeAndDelete("Radio52833_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio52833.this.cacheBound = false;
            // A disconnect also drops pendingLoadTask, so nothing waits on a cache service that is
            // gone.
            Radio52833.this.pendingLoadTask = null;
        }
    };
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheTask pendingLoadTask;
    /**
     * Each tick of the Blinker toggles the elapsed-time label between VISIBLE (0) and INVISIBLE
     * (4). INVISIBLE keeps the label's space in the layout, so the control bar does not shift
     * while blinking. stopBlinking forces the label back to VISIBLE.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Radio52833.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // infoBlinkVisible records which state the next tick should apply. It is flipped
                // after each toggle, so ticks alternate shown and hidden.
                if (Radio52833.this.infoBlinkVisible) {
                    view = Radio52833.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Radio52833.this.currentTimeView;
                    visibility = 4;
                }

                view.setVisibility(visibility);
                Radio52833.this.infoBlinkVisible = !Radio52833.this.infoBlinkVisible;
            }

        }
    });
    /**
     * Reads the service position once per run and writes it to the seek bar, when one is attached,
     * and to the time label. It reposts itself one second later only while the service reports
     * playing, so the loop ends by itself on pause or stop. updateNowPlaying starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio52833.this.audioService != null) {
                if (Radio52833.this.seekBar != null) {
                    int position = Radio52833.this.audioService.getPosition();
                    // -1 means the service has no position. The label then shows 0:00, and the
                    // seek bar gets -1, which the ProgressBar range clamps to its minimum.
                    if (position != -1) {
                        Radio52833.this.seekBar.setProgress(position);
                        Radio52833.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio52833.this.seekBar.setProgress(position);
                        Radio52833.this.setTimeText("0:00");
                    }

                    // The repost goes through the seek bar's view queue when that view exists.
                    // Otherwise it goes through the time label's queue, as in the branch below.
                    if (Radio52833.this.audioService.isPlaying()) {
                        Radio52833.this.seekBar.postDelayed(Radio52833.this.progressUpdater, 1000L);
                    }
                } else {
                    // This branch handles screens where no seek bar is attached: only the time
                    // label is updated.
                    int position = Radio52833.this.audioService.getPosition();
                    if (position != -1) {
                        Radio52833.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio52833.this.setTimeText("0:00");
                    }

                    if (Radio52833.this.audioService.isPlaying()) {
                        Radio52833.this.currentTimeView.postDelayed(Radio52833.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * The framework creates the instance. All setup happens in onCreate and onStart.
     */
    public Radio52833() {
    }

    /**
     * Builds the share text for one track. The title is followed by whichever of artist, album and
     * year are present, in parentheses and separated by commas. Remote items also get a space and
     * their uri. With no title the uri alone is used, and the result is always passed through the
     * listening_to format string. For example, title News, no artist, album B and year Y gives
     * News (B, Y).
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail exists. With none
                // present the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // Remote tracks get their uri appended after a space. Local ones keep only the
                // title text.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // A null item, or one with neither title nor uri, leaves the text empty, and the
                // empty text is still formatted into listening_to.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // getString fills the listening_to resource's format argument with the built text.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone chain, reached once WRITE_SETTINGS is allowed. The request code
     * and track index are stored first, because the rationale dialog and the system permission
     * callback both read them from the fields rather than from parameters.
     */
    private void requestSetAudioPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without WRITE_EXTERNAL_STORAGE the method either explains and then asks, or asks
        // straight away. In both cases it returns, and the set itself happens in
        // onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only after the user has refused once. Its positive
            // button asks again, using the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is DialogInterface.BUTTON_NEGATIVE (-2) or BUTTON_POSITIVE (-1).
                        // Any other value clears the pending request, just as a refusal does.
                        switch (which) {
                            case -2:
                                Radio52833.this.permissionRequestCode = -1;
                                Radio52833.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                // The stored permissionRequestCode is passed as the request code.
                                // onRequestPermissionsResult switches on it to choose the ringtone
                                // type.
                                ActivityCompat.requestPermissions(Radio52833.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio52833.this.permissionRequestCode);
                                return;
                            default:
                                Radio52833.this.permissionRequestCode = -1;
                                Radio52833.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio52833.this.permissionRequestCode = -1;
                        Radio52833.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // No rationale is needed, so the system dialog is shown directly and the stored fields
            // wait for its callback.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // The permission is already held. The request code maps to the ringtone type used by
        // getRingtoneTypeName: 1 is ringtone (1), 2 is notification (2) and 3 is alarm (4). For
        // example, the alarm menu entry (group 3) ends in setRingtone(index, 4).
        switch (requestCode) {
            case 1:
                this.setRingtone(trackIndex, 1);
                break;
            case 2:
                this.setRingtone(trackIndex, 2);
                break;
            case 3:
                this.setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }

        // The request is complete, so both fields return to -1 and onActivityResult will not
        // resume it.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * maxAge is in milliseconds and tells the playlist manager how old a saved playlist may be
     * before it is treated as not loaded. Callers pass DateUtils.DAY_IN_MILLIS or 0.
     */
    private void loadPlaylist(long maxAge) {
        // Asks Radio52833_PlaylistManager to load the saved JSON playlist. The answer comes back
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which
        // is registered only between onStart and onStop. A not-loaded answer leads to
        // refreshPlaylist.
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52833.PlaylistManager.action.LOAD", null, this, Radio52833_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio52833_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Receives a track-info result and posts the work to the UI thread, where the progress dialog
     * (id 3) is removed and the info dialog (id 2) is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Both fields are cleared before posting. This marks the lookup finished, so
        // onSaveInstanceState no longer stores the item and a recreated activity does not start
        // the load again.
        this.infoLoadTask = null;
        this.trackInfoItem = null;
        // removeDialog(3) discards the progress dialog instead of hiding it. The next
        // showDialog(3) therefore creates and prepares it again, which is what starts a new
        // lookup.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio52833.this.removeDialog(3);
                    String shoutcast;
                    // TrackInfo.empty() is compared by reference as the no-information marker.
                    // Both that marker and null produce only the item title and an empty stream
                    // section.
                    if (info != null && info != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Radio52833.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            Radio52833.this.trackInfoTitle = item.title;
                        }

                        // The stream section has five lines: online or offline (any non-zero
                        // status counts as online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        shoutcast = Radio52833.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + Radio52833.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + newline + Radio52833.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                                + newline + Radio52833.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                                + newline + Radio52833.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        Radio52833.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Radio52833.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three rows.
                    Radio52833.this.trackInfoArtist = "";
                    Radio52833.this.trackInfoAlbum = "";
                    Radio52833.this.trackInfoYear = "";
                    Radio52833.this.trackInfoDescription = item.description;
                    Radio52833.this.trackInfoScrollY = 0;
                    Radio52833.this.showingTrackInfo = true;
                    Radio52833.this.showDialog(2);
                    // For a live stream that came back empty, the callback has already stored its
                    // uri in lastBadHtml. isNewHtml is then false here and the event is labelled
                    // Invalid 7.html.
                    Analytics.trackEvent("Radio", "Show Track Info", Radio52833.this.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }

    }

    /**
     * Sets the order on the screen's playlist and on the service's playlist (these may be the same
     * object), and saves the mode name under PLAYLIST_MODE. getPlaylistMode reads that saved value
     * first, so it wins over the in-memory modes afterwards.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // commit writes synchronously, so the next getPlaylistMode call sees the new value at
        // once.
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit returns whether the write succeeded. The result is not checked.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist, and saves its name under
     * REPEAT_MODE. A null or empty message skips the toast, which the options-menu items use.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        // This uses the same named preferences file as setPlaylistMode.
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service resolves for that name.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * A null url is never new. With no failed stream recorded yet, any non-null url is new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * One listener serves both buttons, and the callers tell them apart by the which argument. A
     * back press or outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback is running and the service is on this playlist.
     * Otherwise play is shown. When both views exist, exactly one of them is VISIBLE and the other
     * GONE (8).
     */
    private void updatePlayPauseButtons(boolean playing) {
        // For example, music playing from another playlist gives playing=true but showPause=false,
        // so this screen offers play.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * First step of the ringtone chain, taken when WRITE_SETTINGS is not yet allowed. It stores
     * the request and explains the need before opening the system screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio52833.this.permissionRequestCode = -1;
                        Radio52833.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        // The positive button opens the system write-settings page for this
                        // package. Request code 50 is what onActivityResult matches to resume the
                        // chain.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
                        // The stored code and index stay set while the system screen is open, so
                        // onActivityResult can pass them on to requestSetAudioPermission.
                        Radio52833.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio52833.this.permissionRequestCode = -1;
                        Radio52833.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio52833.this.permissionRequestCode = -1;
                Radio52833.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service has no playlist at all,
        // it goes straight to setPlaylist below.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();
                // The caller has already assigned the new playlist to this.playlist, so this
                // compares the service's playlist with the incoming one. When they are equal, only
                // the playback state is copied.
                if (!current.isEqualTo(this.playlist)) {
                    // The service is on a different playlist, so the method returns and leaves the
                    // service untouched.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only if its item matches the item the
                    // service reports as current. Otherwise the new list is searched by item, and
                    // then by uri.
                    int index = current.getCurrentIndex();
                    // Example: if the refreshed list inserts a track at the top, the old index
                    // points at a different item. The current item is then found again by indexOf
                    // or indexOfUri in the new list.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range for the new list, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the adapter's rows for the new object show
                // playing or paused correctly.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // The service always ends up with the new playlist object when it had one of the same
            // identity, or had none.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with LENGTH_SHORT (0) and
     * reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * The argument -1 means derive the color from the toolbar theme. Any other value is used as
     * the text color. Because -1 is also opaque white (0xFFFFFFFF), opaque white cannot be passed
     * as an explicit color.
     */
    private void applyToolbarColor(int color) {
        // When the theme attribute is missing, textColor keeps its previous value, which starts as
        // semi-opaque white.
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeRes));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }

        // tintColor defaults to the text color and is replaced by an accent derived from the theme
        // color and the text color when the theme resolves.
        this.tintColor = this.textColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, themeRes), this.textColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN paints the icon's opaque pixels in the text color and keeps its shape.
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Final step of the ringtone chain. It validates the chosen track and hands it to
     * SetRingtoneService, whose result is broadcast back to SetRingtoneReceiver. The checks run in
     * order: storage mounted, playlist present, index valid, not a live stream, and telephony
     * present for the ringtone type. Each failure shows its own long toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // getExternalStorageState returns the string mounted when storage is usable. Any other
        // state stops here.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams have no file to set, so they are refused with the ringtone type
                    // named in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), 1).show();
                        return;
                    }

                    // Type 1 is the phone ringtone, which needs telephony. Notification and alarm
                    // sounds are allowed on devices without it.
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }

                    // The service receives the item, the playlist's folder and the ringtone type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), 1).show();
        }

    }

    /**
     * The label is looked up lazily, because onStop clears other cached views and the controls may
     * not exist yet.
     */
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Starts playback of one track through the service. It first moves this playlist's cursor to
     * the index, then pushes the whole playlist, and then sends the play action with the index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // The cursor moves even if the service is missing, so the list highlights the chosen
            // row.
            this.playlist.setCurrentIndex(index);
        }

        // recyclerView is set in onCreate. A missing adapter leaves item null, and the method then
        // stops after moving the cursor.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        // startService is used as well as binding so the service keeps running after this screen
        // unbinds in onStop.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The intent that starts playback is also used for bindService below when no binding
            // exists yet.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updateNowPlaying look it up and write the new
            // title. updateNowPlaying only sets the title when this field is null.
            this.trackTitleView = null;
            // Not yet bound: bind now, and onServiceConnected refreshes the UI. Already bound:
            // refresh at once.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.updateNowPlaying();
            }
        }

    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps it and
     * onCreate can restore it.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Maps the three ringtone types this class uses to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Lowercasing the literal gives radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * playlist carrying this screen's path, current shuffle mode and repeat OFF is handed to the
     * manager through its static slot first. The EXPAND intent then names the file, title,
     * description and type arrays. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52833.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio52833_PlaylistManager.class);
        // The expander is built before the intent is sent, so the manager already finds the target
        // playlist when it handles EXPAND.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio52833/radio_playlist_175220_130378_52833";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // setCurrentPlaylist is a static handoff, and the manager reads this object rather than
        // one passed in the intent.
        Radio52833_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four resource arrays are passed by id.
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52833_track_files);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52833_track_titles);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52833_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52833_track_types);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio52833_playlist.json");
        // The manager is asked to save after expanding. The receiver's EXPANDED branch therefore
        // does not call savePlaylist, unlike the LOADED branch.
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows refresh progress now, or defers it to onCreateOptionsMenu if the menu is not built
        // yet.
        this.updateRefreshAction();
    }

    /**
     * Shows this.playlist in the list, restores the saved scroll position and then performs any
     * pending auto-play. It is called after every playlist replacement.
     */
    private void updateList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The first call creates the adapter, with this activity as click and menu
                // listener and a layout specific to this screen. Later calls only swap the
                // playlist into the existing adapter.
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio52833));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // List position lives in the activity-private preferences, separate from the named
            // file used for modes.
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-play needs both a playlist and a service. If either is missing, the requests
            // stay pending for onServiceConnected.
            boolean samePlaylist;
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Auto-play starts only if the service is stopped, or is paused on a different
                    // playlist. A paused session of this same playlist is left alone.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Returns when nothing is pending. pendingAutoPlay is already false here.
                    if (!this.pendingAutoPlay) {
                        return;
                    }

                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                // Cleared after either branch, whether or not playback started.
                this.pendingAutoPlay = false;
            }

        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. getPreferences(0) is a
     * different, activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", 0);
    }

    /**
     * The saved PLAYLIST_MODE preference is returned when present. Otherwise the fallback chain
     * below reads the playlist, then the service, then defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getPrefs();
        String saved = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            // A saved value returns immediately, skipping the playlist and service.
            mode = Playlist.ShuffleMode.valueOf(saved);
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, the playlist's playback state and its current index. The
     * row is what updateList scrolls back to.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            // -1 comes back when no row is fully visible, for example in an empty list. It is
            // stored as 0.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // playbackState.name() stores the enum constant's name.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * This is the guard for most UI updates. It is false when the service is null, this screen has
     * no playlist, or the service is playing a different playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Forcing the label back to VISIBLE after stopping means a blink stopped in its hidden phase
     * does not leave the time invisible.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            // 0 is View.VISIBLE.
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * On API 23 and later, WRITE_SETTINGS must be granted by the user through the system screen.
     * Earlier releases grant it with the manifest, so those always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. getPhoneType() of 0
     * (PHONE_TYPE_NONE) means no phone radio, so ringtone entries are hidden and refused.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu is not built
     * yet, it records the request so onCreateOptionsMenu can do it later.
     */
    private void updateRefreshAction() {
        boolean startLater;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }

        this.startProgressWhenReady = startLater;
    }

    /**
     * Puts the seek bar and time back to zero, for the Stopped state.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Collapses the refresh action view and clears any deferred request, so a later menu build
     * does not reopen it.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Syncs the title, elapsed time, progress loop and play/pause buttons from the service. It
     * does nothing when the service is on another playlist.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is written only when the cached view is null. playTrack clears it on
                // purpose to force this path, and onStop clears it so onStart refreshes the title.
                if (this.trackTitleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }

                // A position of -1 shows as 0:00. For example, 65000 ms would be formatted by
                // TimeFormatter.
                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the one-second progress loop only while playing and only when the time
                // label has been found.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            // Called last so the buttons match the service state even when there is no track.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands this.playlist to the manager through its static slot and asks for a SAVE into the JSON
     * file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52833.PlaylistManager.action.SAVE", null, this, Radio52833_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio52833_playlist.json");
        // The static slot must be set before startService, because the manager reads it when it
        // handles SAVE.
        Radio52833_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starting an already running Blinker is left to the Blinker itself.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Adapter callback for a row tap. A negative index (for example, a row no longer bound to a
     * position) is ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        // The return keeps playTrack from being called with an index the playlist cannot resolve.
        if (index < 0) {
            return;
        }

        this.playTrack(index);
        Radio52833.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio52833");
    }

    /**
     * Builds the long-press menu for one track. The item id is always the track index, and the
     * group id names the action that onContextItemSelected dispatches on: 6 is info, 1 ringtone, 2
     * notification, 3 alarm and 4 share. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the item exists. A missing item still gets the
                // generic header.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setRingtone makes later.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * The string resource title reported to analytics by the base activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio52833_activity_title);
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
     * The superclass reads the parent class names from this string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static checker with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen (request 50). If the grant now holds and a
     * request is pending, the chain continues to the storage-permission step. If not, the request
     * is dropped. The superclass always sees the result as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go only to the superclass.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestSetAudioPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        // Called after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click handler for the control bar. Play, pause and stop are sent to the service. Prev and
     * next go to the service only when it is on this playlist; otherwise they move this playlist's
     * cursor locally and start no playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play does nothing until the service is bound, because the intent's action and
                // target class come from the service instance.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The current index is sent, or 0 when there is no playlist. The service
                    // starts from that track.
                    intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio52833.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio52833");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, prev and next only move the highlighted
                // row. For example, tapping next twice moves the cursor two rows without starting
                // audio.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle is a two-way toggle based on the effective mode, which is the saved
                // preference first.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // the cycle starts from OFF, so the first tap always selects ONE_TRACK.
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Only the mode change differs between cases. The break and the returns end the
                // same way.
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }

    }

    /**
     * Dispatches long-press menu choices. The item id carries the track index and the group id
     * carries the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An id of -1 is not a track entry and goes to the superclass.
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Group 6 (track info) is handled at the end of the method by showing the progress
            // dialog. Every other group goes through the switch.
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                // The label lets the inner switch's cases leave both switches at once and land on
                // return true. An unlabelled break inside the inner switch instead reaches the
                // Play analytics event.
                menuGroups:
                switch (groupId) {
                    // Groups 1 to 3 start the ringtone chain. With WRITE_SETTINGS already allowed
                    // they go straight to the storage step; otherwise they ask for write settings
                    // first. A disabled flag just returns true.
                    case 1:
                        if (this.ringtoneEnabled) {
                            // The group number is passed on as the request code.
                            // requestSetAudioPermission and onRequestPermissionsResult map it to
                            // ringtone types 1, 2 and 4.
                            if (this.canWriteSettings()) {
                                this.requestSetAudioPermission(1, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetAudioPermission(2, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetAudioPermission(3, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    // Shares the chosen track as plain text. A missing playlist or item shows an
                    // error toast, and the method still returns true.
                    case 4:
                        if (this.shareEnabled) {
                            int errorRes;
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    String text = this.describeItem(item);
                                    // describeItem formats its text through listening_to, so the
                                    // fallback that uses the app name applies only if that
                                    // formatted result is empty.
                                    String shareText = text.length() == 0
                                            ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    errorRes = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, errorRes, 1).show();
                                }
                            } else {
                                errorRes = R.string.error_no_playlist;
                                Toast.makeText(this, errorRes, 1).show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    // Groups 11 to 19 control caching and playback of one track. Unknown groups go
                    // to the superclass.
                    default: {
                        Intent cacheIntent;
                        Intent serviceIntent;
                        switch (groupId) {
                            // Group 11 downloads a track and plays it when the download completes.
                            // This works only for downloadable, non-live items. The play request
                            // is wrapped in a PendingIntent that the cache side fires later.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes.next(). Two PendingIntents with equal
                                        // intents and equal request codes would be the same token,
                                        // so distinct codes keep the play and load tokens apart.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = item.title;
                                        Intent playIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX", Radio52833_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);
                                        }

                                        // The play intent also carries a PendingIntent that
                                        // reloads the saved playlist, so the playlist can be
                                        // loaded back from the JSON file when the play intent
                                        // runs.
                                        Intent loadIntent = Radio52833_PlaylistManager.buildLoadIntent(this, "Radio52833_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        // Flags 0: no update or immutability flags are set, so a
                                        // matching existing token would be reused as it is.
                                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingPlay != null) {
                                            // A bound cache service is called directly. Otherwise
                                            // the same request is sent as a DOWNLOAD intent with
                                            // AUTOPLAY set and the PendingIntent attached.
                                            if (this.cacheService != null) {
                                                this.cacheService.download(item.uri, false, true, pendingPlay);
                                                // This unlabelled break leaves only the inner
                                                // switch, so download-and-play records the Play
                                                // analytics event.
                                                break;
                                            }

                                            // The application context is used because the download
                                            // should not depend on this activity.
                                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", pendingPlay);
                                            this.startService(downloadIntent);
                                            break;
                                        }

                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Group 12 queues a download with no auto-play. It goes through the
                            // bound cache service when available, or as a DOWNLOAD intent with
                            // AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.enqueueDownload(item.uri);
                                            return true;
                                        }

                                        cacheIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", item.uri);
                                        cacheIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                                        this.startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Group 13 cancels a download. This needs a bound cache service,
                            // because no intent fallback exists for it.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        this.cacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Groups 14 and 15 both play the track. Their unlabelled break records
                            // the Play event.
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            // Groups 16 and 17 pause or stop only when this playlist is in the
                            // service and the chosen row is its current track. Otherwise they do
                            // nothing and return true.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(serviceIntent);
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(serviceIntent);
                                    return true;
                                }
                                break menuGroups;
                            // Group 18 rewinds a track. For the current track it seeks the player
                            // to 0 and resets the cached progress. For another track it only
                            // resets the cached progress, which needs a bound cache service.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        // seekTo(0) applies to the live player. setProgress below
                                        // resets the stored position for the track's uri.
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }

                                        changed = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }

                                    // The rows are refreshed so their progress displays update.
                                    // Without an adapter the method still ends at return true.
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Group 19 deletes the cached file, through the bound service or a
                            // DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCachedFile(item.uri);
                                            return true;
                                        }

                                        cacheIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", item.uri);
                                        this.startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Unknown groups are passed to the superclass instead of being
                            // swallowed.
                            default:
                                return super.onContextItemSelected(menuItem);
                        }

                        // Only paths that leave the inner switch with an unlabelled break reach
                        // this event: groups 11, 14 and 15.
                        Radio52833.getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio52833");
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Group 6 stores the item and opens the progress dialog. onPrepareDialog(3) then
                // reads trackInfoItem and starts the lookup.
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.trackInfoItem = item;
                    this.showDialog(3);
                }
            }

            // Every track-menu group that does not return earlier counts as handled.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, the list and the playlist source. It restores dialog and refresh
        // state from a saved bundle, and decides between loading the playlist through the manager
        // and building it directly from resources.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio52833_activity_title);
        // The music_controls stub is swapped for the radio controls layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // setInflatedId(-1) is View.NO_ID, so the inflated layout keeps its own id. This lets
            // onToolbarSwatchReady still find it by R.id.music_controls.
            stub.setInflatedId(-1);
            // If inflation produces nothing, the stub is hidden (GONE).
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }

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

        // The list needs this id in the layout. Later code calls the recyclerView field without
        // null checks.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once. Recreation creates a new instance, so it is resolved again.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // A restored bundle may hold an open info dialog or a lookup in progress. In either case
        // restoringTrackInfo becomes true, which changes the load age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was running when the old instance went away. The
            // progress dialog that the framework restores will start it again.
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title text is written back to the control bar at once, before the service
            // connects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            // These flags restore the refresh item's presence and any deferred progress display.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack is read from the launching intent on every create, including recreation.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // pendingAutoPlay starts false on every create.
        this.pendingAutoPlay = false;
        // If the manager is already loading or expanding (for example after a recreation during a
        // load), its broadcast will deliver the playlist, so no new request is made.
        if (!Radio52833_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager's JSON file. Others are built
            // synchronously from the resource arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio52833_track_types, R.array.Radio52833_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A fresh start passes a one-day limit. A restored info dialog or lookup passes 0
                // instead.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The expander is filled from the four resource arrays here, rather than by the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio52833/radio_playlist_175220_130378_52833";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio52833_track_files,
                        R.array.Radio52833_track_titles, R.array.Radio52833_track_descriptions, R.array.Radio52833_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                // The built playlist is shown immediately, and updateList handles any auto-play
                // once a service exists.
                this.playlist = resourceExpander.build();
                this.updateList();
            }
        } else {
            // With a saved bundle the flags were already restored above, so they are only computed
            // on a fresh start.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio52833_track_types, R.array.Radio52833_track_files);
            }

            // Progress is shown only while an expansion, not a plain load, is running.
            if (Radio52833_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // getSystemService("window") returns the WindowManager.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 selects the theme-derived colors until onToolbarSwatchReady supplies real ones.
        this.applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The managed dialogs are created once per id and reused by showDialog. onPrepareDialog
        // refills them each time they are shown.
        switch (id) {
            // Id 2 is the track-info dialog. The inflated view is kept in trackInfoView so
            // onPrepareDialog can fill it.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so onSaveInstanceState stops
                                // treating the dialog as open.
                                Radio52833.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio52833.this.showingTrackInfo = false;
                            }
                        }).create();
            // Id 3 is the indeterminate wait shown while track info loads. Its onPrepareDialog
            // starts the lookup.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next request
                        // creates it fresh and starts a new lookup.
                        if (Radio52833.this.infoLoadTask != null) {
                            Radio52833.this.infoLoadTask.cancel(true);
                            Radio52833.this.infoLoadTask = null;
                            Radio52833.this.trackInfoItem = null;
                            Radio52833.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu. The share item is shown as an action or removed according to
     * shareActionEnabled, and the refresh item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // setShowAsAction(2) is SHOW_AS_ACTION_ALWAYS.
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // When the refresh item is kept, its reference is stored, and a refresh started earlier is
        // now shown.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.updateRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu using its own three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * After the base class's delayed ad step, the content ad is loaded into the same layout that
     * onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.infoLoadTask != null) {
            this.infoLoadTask.cancel(true);
            this.infoLoadTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options-menu items. Items marked unhandled, including both shuffle items after they
     * have changed the mode, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, so updateList can scroll back after the
            // expanded playlist arrives.
            case R.id.refresh:
                this.savePlaylistPosition();
                this.refreshPlaylist();
                Radio52833.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio52833");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers what the service is playing, then this playlist's current item, and
            // falls back to the app name when neither gives any text.
            case R.id.share: {
                String text = "";
                // The service's now-playing text is used only when it is non-empty and is not the
                // no_track placeholder.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }

                    // The uri of a remote current item is appended after a space, even when the
                    // title text is empty.
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described the same
                    // way as in the per-track share.
                    text = this.describeItem(this.playlist.getCurrentItem());
                }

                // Example: nothing playing and no current index gives listening_to filled with the
                // app name.
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle items set the mode with no toast. They report unhandled, so the
            // superclass also sees the item.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent to the service if one is bound, and the item counts as handled either
            // way.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * The list position is saved on every pause, so returning to the screen restores it through
     * updateList.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // savePlaylistPosition also stores the playlist's playback state and current index.
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For the info dialog (2) it sets every
     * section and hides the empty ones. For the progress dialog (3) it starts the right lookup for
     * the chosen item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Sections are filled only while the dialog is marked as showing and its view exists.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                // Each of the five sections (artist, album, year, stream and description) has a
                // heading, a divider and a text view. The whole group is GONE when its text is
                // empty and VISIBLE with the text otherwise.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }

                    if (line != null) {
                        line.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }

                    if (line != null) {
                        line.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                // Album section: the same visibility rule as artist.
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }

                    if (line != null) {
                        line.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }

                    if (line != null) {
                        line.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                // Year section: the same visibility rule.
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }

                    if (line != null) {
                        line.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }

                    if (line != null) {
                        line.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                // Stream section. showTrackInfo fills it only for live streams that returned info.
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }

                    if (line != null) {
                        line.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }

                    if (line != null) {
                        line.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                // Description section. It is the only one that also restores the scroll offset.
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }

                    if (line != null) {
                        line.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(0);
                        // The scroll is posted so it runs after layout has sized the new text.
                        // Scrolling before layout would have no content height to scroll within.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // trackInfoScrollY is 0 for a new dialog and holds the saved
                                    // offset after recreation.
                                    scrollView.scrollTo(0, Radio52833.this.trackInfoScrollY);
                                }
                            });
                        }
                        // This return sits inside the text-view check. With no description view,
                        // the method reaches the later return instead.
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }

                    if (line != null) {
                        line.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The progress dialog starts the lookup. The item was set by the menu handler, or
            // restored in onCreate.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // A live stream is queried only if it is not the one that last failed. A stream
                // known to be empty gets the empty result at once, without a network call.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        // An empty result records the stream's uri before showing the dialog, so
                        // the next request for the same stream skips the lookup.
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                if (info == null || info == TrackInfo.empty()) {
                                    Radio52833.this.lastBadHtml = item.uri;
                                }
                                Radio52833.this.showTrackInfo(item, info);
                            }
                        };
                        // The task is kept in infoLoadTask so a cancel or onDestroy can stop it.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        this.infoLoadTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    // Known-bad stream: the empty result still shows the dialog with just the
                    // title.
                    this.showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                // Non-stream items show whatever info the task returns, with no bad-uri
                // bookkeeping.
                this.trackInfoItem = item;
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        Radio52833.this.showTrackInfo(item, info);
                    }
                };
                // Asset items are read from a file descriptor opened in the app's assets. Other
                // items are fetched by RemoteTrackInfoTask using their uri.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    this.infoLoadTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is folder/uri when the playlist has a non-empty folder.
                        // For example, folder a and uri b.mp3 give a/b.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup is dropped, and the removal of
                        // the dialog and an error toast are posted to the UI thread.
                        e.printStackTrace();
                        this.infoLoadTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio52833.this.removeDialog(3);
                                    Toast.makeText(Radio52833.this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            });
                        }
                        return;
                    }
                }

                // Remote items run a network lookup with the uri as the only parameter.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                this.infoLoadTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no item there is nothing to look up, so the dialog is removed through the
            // handler and an error is shown and logged.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio52833.this.removeDialog(3);
                        Toast.makeText(Radio52833.this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                });
            }

            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage-permission request. Codes 1 to 3 map to ringtone types 1, 2 and 4 as
     * in requestSetAudioPermission, and any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track index comes from the stored field, because the system callback carries only
        // the request code.
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request was interrupted, so the length check
                // keeps a cancelled request from being treated as a grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both fields are cleared for every request code, so a stale ringtone request cannot
        // resume later.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On returning to a stopped screen with an expandable playlist, the ads are refreshed and the
     * playlist is resynced with the manager's state.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Playlists that were not expandable are built from resources in onCreate and need no
        // resync.
        if (this.playlistExpandable) {
            AdManager.refresh();
            // EXPANDED leads to another expansion. SAVED reloads the file with a one-day limit.
            // Any other status does nothing.
            PlaylistStatus status = Radio52833_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Marks that a configuration change is retaining the instance, until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state and the refresh flags under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The loading item is saved only while a lookup is running. showTrackInfo clears it once
        // the result arrives.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog, so a recreated dialog reopens at the
        // same place in the description.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service if no binding exists or is in flight, and registers the three local
     * receivers. It ends with a UI refresh from the service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from PodcastPreferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted prevents a second bind while the first is still connecting. onStop clears
        // both flags after unbinding.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            // The START action with player type 3 is bound with flag 1 (BIND_AUTO_CREATE), so
            // binding creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }

        // Player broadcasts cover state, now-playing text, position, track change and errors. The
        // receiver is created only when none is registered, so repeated onStart calls do not
        // register twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Results from SetRingtoneService.
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.Radio52833.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio52833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio52833.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio52833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio52833.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // If the service is already bound from an earlier start, this refreshes the UI at once.
        // Otherwise onServiceConnected does it.
        this.updateNowPlaying();
    }

    /**
     * Undoes onStart. It saves an expandable playlist, cancels the cache sync, unbinds,
     * unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding. An expansion saves
        // its own result.
        if (this.playlistExpandable && !Radio52833_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The sync task is cancelled, so its loop stops at the next isCancelled check.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding only the player connection leaves a service started with startService running,
        // so playback continues after the screen stops.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clearing these views makes updateNowPlaying and resetProgress look them up again. The
        // title is rewritten on the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Called by the base class with colors taken from the toolbar. A background of -1 is ignored.
     * The foreground is always forwarded, and -1 there means theme-derived colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // The controls bar gets the toolbar's background so both match.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // applyToolbarColor tints the control icons and texts.
        this.applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The base class calls this to set the layout. All controls, including the stub, live in
     * audio_main.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers to load, expand and save requests. The loaded or
     * expanded playlist is read from the manager's static slot, not from the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This flag records whether the service should follow the new playlist. It must be
            // decided before this.playlist is replaced, because the test compares against the old
            // one.
            boolean serviceFollows = false;
            if ("com.mivorio.dev130378.app175220.Radio52833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service follows when it has no playlist or is on the old version of this
                // one. A service playing another screen's playlist is left alone.
                if (Radio52833.this.audioService != null && (Radio52833.this.audioService.getPlaylist() == null || Radio52833.this.audioService.getPlaylist().isSamePlaylist(Radio52833.this.playlist))) {
                    serviceFollows = true;
                }

                // Every loaded playlist gets repeat OFF and the current effective shuffle mode,
                // whatever the file stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = Radio52833.this.getPlaylistMode();
                // A null slot means nothing was loaded, and the broadcast is ignored.
                Playlist loaded = Radio52833_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio52833.this.playlist = loaded;
                    Radio52833.this.playlist.repeatMode = repeatMode;
                    Radio52833.this.playlist.shuffleMode = order;
                    // syncServicePlaylist keeps the service's current track selected in the new
                    // object, before updateList redraws the rows.
                    Radio52833.this.syncServicePlaylist(Radio52833.this.playlist);
                    Radio52833.this.updateList();
                    // The loaded playlist is saved back at once, so the file matches the modes
                    // just applied.
                    Radio52833.this.savePlaylist();
                    // A service with no playlist also receives the new one here.
                    if (serviceFollows) {
                        Radio52833.this.audioService.setPlaylist(Radio52833.this.playlist);
                        Radio52833.this.audioService.playerType = 3;
                    }

                    Radio52833.this.updateNowPlaying();
                    if (Radio52833.this.audioService != null && Radio52833.this.isPlayingThisPlaylist() && Radio52833.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio52833.this.startBlinking();
                    }
                }
                return;
            }

            // Not loaded (for example, missing or older than the allowed age) falls back to
            // rebuilding from resources.
            if ("com.mivorio.dev130378.app175220.Radio52833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio52833.this.refreshPlaylist();
                return;
            }

            // Same handling as LOADED, except no save is requested here, because the EXPAND
            // request asked the manager to save. The refresh progress is then hidden.
            if ("com.mivorio.dev130378.app175220.Radio52833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio52833.this.audioService != null && (Radio52833.this.audioService.getPlaylist() == null || Radio52833.this.audioService.getPlaylist().isSamePlaylist(Radio52833.this.playlist))) {
                    serviceFollows = true;
                }

                // Repeat resets to OFF here too, and shuffle comes from the effective saved mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = Radio52833.this.getPlaylistMode();
                Playlist expanded = Radio52833_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio52833.this.playlist = expanded;
                    Radio52833.this.playlist.repeatMode = repeatMode;
                    Radio52833.this.playlist.shuffleMode = order;
                    Radio52833.this.syncServicePlaylist(Radio52833.this.playlist);
                    Radio52833.this.updateList();
                    if (serviceFollows) {
                        Radio52833.this.audioService.setPlaylist(Radio52833.this.playlist);
                        Radio52833.this.audioService.playerType = 3;
                    }
                }

                // The progress is hidden even when the slot was empty, so a failed expansion does
                // not leave the action spinning.
                Radio52833.this.hideRefreshAction();
                return;
            }

            // Only ERROR broadcasts pass this test. A saved broadcast, or any other action, does
            // nothing.
            if (!"com.mivorio.dev130378.app175220.Radio52833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app175220.Radio52833.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                    // that is not a constant. Only ERROR_EXPANDING changes the UI, by hiding
                    // refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio52833.this.hideRefreshAction();
                            return;
                        default:
                            return;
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
     * Mirrors the player service's broadcasts in the control bar and the list rows, but only while
     * the service is on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist, or arriving with no service bound, are dropped,
            // so another screen's playback does not change this screen.
            if (!Radio52833.this.isPlayingThisPlaylist()) {
                return;
            }

            // State changes update the title, buttons, blinking and progress, then refresh every
            // row so the playing indicators move.
            if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or is not a PlaybackState
                // name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button early and resets progress, so the bar does
                    // not show the previous track's time while buffering.
                    case Preparing:
                        if (Radio52833.this.audioService != null) {
                            Radio52833.this.setTitleText(Radio52833.this.audioService.getNowPlayingText());
                        }

                        Radio52833.this.updatePlayPauseButtons(true);
                        Radio52833.this.stopBlinking();
                        if (Radio52833.this.seekBar != null) {
                            Radio52833.this.seekBar.setProgress(0);
                        }

                        Radio52833.this.setTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track placeholder.
                    case Stopped:
                        Radio52833.this.resetProgress();
                        Radio52833.this.updatePlayPauseButtons(false);
                        Radio52833.this.stopBlinking();
                        // For example, after stopping a track titled News the title becomes empty,
                        // while a no_track title stays as it is.
                        if (Radio52833.this.statusText != null && !Radio52833.this.statusText.equals(Radio52833.this.getString(R.string.no_track))) {
                            Radio52833.this.setTitleText("");
                        }
                        break;
                    case Playing:
                        Radio52833.this.updateNowPlaying();
                        Radio52833.this.updatePlayPauseButtons(true);
                        Radio52833.this.stopBlinking();
                        break;
                    // Paused offers play again and makes the elapsed time blink until playback
                    // resumes or stops.
                    case Paused:
                        Radio52833.this.updatePlayPauseButtons(false);
                        Radio52833.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // The row refresh runs for every state, including ones without a case.
                RecyclerView.Adapter adapter = Radio52833.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position broadcasts update the seek bar when one is attached, and always update the
            // time label.
            if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio52833.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    Radio52833.this.seekBar.setProgress(position);
                    Radio52833.this.setTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                Radio52833.this.setTimeText(TimeFormatter.format(position));
                return;
            }

            // A missing or empty text becomes the no_track placeholder. A real title that arrives
            // while the service is stopped, with a real title already showing, is blanked,
            // matching the Stopped handling.
            if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
                // Example: after a stop, a late now-playing broadcast carrying the old title does
                // not bring it back.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio52833.this.audioService != null && Radio52833.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio52833.this.statusText != null
                            && !Radio52833.this.statusText.equals(Radio52833.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    // no_track is the string that the Stopped and share checks compare against.
                    nowPlaying = Radio52833.this.getString(R.string.no_track);
                }

                Radio52833.this.setTitleText(nowPlaying);
                return;
            }

            // Only ERROR reaches this branch. TRACK_CHANGED falls through and does nothing here.
            if (!"com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio52833.this.setTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, cache service and audio service the task reads. The task
         * uses every field through this reference.
         */
        Radio52833 activity;

        /**
         * Runs on a background thread and returns whether any cache entry changed. The loop checks
         * isCancelled before each track, so onStop's cancel ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist and a bound cache service, and the result
            // stays false.
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // Both network states are read once per run, so every track in one pass is judged
                // against the same conditions.
                boolean wifi = NetworkState.isUnmetered();
                boolean online = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    // The current item is used only when the service is on this playlist.
                    // Otherwise AudioItem.empty() is used, so no track counts as current.
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // Each track with a cache entry has its downloaded flag and state reconciled
                    // first. The current track of this playlist then gets a playing, streaming or
                    // paused state from the service.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            // Tracks without a cache entry skip reconciliation, but can still be
                            // marked as current below.
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // The downloaded flag stays only when the network is unmetered
                                    // and the file exists. Otherwise it is cleared. For example,
                                    // on a metered connection a downloaded track is marked not
                                    // downloaded.
                                    if (!(wifi && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is settled the same way:
                                    // the flag is set when both conditions hold, and the state
                                    // goes to NONE when they don't.
                                    if (wifi && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from the same CacheItem object fetched above,
                                // before the updates of this pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again while online, but only if
                                // downloadable and not live.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // A track still marked playing or streaming that is no longer
                                    // the service's current one is set to STOPPED.
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // it alone.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // continue moves on to the next track without counting a
                                    // change.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded-flag reconciliation runs. No state is
                    // set from playback.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // Same rule as above: keep the flag only on an unmetered network
                                // with the file present. A kept flag is not counted as a change.
                                if (cacheItem.downloaded) {
                                    if (wifi && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setDownloaded(url, false);
                                } else {
                                    // Entries neither flagged nor in DOWNLOADED state are skipped,
                                    // and only real updates count.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (wifi && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            // The flag is boxed as the task's generic result for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground finishes.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
