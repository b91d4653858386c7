/*
 * Shows a radio playlist in a RecyclerView under play, pause and stop controls, and drives
 * playback through an AudioService that it binds in onStart and unbinds in onStop. The playlist
 * field is the central shared state. It is built at once from resource arrays, or, when
 * expandable, requested from Radio71075_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into a new playlist that updateFromServicePlaylist reconciles with
 * the service's copy. AudioServiceReceiver keeps title, time, buttons and rows in step with the
 * service, but only while the service holds this activity's playlist. Context menu actions share a
 * track, download or delete cached copies, or set a ringtone, notification or alarm sound once the
 * write-settings right and the storage permission are granted; the pending request fields carry
 * the chosen type and row across those steps. Track details are fetched by background tasks
 * started while managed dialog 3 is prepared, and are shown in managed dialog 2.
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
 * Handles its own control clicks, and the row clicks and row context menus of AudioListAdapter,
 * which receives this activity as both listeners when refreshPlaylistView creates it. Most state
 * lives in instance fields read by callbacks, service connections and receivers. Several of these
 * call recycler without a null check, so they rely on onCreate having set it.
 */
public class Radio71075 extends MivorioActivity implements View.OnClickListener,
                                                            AudioListAdapter.OnTrackClickListener,
                                                            AudioListAdapter.OnTrackMenuListener
{
    /**
     * Request codes for the storage permission prompt. The same values are stored in
     * pendingRequestType, so onRequestPermissionsResult knows which sound type to set when the
     * prompt returns.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * resumes the storage permission step with the pending values.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sound types sent to SetRingtoneService as the RINGTONE_TYPE extra. getRingtoneTypeName maps
     * each one to a display string and throws for any other value.
     */
    private static final int STORAGE_TYPE_RINGTONE = 1;
    private static final int STORAGE_TYPE_NOTIFICATION = 2;
    private static final int STORAGE_TYPE_ALARM = 4;

    /**
     * Context menu group ids. onCreateTrackMenu adds rows with one of these as the group and the
     * track position as the item id. onContextItemSelected switches on the group and uses the item
     * id as the playlist index.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_PLAY_FILE = 11;
    private static final int MENU_ENQUEUE_FILE = 12;
    private static final int MENU_CANCEL_FILE = 13;
    private static final int MENU_SWITCH_FILE = 14;
    private static final int MENU_PLAY_ITEM = 15;
    private static final int MENU_PAUSE_FILE = 16;
    private static final int MENU_STOP_FILE = 17;
    private static final int MENU_RESTART_FILE = 18;
    private static final int MENU_DELETE_FILE = 19;

    private static boolean enabled = true;

    /**
     * Static, so it is shared by all instances. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ActivityConfig sConfig = new MivorioActivity.ActivityConfig();

    private int toolbarColor;
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy. It is not cleared on
     * disconnect, so serviceBound is the flag that tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheConnection. While audioCacheService is null, the download, enqueue and delete
     * actions fall back to sending intents to AudioCacheService, and cancel does nothing.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop. The scan loop in PlaylistLoadTask checks isCancelled
     * between tracks, so a cancel stops it at the next item.
     */
    private PlaylistLoadTask loadTask;
    /**
     * View inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents. showTrackInfo fills them, onSaveInstanceState and onCreate carry
     * them across recreation, and onPrepareDialog shows each non-empty one with its heading.
     * trackInfoScrollY is the dialog's scroll offset, reapplied after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. It is saved as GettingTrackInfo, and
     * finding it again in onCreate forces the playlist file to be reloaded with a maximum age of
     * 0.
     */
    AudioItem pendingItem;
    /**
     * Background fetch started by onPrepareDialog for dialog 3. Cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last stream page that gave no details. isNewBadHtml compares against it so that
     * page is not requested again. Only one uri is remembered, and volatile makes a write from any
     * thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * whether the list is loaded in the background, saved in onStop and refreshed in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once the playlist and the service are both available.
     * onServiceConnected or refreshPlaylistView clears it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainedConfig;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item found in onCreateOptionsMenu. Expanding its action view marks a refresh in
     * progress.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh request made before the menu exists, so onCreateOptionsMenu can start the
     * refresh display later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it. When it is
     * restored as true, onCreate reloads the playlist file with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheTask infoTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Holds -1 until onCreate looks up the app name resource. The share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int appNameResId = -1;
    /**
     * Sound type (a REQUEST_WRITE_ value) and playlist row, carried across the write-settings
     * screen and the permission prompt. -1 in both means nothing is pending; each dialog or result
     * that ends the request sets both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the controls and title. applyThemeColors replaces the default with a color from the
     * toolbar theme or swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int accentColorDark = 0xDFFFFFFF;
    /**
     * serviceBound is true only while playerConnection is connected. serviceBindRequested stops
     * onStart from binding again while a bind started there or in playTrack is still pending.
     * onStop resets both after unbinding a live connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context menu entries. With the defaults shown, only the Track Info and
     * Share rows are added, and the matching branches in onContextItemSelected check the same
     * flags.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the blinking time display, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the thread that created the activity.
     * showTrackInfo and the task callbacks use it to reach the UI from whatever thread calls them.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once the
     * service and the playlist are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to AudioService. On connection it takes the service instance, brings the controls in
     * line, then reconciles this activity's playlist with the one the service holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service object itself; later steps still check
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and buttons before the playlist checks, using whatever
            // playlist the service already holds.
            updatePlaybackUi();

            // A paused service that holds this playlist makes the time display blink, as the
            // Paused broadcast does.
            if ((audioService != null) && isPlaylistPlaying() &&
                (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                    blinker.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();

                // The service has nothing loaded, so it takes this activity's playlist without
                // starting playback.
                if ((serviceList == null) || (serviceList.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList))
                {
                    //--- Update the service's playlist to include any changes.

                    playlist = serviceList;

                    // From here the activity and the service share one Playlist object, so index
                    // and mode changes made by either are seen by both. The adapter is switched to
                    // the same object.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // A requested track starts only if the service is stopped, or paused on a
                // different playlist. For example, with AutoPlayTrack 2 and the service paused on
                // this same playlist, nothing starts. The request is dropped either way, so a
                // later reconnect does not replay it.
                if (autoPlayTrack >= 0)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // With no explicit track, a pending auto-play starts from the first row,
                    // without the stopped-or-paused check used above.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService still points at the old instance.
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. Once connected, the service is pointed at the shared cache
     * file name, then given this activity's own cache file name to merge and delete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio71075_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // A disconnect also forgets infoTask.
            infoTask = null;
        }
    };

    /**
     * Blinks the elapsed-time view while paused. Each tick applies blinkVisible and then flips it,
     * so starting from false the first tick hides the view and the next one shows it. stopBlinking
     * stops the blinker and forces the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                //--- Blink the current time.

                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. It reposts itself only while
     * isPlaying is true, so it stops on its own at pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int newPosition = audioService.getPosition();

                    // Position -1 is treated as no position: the bar is still given -1, but the
                    // text reads 0:00.
                    if (newPosition != -1)
                    {
                        seekBar.setProgress(newPosition);
                        setTimeText(TimeFormatter.format(newPosition));
                    }
                    else
                    {
                        seekBar.setProgress(newPosition);
                        setTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing)
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    // Without a seek bar, only the time text is updated, and the repost goes
                    // through the time view instead.
                    int newPosition = audioService.getPosition();

                    if (newPosition != -1)
                        setTimeText(TimeFormatter.format(newPosition));
                    else
                        setTimeText("0:00");

                    boolean playing = audioService.isPlaying();
                    if (playing)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a row. A title gets whichever of album, artist and year are
     * present, comma separated in brackets, plus the uri for remote items. For example, title
     * Song, no album, artist Band and year 1999 give Song (Band, 1999). Without a title the uri
     * alone is used; with neither, listening_to is formatted with an empty string.
     */
    private String buildListeningText(AudioItem item)
    {
        String titleText = "";

        if (item != null)
        {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";
                    if (hasAlbum)
                    {
                        trackTitle += trackAlbum;
                        if (hasArtist)
                            trackTitle += (", " + trackArtist);
                        if (hasYear)
                            trackTitle += (", " + trackYear);
                    }
                    else if (hasArtist)
                    {
                        trackTitle += trackArtist;
                        if (hasYear)
                            trackTitle += (", " + trackYear);
                    }
                    else if (hasYear)
                        trackTitle += trackYear;
                    trackTitle += ")";
                }

                if (item.isRemote())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }

                titleText = trackTitle;
            }
            else
            {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    titleText = item.uri;
            }
        }
        return getString(R.string.listening_to, titleText);
    }

    /**
     * Runs the storage permission step for setting a sound. The type and row are stored first
     * because the answer comes back later in onRequestPermissionsResult, which reads them. If the
     * permission is already held, the sound is set at once and the pending values are cleared.
     */
    private void requestPermissionFor(int requestType, int position)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = position;

        if (ContextCompat.
            checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, a confirm dialog explains first,
            // and only its OK button requests the permission. Cancel, any other button, or
            // cancelling the dialog drops the pending request.
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                                                         Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored pendingRequestType as the request code, so the
                                // result lands in the matching case of onRequestPermissionsResult.
                                ActivityCompat.
                                        requestPermissions(Radio71075.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                //--- No explanation needed, we can request the permission.

                ActivityCompat.
                        requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else    //--- Permission has already been granted
        {
            // Permission already held: requestType picks the sound type. An unknown value sets
            // nothing but still clears the pending fields.
            switch (requestType)
            {
                case REQUEST_WRITE_RINGTONE:
                    setRingtoneFromTrack(position, STORAGE_TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_NOTIFICATION:
                    setRingtoneFromTrack(position, STORAGE_TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_ALARM:
                    setRingtoneFromTrack(position, STORAGE_TYPE_ALARM);
                    break;

                default:
                    break;
            }

            //--- Clear pending values.

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. A file older than
     * maxAgeMillis is treated as stale; onCreate passes 0 to force a fresh result and one day
     * otherwise.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio71075.PlaylistManager.action.LOAD", null,
                                   this, Radio71075_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio71075_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, which is registered only between onStart and onStop.
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields and shows the dialog. It may be called from a task callback, so
     * the work is posted to handler. It first clears the task and pending item, so
     * onSaveInstanceState no longer saves a fetch in progress, then closes progress dialog 3.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        currentTask = null;
        pendingItem = null;

        //--- Switch to UI thread to update UI.

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    StringBuilder shoutcastBuilder = new StringBuilder();
                    String lineSep = System.getProperty("line.separator");
                    // TrackInfo.empty() is compared by reference, so only that marker object or
                    // null counts as having no stream details; in that case only the item title is
                    // used.
                    if ((info != null) && (info != TrackInfo.empty()))
                    {
                        trackInfoTitle = item.title;
                        // A song title reported by the stream goes under the item title, separated
                        // by a blank line.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle += (lineSep + lineSep + info.getSongTitle());

                        // A status other than 0 reads as online. The lines after it give listener
                        // counts, peak, maximum and bitrate, one per line.
                        shoutcastBuilder.append((info.status != 0) ?
                                                    getString(R.string.metadata_status_online) :
                                                    getString(R.string.metadata_status_offline));
                        shoutcastBuilder.append(lineSep);
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
                                                          info.currentListeners, info.uniqueListeners));
                        shoutcastBuilder.append(lineSep);
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcastBuilder.append(lineSep);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcastBuilder.append(lineSep);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastBuilder.toString();
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for any info shown through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog starts at the top; only a restored state carries another
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Managed dialog 2: onCreateDialog builds it once, and onPrepareDialog fills
                    // it from the fields set above on every show.
                    showDialog(2);

                    final String eventAction = (isNewBadHtml(item.uri)) ?
                            "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", eventAction);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, which may be the
     * same object. The mode name is stored under PLAYLIST_MODE, which getPlaylistMode reads back
     * first, and commit writes it synchronously. A null or empty message suppresses the toast, as
     * the menu options use.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.shuffleMode = mode;

        //--- Save the current shuffle mode to the preference file immediately.

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Works like setPlaylistMode for the repeat mode, except that the service is changed through
     * setRepeatMode and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        //--- Save the current repeat mode to the preference file immediately.

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    //--- Show a simple confirm dialog box.

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by its which argument.
        // Cancelling the dialog goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when the service is playing and holds this activity's
     * playlist; otherwise play is shown. Buttons missing from the layout are skipped.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaylistPlaying = (playing && isPlaylistPlaying());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaylistPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaylistPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when the cache service is not connected or the name is null or empty.
     * Otherwise it asks the cache service for the file's path and checks the file system.
     */
    private boolean cacheFileExists(String filename)
    {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0) &&
               new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Returns true for any non-null uri other than the single remembered bad page. For example,
     * with lastBadHtml set to uri A, A gives false and B gives true. A null source gives false.
     */
    private boolean isNewBadHtml(String source)
    {
        //--- Check if this is a page we have not already found to be bad.

        return ((source != null) && (!source.equals(lastBadHtml)));
    }

    /**
     * Shows a confirm dialog and, on OK, opens the system screen that lets this package modify
     * system settings. The pending values stay set so onActivityResult can continue with the
     * storage permission when the screen returns; Cancel or cancelling the dialog clears them.
     */
    private void requestWriteSettingsFor(int requestType, int position)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default:
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    //--- Bring a newly loaded playlist in line with the playlist held by the service.

    private void updateFromServicePlaylist(Playlist newList)
    {
        // Nothing happens without a service or a new list. When the service holds no list, the new
        // one is simply handed over.
        if ((audioService != null) && (newList != null))
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // Playlist.prepare() runs before the comparison; its effect is not visible from
                // this class.
                Playlist.prepare();
                // Runs only when the service's list is not equal to the activity's playlist field,
                // which callers have already set to newList. If the service holds a different
                // playlist, the method returns without handing the new list to the service.
                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.isSamePlaylist(newList))
                        return;

                    int currentTrack = serviceList.getCurrentIndex();

                    // The service list's own index is trusted only if it points at the item the
                    // service is actually playing. Otherwise the playing item is looked up in
                    // newList, first as an equal item and then by uri. For example, if the service
                    // plays the uri of row 5 of newList while its list says row 3, row 5 becomes
                    // current.
                    if ((currentTrack == -1) ||
                        (!AudioItem.areSame(serviceList.getItem(currentTrack),
                                                 audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrack = newList.indexOf(currentItem);
                            if (currentTrack == -1)
                                currentTrack = newList.indexOfUri(currentItem.uri);
                        }
                        else
                            currentTrack = -1;
                    }

                    // An index of -1, or one out of range, leaves newList's current index
                    // unchanged.
                    if (newList.isValidIndex(currentTrack))
                        newList.setCurrentIndex(currentTrack);
                }
                // The playback state is copied whenever the service had a list, even when the
                // lists were already equal.
                newList.playbackState = audioService.getState();
            }
            // Reached with or without a service list; only the different-playlist case above
            // returns early.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast instance is created lazily and reused, with its text replaced on each call. Null
     * or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the tint for the controls. -1 means take the text color of the toolbar theme; if that
     * theme is missing, accentColor keeps its previous value. accentColorDark starts as
     * accentColor and is replaced by the theme's accent when the theme exists. The play, pause and
     * stop buttons and the title and time views are then tinted.
     */
    private void applyThemeColors(int contentColor)
    {
        if (contentColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                contentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeId));
                accentColor = contentColor;
            }
        }
        else
            accentColor = contentColor;
        accentColorDark = accentColor;

        int barThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (barThemeId != 0)
            accentColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, barThemeId), accentColor);

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(accentColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(accentColor);
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid row, a non-live item,
     * and, for the ringtone type only, a phone. Each failure shows a long toast and stops.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back through broadcasts to SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(final int position, int storageType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(storageType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index gives null and ends in the could-not-get-item toast.
        AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
        if (item != null)
        {
            //--- A live stream cannot be used as a ringtone.

            if (item.type.isLiveStream())
            {
                Toast.makeText(this,
                               getString(R.string.unable_to_set_live_stream,
                                         getRingtoneTypeName(storageType)),
                               Toast.LENGTH_LONG).show();
                return;
            }

            //--- Ringtones can only be set on devices with a phone.

            if ((!hasCellularPhone()) && (storageType == STORAGE_TYPE_RINGTONE))
            {
                Toast.makeText(this,
                               R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();
                return;
            }

            Intent setIntent = new Intent(this, SetRingtoneService.class);
            setIntent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", item);
            setIntent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setIntent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", storageType);
            startService(setIntent);
        }
        else
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and then cached; onStop does not clear this one.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Plays a row through the service. The activity list's index moves even when nothing is
     * played. Playback needs an adapter row at the position and a service; the service gets this
     * playlist, then a play intent carrying the index.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        if ((((adapter != null) ? adapter.getItem(position) : null) != null) &&
            (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi write the now-playing text
            // again, since it sets the title only while titleView is null.
            titleView = null;

            // Without a live binding, the play intent is also used to bind; the UI update then
            // happens in onServiceConnected.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText keeps the last text, both for state saving and for the no_track comparisons in
     * AudioServiceReceiver.
     */
    private void setTitleText(String text)
    {
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Used only for toast messages. Any value outside the three STORAGE_TYPE constants throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int storageType)
    {
        int typeString;

        switch (storageType)
        {
            case STORAGE_TYPE_RINGTONE:
                typeString = R.string.ringtone;
                break;
            case STORAGE_TYPE_NOTIFICATION:
                typeString = R.string.notification_sound;
                break;
            case STORAGE_TYPE_ALARM:
                typeString = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + storageType);
        }
        return getString(typeString);
    }

    /**
     * Lowercases the fixed type name, giving radio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The expander is
     * built here without tracks, carrying the path, owner class and modes, and is placed as the
     * manager's current playlist before the EXPAND request starts. SAVE_AFTER_EXPANDING asks the
     * manager to write the file as well. A PLAYLIST_EXPANDED broadcast, or an ERROR with
     * ERROR_EXPANDING, hides the refresh display again.
     */
    private void expandPlaylist()
    {
        Intent intent =
                new Intent("com.mivorio.dev130378.app175220.Radio71075.PlaylistManager.action.EXPAND",
                           null,
                           getApplicationContext(),
                           Radio71075_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio71075/radio_playlist_175220_130378_71075";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the saved preference; repeat always starts OFF.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio71075_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio71075_track_files);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio71075_track_titles);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio71075_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio71075_track_types);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio71075_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh display now, or later once the options menu exists.
        updateRefreshItem();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, and scrolls to the row
     * saved by savePlaybackState. It then handles pending auto-play with the same
     * stopped-or-paused-elsewhere rule as onServiceConnected. When the service is not yet
     * connected, the requests are left for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null)
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist,
                                                     R.layout.audio_list_row_radio71075));
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        //--- Restore the list position.

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // listIndex lives in the activity's own preferences (getPreferences), not in the
            // shared file from getPrefs. It reads 0 when never saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // No explicit track and no pending request means there is nothing to play; the
                // early return skips clearing the flag.
                if (!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preference file that holds the shuffle and repeat modes. It is separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins. Without one, the activity list's mode is used, then the
     * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name
     * matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);

        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row to the activity's own preferences, using 0 when none is
     * fully visible because the call then returns -1. It also saves the playlist's playback state
     * name and current index. Nothing is saved without a layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this activity's playlist, whether or not it is playing. Most
     * playback UI updates and all audio broadcasts are gated on it.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing before the time view has been found.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before VERSION_CODES.M, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE rules one out.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tMgr == null) || (tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Also drops any deferred request, so a later menu creation does not start the display.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is written only while
     * titleView is null, the time comes from the current position, and the once-a-second updater
     * is started while playing.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && (isPlaylistPlaying()))
        {
            //--- Update the currently playing track information.

            if (audioService.hasTrack())
            {
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText((position != -1) ?
                                TimeFormatter.format(position) :
                                "0:00");

                if (audioService.isPlaying() && (currentTimeView != null))
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else
                setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager through its static setter before starting the SAVE request
     * for Radio71075_playlist.json. The PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio71075.PlaylistManager.action.SAVE", null,
                                   this, Radio71075_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio71075_playlist.json");
        Radio71075_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored. Others go to playTrack, followed by a Play analytics event.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71075");
    }

    /**
     * Builds a row's context menu. Every entry uses the row position as its item id, so
     * onContextItemSelected knows the row. An invalid position adds nothing, and an empty row gets
     * a generic header and no Track Info entry.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_TRACK_INFO, position, 0,
                                R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            //--- Only devices with a phone get the "Set Ringtone" option.

            if (ringtoneEnabled && hasCellularPhone())
                contextMenu.add(MENU_RINGTONE, position, 0,
                                R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                contextMenu.add(MENU_NOTIFICATION, position, 0,
                                R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                contextMenu.add(MENU_ALARM, position, 0,
                                R.string.audio_context_menu_alarm_sound);

            //--- Add option to share this song.

            if (shareEnabled)
                contextMenu.add(MENU_SHARE, position, 0,
                                R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio71075_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sConfig.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Return from the write-settings screen. It checks canWriteSettings rather than resultCode.
     * When the right is granted and both pending values are set, the storage permission step
     * follows; when it is not granted, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                    requestPermissionFor(pendingRequestType, pendingTrackIndex);
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop only send actions. Previous and next go to
     * the service when it holds this playlist; otherwise only the local current row moves and the
     * list is redrawn.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int controlId = view.getId();

            if (controlId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent svc = new Intent(audioService.getPlayAction(), null, this,
                                            audioService.getClass());
                    svc.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX",
                                 (playlist != null) ? playlist.getCurrentIndex() : 0);
                    svc.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                    startService(svc);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71075");
                }
            }
            else if (controlId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent svc = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                    startService(svc);
                }
            }
            else if (controlId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent svc = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                    startService(svc);
                }
            }
            else if (controlId == R.id.prev)
            {
                if (isPlaylistPlaying())
                {
                    Intent svc = new Intent(audioService.getPreviousAction(), null, this,
                                            audioService.getClass());
                    startService(svc);
                }
                else if (playlist != null)
                {
                    //--- Only move the playlist's current item.

                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (controlId == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent svc = new Intent(audioService.getNextAction(), null, this,
                                            audioService.getClass());
                    startService(svc);
                }
                else if (playlist != null)
                {
                    //--- Only move the playlist's current item.

                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (controlId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved or current
                // mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
            }
            else if (controlId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
                // Without a playlist it starts from OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context menu actions: the group id picks the action and the item id is the playlist row.
     * Each case that breaks, even without acting, falls through to the final return true. Only an
     * item id of -1 or an unknown group reaches the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int optionId = item.getItemId();
        if (optionId == -1)
            return super.onContextItemSelected(item);

        int category = item.getGroupId();

        switch (category)
        {
            // Track info is fetched while dialog 3 is prepared, so only the item is stored here.
            case MENU_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(optionId);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Setting a sound needs the write-settings right first, then the storage permission.
            // requestWriteSettingsFor leads back to requestPermissionFor through onActivityResult.
            case MENU_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestPermissionFor(REQUEST_WRITE_RINGTONE, optionId);
                    else
                        requestWriteSettingsFor(REQUEST_WRITE_RINGTONE, optionId);
                    return true;
                }
                break;
            }

            case MENU_NOTIFICATION:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestPermissionFor(REQUEST_WRITE_NOTIFICATION, optionId);
                    else
                        requestWriteSettingsFor(REQUEST_WRITE_NOTIFICATION, optionId);
                    return true;
                }
                break;
            }

            case MENU_ALARM:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestPermissionFor(REQUEST_WRITE_ALARM, optionId);
                    else
                        requestWriteSettingsFor(REQUEST_WRITE_ALARM, optionId);
                    return true;
                }
                break;
            }

            // Shares the row's text from buildListeningText; an empty result falls back to the app
            // name.
            case MENU_SHARE:
            {
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(optionId);
                        if (audioItem != null)
                        {
                            String listeningText = buildListeningText(audioItem);
                            String shareText = (listeningText.length() == 0) ?
                                    getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) :
                                    listeningText;

                            //--- Share the track with a friend.

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }

            // Only downloadable, non-live rows qualify. The play intent carries the row, player
            // type, playlist id, manager prefix, title and a pending load intent for the playlist
            // file. It is wrapped in a PendingIntent and handed to the cache service as the
            // autoplay intent, either directly or inside a DOWNLOAD intent.
            case MENU_PLAY_FILE:
            {
                //--- Download the file and then start playing it once
                //--- the download has completed.

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(optionId);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(). With
                        // flags 0, an existing PendingIntent with the same code and an equal
                        // intent would be reused.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", optionId);
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                        if (currentList != null)
                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", currentList.id);
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio71075_PlaylistManager.actionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);

                        Intent loadIntent = Radio71075_PlaylistManager.createLoadIntent(this, "Radio71075_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends with a could-not-start toast, and the item is
                        // still reported as handled.
                        if (autoplayIntent != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71075");
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }

            // Queues a download without playback, either directly on the connected cache service
            // or by intent with AUTOPLAY false. Live streams and non-downloadable items are
            // skipped.
            case MENU_ENQUEUE_FILE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(optionId);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                    {
                        if (audioCacheService != null)
                            audioCacheService.enqueueDownload(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            // Cancelling needs the connected cache service; there is no intent fallback.
            case MENU_CANCEL_FILE:
            {
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(optionId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            // Both switch and play simply play the row.
            case MENU_SWITCH_FILE:
            case MENU_PLAY_ITEM:
            {
                playTrack(optionId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71075");
                return true;
            }

            // Pause and stop act only when the row is the current index of the playlist the
            // service holds. Otherwise they break, and the item still counts as handled.
            case MENU_PAUSE_FILE:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean current =
                        ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                         (playlist.isCurrentIndex(optionId)));
                    if (current)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent svc = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                        startService(svc);

                        return true;
                    }
                }
                break;
            }

            case MENU_STOP_FILE:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean current =
                            ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                             (playlist.isCurrentIndex(optionId)));
                    if (current)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent svc = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                        startService(svc);
                        return true;
                    }
                }
                break;
            }

            // Restart seeks the service to 0 when the row is current. In either case, it resets
            // the cache service's saved progress for the row's uri when that service is connected.
            // The list redraw is skipped without an adapter.
            case MENU_RESTART_FILE:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean current = ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                       (playlist.isCurrentIndex(optionId)));
                    boolean handled = false;
                    if (current)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        //--- Restart the current track.

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(optionId), 0);
                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(optionId), 0);
                        handled = true;
                    }
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            //--- Deleting only removes the file from the device.

            case MENU_DELETE_FILE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(optionId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state, reads the auto-play
     * request and obtains the playlist. Binding and receivers come later, in onStart, so results
     * of a background load are received only after that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //--- Connect to local broadcasts.

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71075_activity_title);

        //--- Inflate the radio controls.

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null)
        {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated layout keeps its own root id instead of taking the stub's.
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null)
                musicStub.setVisibility(View.GONE);
        }

        //--- Get buttons and view controls in the Control View.

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // recycler is used without null checks here and in many handlers, so the layout must
        // contain it.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean forceReload = false;

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // Restores the track info dialog fields and the refresh flags saved by
        // onSaveInstanceState. A restored pendingItem means a fetch was in progress, which forces
        // a fresh playlist load below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                forceReload = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //--- See if there's a request to auto start a track.

        Intent intent = getIntent();
        // AutoPlayTrack defaults to -1 when absent. The request is acted on in onServiceConnected
        // or refreshPlaylistView.
        if (intent != null)
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        autoPlayPending = false;

        // While the manager is not loading or expanding one, an expandable playlist loads from
        // file in the background, and a fixed one is built at once from the resource arrays.
        if (!Radio71075_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Radio71075_track_types,
                                                       R.array.Radio71075_track_files);

            //--- An expandable playlist is loaded in the background.

            if (playlistExpandable)
            {
                needRefreshAction = true;

                long maxAgeMillis;
                // Cached data younger than 24 hours is reused unless track info is
                // shown or pending. In those cases any age is rejected so the file is reloaded.
                if ((!showingTrackInfo) && (!forceReload))
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                else
                    maxAgeMillis = 0;

                loadPlaylistFile(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio71075/radio_playlist_175220_130378_71075";
                Playlist.PlaylistExpander tracks =
                        expander.addTracks(this,
                                           R.array.Radio71075_track_files,
                                           R.array.Radio71075_track_titles,
                                           R.array.Radio71075_track_descriptions,
                                           R.array.Radio71075_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, the flags come from the resource arrays;
            // after recreation they keep their restored values. The playlist itself arrives later
            // by broadcast.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Radio71075_track_types,
                                                           R.array.Radio71075_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the refresh display.
            if (Radio71075_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        //--- Ensure the volume keys control the audio stream.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 derives the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog, and 3 is the progress dialog shown
     * while details are fetched. The framework keeps each until removeDialog, and onPrepareDialog
     * runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: //--- Create the Track Info dialog

                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3: //--- Create the progress dialog
            {
                ProgressDialog trackProgress = new ProgressDialog(this);
                trackProgress.setMessage(getString(R.string.getting_track_info));
                trackProgress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, but
                // only while a task exists. Removing it makes the next showDialog(3) build a new
                // one.
                trackProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return trackProgress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the toolbar menu. The refresh item stays only when needRefreshAction is set, and a
     * refresh requested before the menu existed starts now. The superclass overload also receives
     * the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                updateRefreshItem();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch and drops the service reference; the binding itself is released
     * in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Toolbar menu actions. Refresh saves the list position first, so the redraw after expansion
     * can restore it. The repeat options need a playlist. The shuffle options change the mode but
     * report false, so the item also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This option shows the no-current-track toast and does nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71075");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            }

            // Share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, plus the uri for a remote item. Next comes the activity's current row,
            // then the app name.
            case R.id.share:
            {
                String listeningText = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        (!trackTitle.equals(getString(R.string.no_track))))
                        listeningText = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote()))
                    {
                        if (listeningText.length() > 0)
                            listeningText += " ";
                        listeningText += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0)
                {
                    listeningText =
                            getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                //--- Share the track with a friend.

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent svc = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                    startService(svc);
                }
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Saves the list position and playback state on each pause. retainedConfig is reset here and
     * set in onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainedConfig = false;
    }

    /**
     * Fills dialogs before they show. For dialog 2, each section (artist, album, year, stream
     * details, description) is shown with its heading and divider only when its text is non-empty,
     * and an empty title shows track_has_no_title. For dialog 3, it starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: //--- Prepare the Track Info dialog
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String title;
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            title = trackInfoTitle;
                        else
                            title = getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            //--- Restore the scroll position.

                            final ScrollView scroll =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // Posted so the saved offset is applied after the dialog's views
                                // are laid out.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: //--- Prepare the Track progress dialog
                // Files use an asset or remote task. Live streams use the stream info task, unless
                // their uri is the remembered bad page, in which case the dialog shows at once
                // with no stream details. A null pendingItem just removes the progress dialog.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        //--- Get the track information of a file in a separate thread.

                        pendingItem = item;
                        // Null or the empty marker means the file's details could not be read, so
                        // the progress dialog is replaced by an error dialog. Anything else goes
                        // to showTrackInfo.
                        TrackInfoTask.Callback listener =
                                new TrackInfoTask.Callback()
                                {
                                    @Override
                                    public void onTrackInfo(TrackInfo trackInfo)
                                    {
                                        // A file whose info could not be read gets the error dialog.
                                        if ((trackInfo == null) || (trackInfo == TrackInfo.empty()))
                                            trackInfoIncomplete();
                                        else
                                            showTrackInfo(item, trackInfo);
                                    }

                                    // Clears the task and the item first, so a state save does not
                                    // restart the fetch, then posts the UI work to handler.
                                    private void trackInfoIncomplete()
                                    {
                                        currentTask = null;
                                        pendingItem = null;

                                        //--- Switch to UI thread to update UI.

                                        if (handler != null)
                                        {
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(3);
                                                    new AlertDialog.Builder(Radio71075.this)
                                                            .setTitle(getString(R.string.error_track_info_title))
                                                            .setMessage(getString(R.string.error_track_info_missing, item.title))
                                                            .setPositiveButton(android.R.string.ok, null)
                                                            .create()
                                                            .show();
                                                }
                                            });
                                        }

                                        Analytics.trackEvent("Radio", "Show Track Info", "invalid " + item.title);
                                    }
                                };
                        // Assets are opened by path under the playlist folder when one is set. For
                        // example, folder radio and uri a.mp3 give radio/a.mp3.
                        if (item.isAsset())
                        {
                            AssetTrackInfoTask assetInfoTask =
                                    new AssetTrackInfoTask(listener);
                            currentTask = assetInfoTask;

                            try
                            {
                                String path = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder)))
                                    path = folder + "/" + path;

                                // openFd throws IOException when the path cannot be opened, which
                                // leads to the error dialog below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                //--- Switch to UI thread to update UI.

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            new AlertDialog.Builder(Radio71075.this)
                                                    .setTitle(getString(R.string.error_track_info_title))
                                                    .setMessage(getString(R.string.error_track_info_missing, item.title))
                                                    .setPositiveButton(android.R.string.ok, null)
                                                    .create()
                                                    .show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Items that are not assets are read by uri in RemoteTrackInfoTask.
                            RemoteTrackInfoTask remoteInfoTask =
                                    new RemoteTrackInfoTask(listener);
                            currentTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                    else if (isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        TrackInfoTask.Callback listener =
                                new TrackInfoTask.Callback()
                                {
                                    @Override
                                    public void onTrackInfo(TrackInfo trackInfo)
                                    {
                                        // A status page that gave no info is a bad page.
                                        if ((trackInfo == null) || (trackInfo == TrackInfo.empty()))
                                            streamStartComplete();
                                        else
                                            showTrackInfo(item, trackInfo);
                                    }

                                    // Remembers the page as bad, so isNewBadHtml blocks a second
                                    // request for it, then shows the stream error dialog.
                                    private void streamStartComplete()
                                    {
                                        //--- Remember the bad page so it is not requested again.

                                        lastBadHtml = item.uri;

                                        currentTask = null;
                                        pendingItem = null;

                                        //--- Switch to UI thread to update UI.

                                        if (handler != null)
                                        {
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(3);
                                                    new AlertDialog.Builder(Radio71075.this)
                                                            .setTitle(getString(R.string.error_shoutcast_title))
                                                            .setMessage(getString(R.string.error_shoutcast_message, item.title))
                                                            .setPositiveButton(android.R.string.ok, null)
                                                            .create()
                                                            .show();
                                                }
                                            });
                                        }

                                        Analytics.trackEvent("Radio", "Show Track Info", "Error (invalid HTML response)");
                                    }
                                };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else
                        //--- The page is already known to be invalid, so show the
                        //--- information without requesting it again.

                        showTrackInfo(item, TrackInfo.empty());
                }
                else
                {
                    //--- Switch to UI thread to update UI.

                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission step. On grant, it sets the sound for the stored row. An
     * empty grantResults array, which a cancelled prompt can give, counts as denial. The pending
     * fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_RINGTONE:
            {
                //--- Check if the request was granted.

                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromTrack(pendingTrackIndex, STORAGE_TYPE_RINGTONE);

                break;
            }

            case REQUEST_WRITE_NOTIFICATION:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromTrack(pendingTrackIndex, STORAGE_TYPE_NOTIFICATION);

                break;
            }

            case REQUEST_WRITE_ALARM:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromTrack(pendingTrackIndex, STORAGE_TYPE_ALARM);

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies only to expandable playlists. If the manager reports EXPANDED, the playlist is
     * expanded again; if SAVED, the file is reloaded with a one-day maximum age. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio71075_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state. The scroll offset is read from the live dialog only while
     * it is shown; otherwise the key is omitted and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless it is already bound or binding, and registers the three local
     * receivers. Each receiver field is nulled in onStop, so a later start registers fresh ones.
     * The player type is read from preferences on every start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        //--- Bind to the AudioService.

        if ((!serviceBound) && (!serviceBindRequested))
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        //--- Connect to Audio Service broadcasts.

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                                                       intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                                                       intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev130378.app175220.Radio71075.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app175220.Radio71075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app175220.Radio71075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app175220.Radio71075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app175220.Radio71075.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                                                       intentFilter);
        }

        // Refreshes the controls right away in case the service is already connected; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache scan, unbinds from the service and unregisters the receivers. The cached
     * title and seek bar views are forgotten so the next start looks them up again, and the
     * refresh display is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        //--- Save the playlist.

        if ((playlistExpandable) &&
            (!Radio71075_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylistFile();
        }

        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        //--- Disconnect from broadcast receivers.

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * A contentTheme of -1 leaves the controls' background alone. barColor always goes to
     * applyThemeColors, where -1 also means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int contentTheme, int barColor)
    {
        if (contentTheme != -1)
        {
            toolbarColor = contentTheme;

            //--- Set the background color of the controls.

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(barColor);
    }

    /**
     * Empty override: nothing happens when the user leaves.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the layout used by the base activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service results. Both the success and the error action are ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                //--- Nothing further to do.
            }
            else if ("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals(action))
            {
                //--- Nothing further to do.
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the activity's playlist
     * with repeat OFF and the saved shuffle mode, is reconciled with the service, and is shown.
     * PLAYLIST_NOT_LOADED triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app175220.Radio71075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service list
                // with the previous playlist. A service with no list also counts.
                boolean playlistPlaying =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedList = Radio71075_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Adopts the service's current row and playback state when the service plays
                    // the same playlist.
                    updateFromServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is written back to the file right away.
                    savePlaylistFile();
                    if (playlistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if ((audioService != null) && isPlaylistPlaying() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app175220.Radio71075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                //--- We must create the playlist.

                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app175220.Radio71075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistPlaying =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Unlike the loaded case, no save follows here, because expandPlaylist already
                // asked the manager to save after expanding.
                Playlist expandedList = Radio71075_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null)
                {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateFromServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (playlistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh display ends whether or not a list came back.
                hideRefreshItem();
            }
            else if ("com.mivorio.dev130378.app175220.Radio71075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                //--- Nothing to do once the playlist has been saved.
            }
            else if ("com.mivorio.dev130378.app175220.Radio71075.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING needs
                // action, which is hiding the refresh display. valueOf throws
                // IllegalArgumentException for an unknown name.
                String status = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Follows the audio service's broadcasts, but ignores all of them while the service holds some
     * other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");

                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the now-playing text and the pause button, stops the
                    // blinking and resets the time to 0:00.
                    case Preparing: //-- Buffering or preparing the track
                    {
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    // Stopped resets the position, shows play, and blanks the title unless it
                    // already shows no_track. The seek bar is looked up here if it is not yet
                    // cached.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTitleText("");
                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows play and starts the blinking time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws all rows.
                RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action))
            {
                // SEEK_POSITION defaults to 0 when it is missing.
                if (seekBar != null)
                {
                    int newPosition = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                }
                else
                {
                    int newPosition = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                //--- Get the new text string.

                String text = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped is blanked, unless the title shows no_track. For example, when
                // stopped with the title Song X, a new text clears the title.
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track))))
                {
                    text = "";
                }
                setTitleText(text);
            }
            else if ("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action))
            {
                //--- Nothing to do when the track changes.
            }
            else if ("com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title line in place of the track text.
                String message = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                if (message != null)
                    setTitleText(message);
            }
        }
    }

    //--- Brings the cache states of the playlist's items up to date.

    final class PlaylistLoadTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the scan reads.
         */
        Radio71075 activity;

        /**
         * Reconciles each playlist item's cache entry with storage and the player, and returns
         * whether anything changed. The loop checks isCancelled between items. Without a playlist
         * or a cache service it returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            Playlist currentList = activity.playlist;

            if ((currentList != null) && (activity.audioCacheService != null))
            {
                boolean storageAvailable = NetworkState.isStorageReadable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean itemsAreCurrent =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // and the current-item step below is skipped because itemsAreCurrent is false.
                    AudioItem currentItem =
                            (itemsAreCurrent) ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int currentTrack = 0; (currentTrack < playlistSize) && (!isCancelled()); currentTrack++)
                    {
                        AudioItem item = activity.playlist.getItem(currentTrack);
                        if (item != null)
                        {
                            String cacheKey = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(cacheKey))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                                if (cacheItem.downloaded)
                                {
                                    // A downloaded entry whose storage is unreadable, or whose
                                    // file is gone, is marked not downloaded.
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // State DOWNLOADED without the flag: the flag is set when the
                                    // file exists; otherwise the state falls back to NONE.
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(cacheKey, true);
                                    else
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // QUEUED downloads are enqueued again when downloading is allowed.
                                // PLAYING or STREAMING on any item that is not the service's
                                // current one becomes STOPPED.
                                CacheItem.CacheState realtimeState = cacheItem.state;
                                if (downloadAllowed && (realtimeState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                }
                                else if (((realtimeState == CacheItem.CacheState.PLAYING) ||
                                          (realtimeState == CacheItem.CacheState.STREAMING)) &&
                                         ((!itemsAreCurrent) || (!isCurrentItem)))
                                {
                                    activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            //--- Check if this is the current item.

                            if ((itemsAreCurrent) && (isCurrentItem))
                            {
                                // The current item's state mirrors the player: STREAMING or
                                // PLAYING while playing, PAUSED when paused. When it is neither,
                                // the entry is left as it is and this step marks no change.
                                CacheItem.CacheState playerState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        playerState = CacheItem.CacheState.STREAMING;
                                    else
                                        playerState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    playerState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(cacheKey, playerState);
                                changed = true;
                            }
                        }
                    }
                }
                else //--- audioService is null
                {
                    // Without a player, only the download flags are reconciled, with the same
                    // rules as above.
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int currentTrack = 0; (currentTrack < playlistSize) && (!isCancelled()); currentTrack++)
                    {
                        AudioItem item = activity.playlist.getItem(currentTrack);
                        if (item != null)
                        {
                            String cacheKey = item.uri;

                            if (activity.audioCacheService.hasItem(cacheKey))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setDownloaded(cacheKey, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(cacheKey, true);
                                    else
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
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
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the scan was not cancelled, something changed, and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed) && (activity.recycler != null))
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
