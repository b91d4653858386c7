/*
 * Shows one radio playlist as a list with play, pause, stop, previous and next controls, and
 * drives playback through a bound AudioService that may already hold the same playlist or another
 * one. The playlist is either built at once from resource arrays in onCreate or delivered later by
 * Radio52838_PlaylistManager broadcasts, and then passed to the service through
 * syncServicePlaylist and the play paths. Binding and the three local broadcast receivers are set
 * up in onStart and torn down in onStop, and most UI updates are guarded by isPlayingThisPlaylist
 * so another screen's playback does not move these controls. Context menu actions fetch track info
 * behind a progress dialog, share text, and set a track as ringtone, notification or alarm sound
 * after a chain of permission checks that carries pendingRingtoneType and pendingTrackIndex across
 * dialogs and system screens.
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
 * Implements the adapter's click and menu callbacks and View.OnClickListener, so list taps, row
 * context menus and the control buttons all land in this activity.
 */
public class Radio52838 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing "material".
     */
    private static MivorioActivity.ActivityConfig activityConfig = new MivorioActivity.ActivityConfig();

    /**
     * Set only by onToolbarSwatchReady when the swatch is not -1, and then used as the background
     * of the music controls layout.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing so it can be
     * saved as "StatusText" and shown again after recreation; the Stopped handlers compare it
     * against the no_track string.
     */
    private String statusText;
    /**
     * Filled in by audioConnection once binding completes and cleared in onDestroy; before the
     * first connection it is null, which is why nearly every method checks it and why playTrack
     * does nothing until the service is known.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * When null, the download, enqueue and delete menu actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Both receivers are created and registered in onStart and unregistered and set back to null
     * in onStop; the null checks in onStart keep a second registration from happening.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so its background pass does not outlive the visible screen.
     */
    private Radio52838.TrackInfoSyncTask infoSyncTask;
    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog each time the track info dialog
     * is shown; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track info dialog: showTrackInfo writes them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
     * each section whose text is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog; saved as "GettingTrackInfo",
     * and a non-null restored value makes onCreate treat track info as active.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose lookup came back empty, so isNewTrackInfoHtml can skip
     * asking the same stream again; volatile because it is written from the fetch callback and
     * read elsewhere.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource playlist needs expanding by Radio52838_PlaylistManager; it decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no specific autoplay track was requested, track 0 is played once both the
     * playlist and the service are available; cleared after that attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while needRefresh is true; its action view is expanded to
     * show progress while the manager expands the playlist.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that progress should be shown on the refresh item but the menu did not exist yet;
     * onCreateOptionsMenu honours it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; both dialog buttons clear it, and it is saved so
     * the dialog contents are restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; when the service already holds an equal playlist this
     * reference is replaced by the service's own instance so both see the same current index and
     * state.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheTask pendingLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves the app name resource, which the share fallback text uses.
     */
    int appNameResId = -1;
    /**
     * Both pending values are -1 when no sound request is in progress; they carry the requested
     * type and track across the rationale dialog, the runtime permission request and the write
     * settings screen.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Placeholder until applyThemeColors sets the real theme and toolbar text colors.
     */
    private int themeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBound tracks a live connection; serviceBindRequested stops onStart or playTrack from
     * calling bindService again while a bind is still waiting for its callback. onStop resets both
     * so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which entries onCreateTrackMenu adds and which groups
     * onContextItemSelected acts on; as set here only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * showShareMenu, by contrast, controls the share item in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareMenu = true;
    /**
     * Flipped by the blinker's runnable on every run, alternating the time view between visible
     * and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables such as showTrackInfo's dialog work run on
     * the thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed once
     * by onServiceConnected or updateListAdapter, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; once connected it refreshes the controls, reconciles the two
     * playlists and performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service must hand back a ServiceBinder; its serviceRef yields the AudioService
            // instance used by the rest of the screen.
            ServiceBinder binder = (ServiceBinder) service;

            Radio52838.this.audioService = (AudioService) binder.serviceRef.get();
            Radio52838.this.serviceBound = true;

            Radio52838.this.refreshPlaybackView();

            // A connection that finds this playlist paused starts the time display blinking at
            // once instead of waiting for the next state broadcast.
            if (Radio52838.this.audioService != null && Radio52838.this.isPlayingThisPlaylist() && Radio52838.this.audioService.getState()
                                                                                                    == AudioService.PlaybackState.Paused) {
                if (Radio52838.this.blinker != null) {
                    Radio52838.this.blinker.start();
                }
            }

            // Reconciles the playlists: if the service already holds the same playlist, this
            // screen adopts the service's instance; if the service holds nothing, it receives this
            // one; if it holds a different non-empty playlist, that one is left playing.
            if (Radio52838.this.playlist != null && Radio52838.this.audioService != null) {
                Playlist servicePlaylist = Radio52838.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio52838.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio52838.this.playlist = servicePlaylist;
                        Radio52838.this.audioService.playerType = 3;
                        Radio52838.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio52838.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio52838.this.audioService.setPlaylist(Radio52838.this.playlist);
                    Radio52838.this.audioService.playerType = 3;
                    Radio52838.this.audioService.setAutoPlay(false);
                }

                // Autoplay fires only when the service is stopped, or paused on a different
                // playlist (the && binds tighter than ||). For example, with the service playing
                // another station nothing starts, yet autoPlayTrack is still reset to -1 so the
                // request is not retried.
                if (Radio52838.this.autoPlayTrack >= 0) {
                    boolean sameAudioPlaylist = Radio52838.this.playlist.isSamePlaylist(Radio52838.this.audioService.getPlaylist());
                    if (Radio52838.this.audioService.isStopped() || Radio52838.this.audioService.isPaused() && !sameAudioPlaylist) {
                        Radio52838.this.playTrack(Radio52838.this.autoPlayTrack);
                    }
                    Radio52838.this.autoPlayTrack = -1;
                    Radio52838.this.autoPlayPending = false;
                } else if (Radio52838.this.autoPlayPending) {
                    Radio52838.this.playTrack(0);
                    Radio52838.this.autoPlayPending = false;
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio52838.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, which holds per-track download and playback states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            Radio52838.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Radio52838.this.cacheBound = true;
            // The service first switches to the shared cache file and then is given this screen's
            // own cache file to merge and delete.
            Radio52838.this.cacheService.switchFile("audio_cache.dat");
            Radio52838.this.cacheService.mergeAndDelete("Radio52838_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops any pending load tied to it.
            Radio52838.this.cacheBound = false;
            Radio52838.this.pendingLoad = null;
        }
    };

    // Toggles the current time view to make it blink while paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the visibility once, so repeated runs from the Blinker make the
            // elapsed time blink while paused.
            if (Radio52838.this.currentTimeView != null) {
                Radio52838.this.currentTimeView.setVisibility(Radio52838.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio52838.this.blinkVisible = !Radio52838.this.blinkVisible;
            }

        }
    });
    /**
     * Shows the current position every second: each run reads the position from the service and,
     * while the service is playing, reposts itself after 1000 ms, so the loop ends by itself at
     * the first run after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio52838.this.audioService != null) {
                int position;
                if (Radio52838.this.seekBar != null) {
                    position = Radio52838.this.audioService.getPosition();
                    // A position of -1 means the service has none, shown as "0:00".
                    if (position != -1) {
                        Radio52838.this.seekBar.setProgress(position);
                        Radio52838.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio52838.this.seekBar.setProgress(position);
                        Radio52838.this.setTimeText("0:00");
                    }

                    if (Radio52838.this.audioService.isPlaying()) {
                        // The repost goes through whichever view exists, the seek bar or the time
                        // view.
                        Radio52838.this.seekBar.postDelayed(Radio52838.this.progressUpdater, 1000L);
                    }
                } else {
                    position = Radio52838.this.audioService.getPosition();
                    if (position != -1) {
                        Radio52838.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio52838.this.setTimeText("0:00");
                    }

                    if (Radio52838.this.audioService.isPlaying()) {
                        Radio52838.this.currentTimeView.postDelayed(Radio52838.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Builds the share text for an item: title, then a bracketed list of whichever of artist,
     * album and year are non-empty, then the URI for remote items. For title "T", artist "A" and
     * year "Y" with no album the text is "T (A, Y)". Without a title only the URI is used. The
     * result is always passed through the listening_to format string, so an empty inner text still
     * yields that string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The bracket is opened only when at least one detail exists, and the commas are
                // placed so no leading or trailing separator appears.
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }

                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Remote items get their URI appended after a space so the shared text carries a
                // playable link.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Sets a track as a device sound after checking storage permission. Menu types 1, 2 and 3 map
     * to sound types 1, 2 and 4 for setAsSound, matching the labels in getSoundTypeLabel, where 4
     * is the alarm sound.
     */
    private void requestSetAsSound(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // With permission already granted the sound is set at once and the pending values are
        // cleared, since no callback will need them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch(ringtoneType) {
                case 1:
                    this.setAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setAsSound(trackIndex, 4);
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case -2:
                            Radio52838.this.pendingRingtoneType = -1;
                            Radio52838.this.pendingTrackIndex = -1;
                            break;
                        case -1:
                            // The menu type doubles as the permission request code, so
                            // onRequestPermissionsResult can tell which sound type was asked for;
                            // the track index stays in pendingTrackIndex.
                            ActivityCompat.requestPermissions(Radio52838.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio52838.this.pendingRingtoneType);
                            break;
                        default:
                            Radio52838.this.pendingRingtoneType = -1;
                            Radio52838.this.pendingTrackIndex = -1;
                    }

                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio52838.this.pendingRingtoneType = -1;
                    Radio52838.this.pendingTrackIndex = -1;
                }
            });
        } else {
            // Without a rationale the system prompt is shown directly, again using the menu type
            // as request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing how old the file
     * may be; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52838.PlaylistManager.action.LOAD", null, this, Radio52838_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio52838_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called with fetch results, possibly from a background callback; it clears the pending fetch
     * and posts the dialog switch to the handler so the dialogs are changed on the handler's
     * thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown so the two
                    // never stack.
                    Radio52838.this.removeDialog(3);
                    String shoutcastInfo;
                    // With real stream info the title gets the current song on a separate
                    // paragraph, and the shoutcast section lists status, listeners, peak, maximum
                    // and bitrate one per line; with empty info only the item title is kept.
                    if (info != null && info != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Radio52838.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        shoutcastInfo = Radio52838.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio52838.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineSeparator + Radio52838.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineSeparator + Radio52838.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineSeparator + Radio52838.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        Radio52838.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    Radio52838.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for info built here.
                    Radio52838.this.trackInfoArtist = "";
                    Radio52838.this.trackInfoAlbum = "";
                    Radio52838.this.trackInfoYear = "";
                    Radio52838.this.trackInfoDescription = item.description;
                    Radio52838.this.trackInfoScrollY = 0;
                    Radio52838.this.showingTrackInfo = true;
                    Radio52838.this.showDialog(2);
                    // The analytics label depends on lastBadHtml: when a live stream's lookup just
                    // failed, the callback has stored its URI and the event is recorded as
                    // invalid.
                    Analytics.trackEvent("Radio", "Show Track Info", Radio52838.this.isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which value; dismissing the
     * dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service is playing and holds this playlist;
     * otherwise the play button shows. Views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False when the cache service is missing or the name is null or empty; otherwise checks the
     * file at the path the cache service builds from the name.
     */
    private boolean isCachedFilePresent(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * A null URI counts as not new, and a URI equal to the last failed lookup is skipped; any
     * other URI is fetched again.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used when the app cannot yet write system settings: OK opens the system screen for this
     * package with request code 50, and onActivityResult checks the permission again before
     * continuing with the remembered type and track.
     */
    private void requestWriteSettings(final int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Radio52838.this.pendingRingtoneType = -1;
                        Radio52838.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
                        Radio52838.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio52838.this.pendingRingtoneType = -1;
                        Radio52838.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio52838.this.pendingRingtoneType = -1;
                Radio52838.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing is handed over when the service or the loaded playlist is missing; a service
        // with no playlist skips straight to receiving the loaded one.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals this screen's, no index matching is needed
                // and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service playing a different playlist keeps it untouched.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The loaded playlist is pointed at the track the service is actually playing.
                    // For example, if the service's index 4 no longer holds its current item, the
                    // item is searched by identity, then by URI; an index of -1 from both searches
                    // leaves the loaded playlist's own index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list rows show whether the current track is playing
                // or paused.
                loadedPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, then persists it as "PLAYLIST_MODE" so getPlaybackMode returns it from then on; a
     * null or empty toast text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaybackMode call already reads the
                // new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the value
     * is stored as "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Null or empty text is ignored; otherwise the single Toast is created on first use with a
     * short duration and its text replaced before each show.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * A color of -1 means derive it from the toolbar theme's text color; if that theme attribute
     * is missing, the previous themeColor stays. The toolbar text color then becomes the theme's
     * accent relative to that color, and the play, pause and stop icons and both texts are tinted
     * with themeColor.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeRes));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        this.toolbarTextColor = this.themeColor;
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, toolbarThemeRes), this.themeColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleViewCopy = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleViewCopy != null) {
            trackTitleViewCopy.setTextColor(this.themeColor);
        }

        TextView currentTimeViewCopy = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeViewCopy != null) {
            currentTimeViewCopy.setTextColor(this.themeColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and that a ringtone is only set on a
     * phone with a voice network; each failure shows a long toast. On success SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeLabel(ringtoneType)}), 1).show();
                        return;
                    }

                    if (!this.hasVoiceNetwork() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeLabel(ringtoneType)}), 1).show();
        }

    }

    /**
     * Looks the time view up once and caches it; a missing view makes the call a no-op.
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
     * Moves the playlist's current index, hands the playlist to the service and starts the play
     * action for that index. Nothing happens when the adapter has no item there or the service is
     * not yet known.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackView, which only sets the title
            // when this view is null, write the new now-playing text.
            this.trackTitleView = null;
            // If not yet bound, the play intent also binds, and onServiceConnected refreshes the
            // controls; otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioConnection, 1);
            } else {
                this.refreshPlaybackView();
            }
        }

    }

    /**
     * The text is remembered in statusText before the view lookup so it survives a missing view.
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
     * Maps sound types to labels: 1 ringtone, 2 notification, 4 alarm. Type 3 and any other value
     * throw IllegalArgumentException, which is why callers turn menu type 3 into sound type 4
     * first.
     */
    private String getSoundTypeLabel(int soundType) {
        int resId;
        switch(soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case 4:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service: the playlist
     * skeleton with path, modes and owner is set on the manager before the EXPAND intent starts,
     * and the result is saved to the playlist file. Progress is shown on the refresh item until
     * PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void refreshPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52838.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio52838_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio52838/radio_playlist_175220_130378_52838";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio52838_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52838_track_files);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52838_track_titles);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52838_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52838_track_types);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio52838_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Creates the list adapter the first time and afterwards only swaps its playlist, then scrolls
     * to the position saved by savePlaybackState.
     */
    private void updateListAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio52838));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int first = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(first);
                }
            }

            // Runs the same autoplay rules as onServiceConnected. If the service or playlist is
            // still missing, neither flag is cleared, so the connection callback can still act on
            // them.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean sameAudioPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAudioPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With no track requested and no pending autoplay there is nothing to start.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }

    }

    /**
     * Mode settings live in a named shared file, separate from the activity's own getPreferences
     * file that holds list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", 0);
    }

    /**
     * The saved "PLAYLIST_MODE" comes first. Without one, the playlist's mode, then the service's,
     * then SEQUENTIAL is returned.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        Playlist.ShuffleMode mode = null;
        String saved = this.getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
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
     * Stores the first fully visible row (0 when none is fully visible, as in an empty list) and,
     * with a playlist, its playback state and current index; called from onPause and before a
     * refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * True only when the bound service holds a playlist that isSamePlaylist accepts as this one;
     * most control updates and the prev and next routing depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Stops the blinker and forces the time view visible so it cannot be left hidden halfway
     * through a blink.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writing system settings needs an explicit grant from API 23 on; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A phone type of 0 (PHONE_TYPE_NONE) means no voice network; a missing TelephonyManager is
     * treated as having one.
     */
    private boolean hasVoiceNetwork()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Expands the refresh action view when the menu already exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu expands it later.
     */
    private void showRefreshItem() {
        boolean waitForReady;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            waitForReady = false;
        } else {
            waitForReady = true;
        }

        this.startProgressWhenReady = waitForReady;
    }

    /**
     * Resets the seek bar and time text to zero, looking the seek bar up if not cached.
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
     * Collapses the progress view and cancels any deferred request to show it.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. With a track it writes the title (only
     * if the title view is not yet cached), the current position, and starts the one-second
     * updater while playing; without a track it shows "0:00".
     */
    private void refreshPlaybackView() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager before the SAVE intent starts, so the service saves
     * this screen's current playlist to the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52838.PlaylistManager.action.SAVE", null, this, Radio52838_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio52838_playlist.json");
        Radio52838_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio52838");
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasVoiceNetwork()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio52838_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * Request code 50 comes from requestWriteSettings. If the grant was given, the remembered
     * request goes back through requestSetAsSound, which still checks storage permission;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.requestSetAsSound(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play starts from the playlist's current index, or 0 without a playlist, and tells
            // the service which player type to use.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio52838");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service holding this playlist, previous and next go to the service;
                // otherwise only the selection in this playlist moves and the list is redrawn,
                // without starting playback.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        return;
                    }

                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        return;
                    }

                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles from the effective mode, so a saved preference decides the next
                // state even before any playlist exists.
                if (this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a missing playlist
                // treated as OFF.
                switch(this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                // Inside the inner switch a plain break leads to the play analytics and returns
                // true, while break menuGroups leaves both switches and returns true without
                // analytics.
                menuGroups:
                switch(groupId) {
                    case 1:
                        // Each sound group first makes sure system settings can be written;
                        // without that grant the request goes through the settings screen before
                        // the storage permission check.
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetAsSound(1, itemId);
                            } else {
                                this.requestWriteSettings(1, itemId);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetAsSound(2, itemId);
                            } else {
                                this.requestWriteSettings(2, itemId);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetAsSound(3, itemId);
                            } else {
                                this.requestWriteSettings(3, itemId);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            // Builds share text for the chosen track, falling back to the app name
                            // when the text is empty, and sends it as plain text.
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String nowPlayingText = this.getNowPlayingText(audioItem);
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch(groupId) {
                            case 11:
                                // Download then play: a PendingIntent that plays this track in
                                // AudioService is handed to the cache service to fire after
                                // download. It carries the playlist id, manager prefix, title, and
                                // a second PendingIntent that reloads the playlist file.
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Separate codes from RequestCodes.next keep the two
                                        // PendingIntents from matching each other or earlier ones,
                                        // since PendingIntents differ by request code.
                                        int requestCode = RequestCodes.next();
                                        Playlist playlist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", playlist.id);
                                        }

                                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX", Radio52838_PlaylistManager.getPackagePrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Radio52838_PlaylistManager.createLoadIntent(this, "Radio52838_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingIntent != null) {
                                            // A bound cache service starts the download directly;
                                            // otherwise the same request is sent to
                                            // AudioCacheService as an intent with autoplay on.
                                            if (this.cacheService != null) {
                                                this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when no PendingIntent was obtained; returns
                                        // without the play analytics.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 12:
                                // Queues a download without playing, directly or through an intent
                                // with autoplay off.
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.enqueueDownload(audioItem.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only when the chosen row is the current track
                                // of the playlist the service holds.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                    return true;
                                }
                                break menuGroups;
                            case 18:
                                // Restarting a track rewinds the service when it is the current
                                // track and resets the cache service's saved progress; for any
                                // other track only the saved progress is reset, which needs the
                                // cache service.
                                if (this.audioService != null && this.playlist != null) {
                                    boolean handled = false;
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }

                                        handled = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        handled = true;
                                    }

                                    if (handled) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            case 19:
                                // Deletes the cached file, directly or by sending a DELETE intent
                                // to AudioCacheService.
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                                        this.startService(intent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio52838");
                        return true;
                }
            } else if (this.playlist != null) {
                // Group 6 stores the item and opens the progress dialog; onPrepareDialog(3) starts
                // the actual info fetch for pendingItem.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views and listeners, restores saved state, then either loads, builds or waits
        // for the playlist.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio52838_activity_title);
        // The controls are inflated into the stub; a stub that inflates nothing is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoActive;
        // Restoring track info fields lets the info dialog come back with its contents and scroll
        // position after recreation.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                // A fetch that was running when the screen was destroyed also counts as active
                // track info.
                trackInfoActive = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // The autoplay request from the launching intent is read here and carried out once
            // service and playlist are both ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is not loading or expanding, an expandable playlist is loaded from file.
        // Otherwise it is built at once from the resource arrays. While the manager is busy, its
        // broadcast delivers the playlist: the refresh action is offered only for expandable
        // playlists, and the progress resumes if expansion is still running.
        if (!Radio52838_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio52838_track_types, R.array.Radio52838_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // With no track info active the saved file may be up to one day old; otherwise a
                // max age of 0 is passed.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio52838/radio_playlist_175220_130378_52838";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio52838_track_files,
                        R.array.Radio52838_track_titles, R.array.Radio52838_track_descriptions, R.array.Radio52838_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getPlaybackMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.updateListAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, expandability is worked out again;
                // after recreation the saved value is kept.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio52838_track_types, R.array.Radio52838_track_files);
            }
            if (Radio52838_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Uses the window manager service to read the default display's rotation.
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Passing -1 derives the colors from the toolbar theme; onToolbarSwatchReady may recolor
        // later.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                        // bringing the dialog back after recreation.
                        Radio52838.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio52838.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog; without a running task the dialog just closes.
                        if (Radio52838.this.pendingTask != null) {
                            Radio52838.this.pendingTask.cancel(true);
                            Radio52838.this.pendingTask = null;
                            Radio52838.this.pendingItem = null;
                            Radio52838.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService; neither action changes this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app175220.Radio52838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should receive the new playlist is decided against the old
                // playlist, before it is replaced; a service with no playlist counts as a match.
                // The flag stays false without a service, so setPlaylist below is never called on
                // null.
                boolean sameAudioPlaylist = false;
                if (Radio52838.this.audioService != null) {
                    Playlist audioPlaylist = Radio52838.this.audioService.getPlaylist();
                    sameAudioPlaylist = audioPlaylist == null || audioPlaylist.isSamePlaylist(Radio52838.this.playlist);
                }

                // Loaded playlists always start with repeat off and the preferred shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio52838.this.getPlaybackMode();
                Playlist loadedPlaylist = Radio52838_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio52838.this.playlist = loadedPlaylist;
                    Radio52838.this.playlist.repeatMode = repeatMode;
                    Radio52838.this.playlist.shuffleMode = shuffleMode;
                    Radio52838.this.syncServicePlaylist(Radio52838.this.playlist);
                    Radio52838.this.updateListAdapter();
                    // A freshly loaded playlist is written back to the playlist file right away.
                    Radio52838.this.savePlaylist();
                    if (sameAudioPlaylist) {
                        Radio52838.this.audioService.setPlaylist(Radio52838.this.playlist);
                        Radio52838.this.audioService.playerType = 3;
                    }

                    Radio52838.this.refreshPlaybackView();
                    if (Radio52838.this.audioService != null && Radio52838.this.isPlayingThisPlaylist() && Radio52838.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio52838.this.blinker != null) {
                            Radio52838.this.blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app175220.Radio52838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from the resources, which answers later
                // with PLAYLIST_EXPANDED.
                Radio52838.this.refreshPlaylistFromResources();
            } else if ("com.mivorio.dev130378.app175220.Radio52838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, without saving here because the expand
                // request already asked the manager to save; the refresh progress ends whether or
                // not a playlist arrived.
                boolean sameAudioPlaylist = false;
                if (Radio52838.this.audioService != null) {
                    Playlist audioPlaylist = Radio52838.this.audioService.getPlaylist();
                    sameAudioPlaylist = audioPlaylist == null || audioPlaylist.isSamePlaylist(Radio52838.this.playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio52838.this.getPlaybackMode();
                Playlist loadedPlaylist = Radio52838_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio52838.this.playlist = loadedPlaylist;
                    Radio52838.this.playlist.repeatMode = repeatMode;
                    Radio52838.this.playlist.shuffleMode = shuffleMode;
                    Radio52838.this.syncServicePlaylist(Radio52838.this.playlist);
                    Radio52838.this.updateListAdapter();
                    if (sameAudioPlaylist) {
                        Radio52838.this.audioService.setPlaylist(Radio52838.this.playlist);
                        Radio52838.this.audioService.playerType = 3;
                    }
                }

                Radio52838.this.hideRefreshItem();
            } else if (!"com.mivorio.dev130378.app175220.Radio52838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app175220.Radio52838.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding error needs UI work, ending the refresh progress. valueOf
                // throws IllegalArgumentException for an unknown status name.
                String status = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio52838.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling on this screen.
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcasts from the audio service are ignored entirely while it is playing another
         * playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio52838.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and rewinds the time
                    // display to zero.
                    case Preparing:
                        if (Radio52838.this.audioService != null) {
                            Radio52838.this.setTitleText(Radio52838.this.audioService.getNowPlayingText());
                        }

                        Radio52838.this.updatePlayPauseButtons(true);
                        Radio52838.this.stopBlinking();
                        if (Radio52838.this.seekBar != null) {
                            Radio52838.this.seekBar.setProgress(0);
                        }

                        Radio52838.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio52838.this.resetProgress();
                        Radio52838.this.updatePlayPauseButtons(false);
                        Radio52838.this.stopBlinking();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (Radio52838.this.statusText != null && !Radio52838.this.statusText.equals(Radio52838.this.getString(R.string.no_track))) {
                            Radio52838.this.setTitleText("");
                        }
                        break;
                    case Playing:
                        Radio52838.this.refreshPlaybackView();
                        Radio52838.this.updatePlayPauseButtons(true);
                        Radio52838.this.stopBlinking();
                        break;
                    // Paused keeps the time visible only through the blinker, so the user sees the
                    // paused position flash.
                    case Paused:
                        Radio52838.this.updatePlayPauseButtons(false);
                        if (Radio52838.this.blinker != null) {
                            Radio52838.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so rows show the new per-track state.
                RecyclerView.Adapter adapter = Radio52838.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (Radio52838.this.seekBar != null) {
                    // A missing position extra is taken as 0.
                    position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    Radio52838.this.seekBar.setProgress(position);
                    Radio52838.this.setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    Radio52838.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text; while stopped, a new title is blanked
                // unless no_track is currently shown.
                if (title == null || title.length() == 0) {
                    title = Radio52838.this.getString(R.string.no_track);
                } else if (Radio52838.this.audioService != null && Radio52838.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio52838.this.statusText != null && !Radio52838.this.statusText.equals(Radio52838.this.getString(R.string.no_track))) {
                    title = "";
                }

                Radio52838.this.setTitleText(title);
            } else if (!"com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message when one is given.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio52838.this.setTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache service's per-track states in line with files on disk and the current playback.
    final class TrackInfoSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * The screen whose playlist, services and list are read; it must be set before the task
         * runs, as it is used without a null check.
         */
        Radio52838 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // A downloaded file only counts while isUnmetered is true and the file exists;
                // otherwise the flag is cleared.
                boolean storageReady = NetworkState.isUnmetered();
                boolean online = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    boolean match = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // With the service on another playlist, each item is compared against an empty
                    // item.
                    AudioItem currentItem = match ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean matches = item.matches(currentItem);
                            if (this.activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(path, true);
                                    } else {
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!match || !matches)) {
                                    this.activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (match && matches) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A stopped current track keeps its cache state and does not
                                    // count as a change.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded checks run; playback states
                    // are left alone.
                    int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (this.activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(path, true);
                                    } else {
                                        this.activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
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

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean playlistChanged) {
            // The list is redrawn only for an uncancelled run that changed something.
            if (!this.isCancelled() && playlistChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a running info fetch and forgets the pending item and service reference.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent shareIntent;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position and playback state are saved before the playlist is rebuilt.
                this.savePlaybackState();
                this.refreshPlaylistFromResources();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio52838");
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
            case R.id.share:
                String nowPlayingText = "";
                // The share text prefers the service's now-playing title (unless it is the
                // no_track text) plus the URI of a remote current item; without a service track it
                // uses the playlist's current item; when still empty it names the app.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, new Object[]{currentTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items leave handled false, so the base class also receives them and
                // its result is returned.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on each pause keeps the list position and current track in the activity's
        // preferences.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of the info dialog (artist, album, year, shoutcast, description) is shown
        // only when its text is non-empty and hidden, with its heading and divider, otherwise; a
        // missing title shows the track_has_no_title text.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    titleView.setText(title);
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
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                            // The saved scroll position is applied in a posted runnable so it runs
                            // after the dialog's layout has measured the text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio52838.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Preparing the progress dialog starts the fetch for pendingItem: live streams use
            // StreamInfoTask, assets AssetTrackInfoTask, anything else RemoteTrackInfoTask, all
            // reporting to showTrackInfo.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last lookup failed is not asked again; empty info is shown at
                    // once.
                    if (this.isNewTrackInfoHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Callback streamListener = new TrackInfoTask.Callback() {
                            @Override
                            public final void onTrackInfo(TrackInfo trackInfo) {
                                // The callback records the outcome: success clears the failed URI,
                                // an empty result stores this stream's URI.
                                if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                                    Radio52838.this.lastBadHtml = null;
                                } else {
                                    Radio52838.this.lastBadHtml = item.uri;
                                }
                                Radio52838.this.showTrackInfo(item, trackInfo);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                    @Override
                    public final void onTrackInfo(TrackInfo trackInfo) {
                        Radio52838.this.showTrackInfo(item, trackInfo);
                    }
                };
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    this.pendingTask = assetTask;
                    try {
                        String assetFileName = item.uri;
                        String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        String fullPath;
                        // Asset paths are prefixed with the playlist folder when it is non-empty;
                        // for folder "f" and file "a.mp3" the path is "f/a.mp3".
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            fullPath = assetFolder + "/" + assetFileName;
                        } else {
                            fullPath = assetFileName;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fullPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio52838.this.showTrackInfo(item, TrackInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item the progress dialog is removed and an error event is recorded.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio52838.this.removeDialog(3);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, an EXPANDED status triggers a new expansion and a SAVED status
        // a reload of a file up to a day old.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio52838_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An info fetch in flight is saved so onCreate can mark track info as active after
        // recreation.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise no
        // position is saved and onCreate uses 0.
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
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds to the audio service once per start, registers the three receivers on the local
        // broadcast manager, which only delivers broadcasts from inside this app, then refreshes
        // the controls, which uses any service reference kept from an earlier connection.
        this.sourceType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
            // The START action with the player type tells the service which player this screen
            // uses; BIND_AUTO_CREATE creates the service if it is not running.
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.Radio52838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio52838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio52838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio52838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio52838.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.refreshPlaybackView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The expandable playlist is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Radio52838_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.infoSyncTask != null) {
            this.infoSyncTask.cancel(true);
            this.infoSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again on the next start, and any refresh
        // progress is hidden.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // A swatch of -1 leaves the controls background unchanged; the theme color goes to
        // applyThemeColors, where -1 again means derive it from the theme.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout audioLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (audioLayout != null) {
                audioLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

}
