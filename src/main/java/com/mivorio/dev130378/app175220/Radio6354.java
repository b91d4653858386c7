/*
 * Runs a radio screen that shows a playlist in a RecyclerView and drives playback through a bound
 * AudioService, using action intents sent with startService. The playlist is either built in
 * onCreate from resource arrays or loaded and expanded by Radio6354_PlaylistManager. The manager
 * answers with local broadcasts, and PlaylistManagerReceiver then installs the list, syncs it with
 * the service and redraws. Track info follows one chain: a context menu item sets pendingItem, the
 * progress dialog's onPrepareDialog starts a fetch task, and showTrackInfo fills the trackInfo
 * fields and opens the info dialog. onStart binds the service and registers three receivers, and
 * onStop undoes both.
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
import android.support.v4.view.MenuItemCompat;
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
 * The list adapter calls back into onTrackClick and onCreateTrackMenu, and the play, pause, stop,
 * prev, next and indicator views call onClick, so all user input reaches the activity through
 * these three interfaces.
 */
public class Radio6354 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener
{
    //region Constants
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen opened in requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending ringtone request.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;
    /**
     * Stored in audioService.playerType and put in EXTRA_PLAYER_TYPE on every play and bind
     * intent, so the service knows the playlist came from this radio screen.
     */
    private static final int PLAYER_TYPE_RADIO = 3;
    /**
     * One day in milliseconds. It is the maximum age of the saved playlist.
     */
    private static final long ONE_DAY = DateUtils.DAY_IN_MILLIS;
    /**
     * Context menu item ids carry the track index, so an item id of -1 means no track and is
     * handed to the superclass unchanged.
     */
    private static final int CONTEXT_INVALID_TRACK = -1;

    /**
     * Sent to SetRingtoneService as RINGTONE_TYPE and mapped to a display name by
     * getAudioTypeName, which throws for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * These codes are both the requestCode passed to requestPermissions and the key that
     * onRequestPermissionsResult and setAudioAsWithStoragePermission map back to a ringtone type:
     * 1 to RINGTONE_TYPE_RINGTONE, 2 to NOTIFICATION, 3 to ALARM.
     */
    private static final int STORAGE_REQUEST_CODE_RINGTONE = 1;
    private static final int STORAGE_REQUEST_CODE_NOTIFICATION = 2;
    private static final int STORAGE_REQUEST_CODE_ALARM = 3;

    /**
     * The group id of a context menu item picks the action in onContextItemSelected, and the item
     * id carries the playlist index. onCreateTrackMenu adds items in the track info, ringtone,
     * notification, alarm and share groups.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_ITEM = 11;
    private static final int MENU_GROUP_DOWNLOAD_ITEM = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD_ITEM = 13;
    private static final int MENU_GROUP_START_PLAYING = 14;
    private static final int MENU_GROUP_START_ITEM = 15;
    private static final int MENU_GROUP_PAUSE_ITEM = 16;
    private static final int MENU_GROUP_STOP_ITEM = 17;
    private static final int MENU_GROUP_RESTART_ITEM = 18;
    private static final int MENU_GROUP_DELETE_ITEM = 19;

    /**
     * Keys under which onSaveInstanceState stores the track info dialog state, the pending fetch,
     * the refresh action flags and the status text; onCreate reads them back under the same keys.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    /**
     * Optional extras on the launching intent; onCreate reads EXTRA_AUTO_PLAY_TRACK into
     * autoPlayTrack, with -1 meaning none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Extras put on intents to AudioService: the index of the track to play and the player type.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev130378.app175220.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev130378.app175220.extra.PLAYER_TYPE";

    /**
     * Name of the file the playlist manager loads and saves, passed under EXTRA_FILENAME on load,
     * save and expand intents and on the pending load intent built for downloads.
     */
    private static final String PLAYLIST_FILENAME = "Radio6354_playlist.json";
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME";

    /**
     * Actions broadcast locally by the audio service; onStart registers AudioServiceReceiver for
     * all five of them.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app175220.broadcast.ERROR";

    /**
     * Actions SetRingtoneService broadcasts after setAudioAs starts it; SetRingtoneReceiver is
     * registered for both in onStart.
     */
    private static final String RINGTONE_SET = "com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.mivorio.dev130378.app175220.SetRingtoneService.ERROR";

    /**
     * Results broadcast by Radio6354_PlaylistManager for load, save and expand requests;
     * PlaylistManagerReceiver handles them while the activity is started.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app175220.Radio6354.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app175220.Radio6354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app175220.Radio6354.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app175220.Radio6354.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev130378.app175220.Radio6354.PlaylistManager.broadcast.ERROR";
    //endregion

    //region Instance Fields
    private static MivorioActivity.ActivityConfig activityConfig = new MivorioActivity.ActivityConfig();

    /**
     * Stays -1 until onCreate resolves it through AppInfo; the share actions use it to put the app
     * name in the text when no track text is available.
     */
    int appNameResId = -1;

    /**
     * Created in the constructor, so it posts to the thread that built the activity. showTrackInfo
     * and the asset-error path post dialog changes through it.
     */
    private final Handler handler;
    /**
     * Item whose info the progress dialog is fetching. It is set before
     * showDialog(PROGRESS_DIALOG_ID) and cleared by showTrackInfo, by cancelling the dialog, by an
     * asset open failure and in onDestroy. A non-null value is saved in the bundle, and on restore
     * it makes onCreate load with maxAge 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose fetch came back null or empty. isNewTrackInfoHtml compares
     * against it to skip a repeat fetch. It is volatile because the task callback writes it and
     * the UI code reads it.
     */
    volatile String lastBadHtml;

    private CacheTask infoTask;

    /**
     * Text shown in the track info dialog sections. showTrackInfo writes them, onPrepareDialog
     * reads them, and they round-trip through the saved state bundle so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. onPrepareDialog does
     * nothing without it, and onCreate loads with maxAge 0 while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState,
     * reset to 0 for each new dialog, and reapplied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;

    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so a cache sync does not outlive the visible screen.
     */
    private SyncCacheTask cacheTask;
    /**
     * Set in onServiceConnected and cleared in onDestroy; unbinding in onStop leaves it set. Most
     * playback paths check it for null first, because clicks can arrive before the service
     * connects.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bind in flight and serviceBound a live connection. onStart checks
     * both so it does not bind twice, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Toggled by the blinker runnable on each tick so the time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation read in onCreate; -1 until then or when there is no default display.
     */
    private int rotation;
    /**
     * Last text passed to setTitleText. It is saved in the bundle, and the Stopped and now-playing
     * branches compare it with the no_track string before clearing the title.
     */
    private String statusText;
    private int toolbarColor;
    private int textColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Bound cache service, or null. The play, download and delete menu actions fall back to an
     * explicit startService intent to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Index from EXTRA_AUTO_PLAY_TRACK, or -1. Whichever of refreshAdapter and onServiceConnected
     * first sees both a playlist and a service uses it, then resets it to -1 so it plays once.
     */
    private int autoPlayTrack;
    /**
     * Set false in onCreate. When true, onServiceConnected plays track 0, and refreshAdapter does
     * the same if the service is stopped or paused on another list.
     */
    private boolean playFirstOnConnect;

    /**
     * Feature flags that gate both the context menu items added in onCreateTrackMenu and their
     * handlers in onContextItemSelected; shareVisible also decides whether the toolbar share
     * action is kept.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Set true when onRetainCustomNonConfigurationInstance runs and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * refreshPending keeps the refresh action in the options menu; playlistExpandable records that
     * the playlist comes from the manager service. Both are saved in the bundle.
     */
    private boolean refreshPending;
    private boolean playlistExpandable;
    /**
     * Set when showRefreshItem runs before the menu exists, so onCreateOptionsMenu can expand the
     * refresh item once it has been inflated.
     */
    private boolean startProgressPending;

    /**
     * The refresh menu item, held so showRefreshItem and hideRefreshItem can expand or collapse
     * its action view; it is null while the menu lacks a refresh item.
     */
    private MenuItem refreshItem;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Pending ringtone request across the permission and settings round trips. storageRequestCode
     * holds a STORAGE_REQUEST_CODE_* value and settingsRequestCode holds the track index; both are
     * -1 when nothing is pending.
     */
    private int storageRequestCode;
    private int settingsRequestCode;

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode;

    private View trackInfoView;

    /**
     * Lazily created single Toast reused by showToast, so quick repeated taps replace the text
     * instead of queuing new toasts.
     */
    private Toast toast;
    //endregion

    //region Constructor
    public Radio6354()
    {
        // -1 marks "no pending request", "rotation unknown" and "no auto-play track" until later
        // code sets real values.
        storageRequestCode = -1;
        settingsRequestCode = -1;
        playerMode = PlayerType.STREAM;
        toast = null;
        // The no-argument Handler binds to the looper of the constructing thread.
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
    }
    //endregion

    //region Overrides
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the parent screens, taken from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio6354_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be navigated to; this is decided by the shared static
        // activityConfig.
        return activityConfig.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Inflates audio_main, which has the recycler, the music_controls stub and the content ad
        // layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Rebuilt whenever the menu is invalidated, so the share and refresh items follow the
        // current flags each time.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareVisible is set, the share item is forced into the toolbar as an always-shown
        // action with the black share icon; otherwise it is removed from the menu.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while refreshPending is set. If showRefreshItem ran before
        // the menu existed, startProgressPending makes the progress view expand here.
        if (refreshPending)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                showRefreshItem();
            }
        }
        else
        {
            // Clearing the reference makes later showRefreshItem and hideRefreshItem calls change
            // only the startProgressPending flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle cases leave handled false, so those items are still offered to
        // super.onOptionsItemSelected after the mode is set. The repeat cases count as handled
        // only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before expandPlaylist, so refreshAdapter can scroll
                // back to it when the rebuilt list arrives through BROADCAST_PLAYLIST_EXPANDED.
                saveListIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                // Two events are sent, one labelled with this screen's name and one with no label.
                Analytics.trackEvent("Radio", "Refresh", "Radio6354");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                // Shows the no_current_track message and treats the item as handled.
                Toast.makeText(Radio6354.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share:
            {
                // Share text is chosen in order: first the service's now-playing text, skipped
                // when empty or equal to no_track, followed by the uri when the current item is
                // remote. Next comes the local playlist's current item through
                // buildNowPlayingText. Last comes the app name. For example, text "Song" on a
                // remote item gives listening_to("Song") followed by a space and the uri.
                String nowPlayingText;
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) // no text available, share the app name instead
                {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                // A plain ACTION_SEND with EXTRA_TEXT lets the user pick any app that accepts
                // text/plain.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // The service supplies its own stop action string, and the explicit component
                    // is its runtime class, so the command goes to the bound service itself.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
            {
                break;
            }
        }
        // When a case handled the item, true is returned without asking super. Otherwise super's
        // answer decides, and an item super does not handle returns false.
        if (!handled && super.onOptionsItemSelected(item))
        {
            return true;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Runs when the user comes back from the write-settings screen. If permission is now
        // granted and both pending values are still set, the request continues with the storage
        // permission check; if not, the pending request is dropped.
        if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (storageRequestCode != -1 && settingsRequestCode != -1)
                {
                    setAudioAsWithStoragePermission(storageRequestCode, settingsRequestCode);
                }
            }
            else
            {
                storageRequestCode = -1;
                settingsRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        // Every branch keys on the view id. Clicks that need the service do nothing until
        // audioService is set by onServiceConnected.
        int id;
        if (view != null)
        {
            id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this playlist and the radio type before the play intent is
                    // sent, so the play action works on this list. The index is the playlist's
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio6354");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist, prev and next go through the service so
                // playback moves. Otherwise only the local playlist cursor moves and the list is
                // redrawn to show the new current row.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistShuffleMode, which
                // prefers the saved preference, and shows a toast with the new state.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves the playlist's repeat mode on to the next one.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // the mode counts as OFF, so a tap picks ONE_TRACK.
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // The info task is cancelled with interruption and dropped, and the pending item and
        // service reference are cleared so none of them outlives the activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Runs only for manager-backed playlists. An EXPANDED manager status triggers a new
        // expand, SAVED reloads the file if it is at most one day old, and any other status leaves
        // the list alone. AdManager.refresh is called first.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio6354_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is re-read on every start, so a preference changed elsewhere takes
        // effect when the screen returns.
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before bindService, so a second onStart before
            // onServiceConnected does not bind again. BIND_AUTO_CREATE creates the service if it
            // is not running, and playerConnection then stores the binder's service.
            serviceBinding = true;
            Intent playerIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Each receiver is registered only when its field is null. onStop unregisters it and
            // nulls the field, so every start has exactly one registration of each through the
            // local broadcast manager.
            IntentFilter audioFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            audioFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(BROADCAST_POSITION_CHANGED);
            audioFilter.addAction(BROADCAST_TRACK_CHANGED);
            audioFilter.addAction(BROADCAST_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(RINGTONE_SET);
            ringtoneFilter.addAction(RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // On a first start audioService is still null, so this does nothing; onServiceConnected
        // calls it again once the service is bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved through the manager unless a save is already running, so returning
        // later can load it instead of rebuilding it.
        if (playlistExpandable && !Radio6354_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            // Unbinding resets both binding flags so the next onStart binds again. audioService
            // itself stays set until onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so they are looked up again. With titleView null, the next
        // updatePlaybackUi rewrites the title from the service.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set before super runs; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The first fully visible row, the playback state and the current track are written on
        // each pause, so refreshAdapter can restore the scroll position when the list is rebuilt.
        saveListIndex();
        retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when a fetch is in progress. On restore, a non-null
        // value makes onCreate load with maxAge 0.
        if (pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view only while the info dialog
        // is showing; otherwise the last stored trackInfoScrollY is saved as is.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshPending);
        outState.putBoolean(EXPANDABLE_PLAYLIST, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must be set before onStart, which registers all receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio6354_activity_title);

        // The music_controls stub is replaced with the radio_controls layout.
        // setInflatedId(View.NO_ID) leaves the inflated view with its own id. The stub is hidden
        // if inflation returns null.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if still null, and the activity is set as its click
        // listener so onClick handles play, pause and stop.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that content changes do not change its size. The
        // layout manager is kept in a field for saveListIndex and refreshAdapter.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restores the dialog and fetch state first, because the playlist branch below reads
        // showingTrackInfo and pendingItem to choose the load age.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null)
            {
                // Writes the saved status back into the title view and statusText.
                setTitleText(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_PLAYLIST);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing, which refreshAdapter and onServiceConnected treat as
            // "no auto-play".
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        playFirstOnConnect = false;

        // When the manager is not already loading, the list source is chosen here. A
        // manager-backed list is requested with a one-day age limit, or 0 while the info dialog or
        // its fetch is live. A static list is built at once from the four track resource arrays.
        if (!Radio6354_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio6354_track_types, R.array.Radio6354_track_files);
            if (playlistExpandable)
            {
                refreshPending = true; // show the refresh action
                long maxAge = ONE_DAY;
                if (showingTrackInfo || pendingItem != null)
                {
                    maxAge = 0; // track info is being shown or fetched, so don't refresh
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // The expander puts files, titles, descriptions and types from the resource arrays
                // under a fixed path. Repeat starts OFF, shuffle comes from
                // getPlaylistShuffleMode, and the owner is this class.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio6354/radio_playlist_175220_130378_6354";
                expander = expander.addTracks(this, R.array.Radio6354_track_files, R.array.Radio6354_track_titles, R.array.Radio6354_track_descriptions, R.array.Radio6354_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                Playlist list = expander.build();

                playlist = list;
                refreshAdapter();
            }
        }
        else
        {
            // A load is already running, for example across a recreation, so no second one starts;
            // its result arrives through PlaylistManagerReceiver. The flags are recomputed only on
            // a fresh start, because otherwise the bundle restored them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio6354_track_types, R.array.Radio6354_track_files);
                refreshPending = playlistExpandable;
            }
            if (Radio6354_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The Activity caches each dialog until removeDialog, so onCreateDialog builds the view
        // once and onPrepareDialog fills it on every showDialog.
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                // trackInfoView is kept so onPrepareDialog can fill its sections and
                // onSaveInstanceState can read the scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear showingTrackInfo, so a recreated activity does
                        // not reopen the dialog and onCreate may again use the one-day load age.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case PROGRESS_DIALOG_ID:
            {
                // The indeterminate progress dialog holds the screen while the info task runs.
                // Cancelling it cancels the task, clears the pending item and removes the dialog,
                // so the next request builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on each showDialog. For the info dialog it fills the sections; for the progress
        // dialog it starts the fetch whose callback leads to showTrackInfo.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID)
        {
            // Nothing is filled unless showTrackInfo prepared fresh content and the view exists.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }
            TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (view != null)
            {
                // An empty or null title falls back to the track_has_no_title string.
                view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, the trackInfoShoutcast text and description all follow the same
            // rule: the heading, divider line and text are shown when the string is non-empty and
            // hidden with GONE otherwise. showTrackInfo blanks artist, album and year, so those
            // three stay hidden for items it fills.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null)
                {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            view = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null)
                {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            view = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null)
                {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null)
                {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            view = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null)
                {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);
                    // The scroll is posted because the new description has not been laid out yet.
                    // Posting restores trackInfoScrollY after layout, so the offset saved before
                    // recreation is kept; a fresh dialog uses 0.
                    final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null)
                    {
                        scroller.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }
        }
        else if (id == PROGRESS_DIALOG_ID)
        {
            // The item is copied into a final local for the callback. Live streams query the
            // stream unless their uri is the last one recorded as bad, in which case empty info is
            // shown at once. Other items read tags from an asset or a remote file.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewTrackInfoHtml(item.uri))
                    {
                        pendingItem = item;
                        TrackInfoTask.Callback task = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo)
                            {
                                // A stream whose status page gave no info is recorded as bad, so
                                // it is not queried again.
                                if (trackInfo == null || trackInfo == TrackInfo.empty())
                                {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(task);
                        pendingTask = streamInfoTask;
                        // The task receives the stream uri; its callback reaches showTrackInfo,
                        // which removes this progress dialog.
                        streamInfoTask.execute(new String[]{item.uri});

                        return;
                    }
                    else
                    {
                        // This uri returned no info last time, so the screen skips the network and
                        // shows the item's own title and description.
                        showTrackInfo(item, TrackInfo.empty());
                        return;
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoTask.Callback task = new TrackInfoTask.Callback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    // Assets are opened relative to the playlist folder when one is set, so folder
                    // "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(task);
                        pendingTask = assetTask;
                        try
                        {
                            String trackFile = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                trackFile = folder + "/" + trackFile;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which lands in the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(trackFile);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // On failure the pending state is cleared and the dialog removal is
                            // posted, so it runs after the current showDialog call has finished
                            // rather than during preparation.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(PROGRESS_DIALOG_ID);
                                        Analytics.trackEvent("Radio", "Show Track Info", "Error (IOException)");
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any item that is neither a live stream nor an asset is treated as remote
                        // and fetched by uri.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(task);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // No item to query: the dialog is removed through the handler and the failure is
                // recorded as an analytics event.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code picks the ringtone type and settingsRequestCode supplies the track
        // index. A result array with no entries counts as not granted.
        switch (requestCode)
        {
            case STORAGE_REQUEST_CODE_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(settingsRequestCode, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case STORAGE_REQUEST_CODE_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(settingsRequestCode, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case STORAGE_REQUEST_CODE_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(settingsRequestCode, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Both pending values are cleared after every result, including those handled by super, so
        // a later unrelated result cannot replay an old ringtone request.
        storageRequestCode = -1;
        settingsRequestCode = -1;
    }

    @Override
    public void onTrackClick(int index)
    {
        // Negative indexes are ignored, so a click on a row the adapter could not place starts
        // nothing.
        if (index < 0)
        {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio6354");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
    {
        // Each item uses the track index as its item id so onContextItemSelected can get the track
        // back. The header falls back to a generic title when the index holds no item, and in that
        // case no track info entry is added.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so devices with PHONE_TYPE_NONE do not
            // offer it.
            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(MENU_GROUP_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(MENU_GROUP_SET_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(MENU_GROUP_SET_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist index set in onCreateTrackMenu; the group id picks the
        // action below.
        int index = item.getItemId();
        if (index == CONTEXT_INVALID_TRACK)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case MENU_GROUP_SHARE:
            {
                // The share text comes from buildNowPlayingText for the chosen row, not from what
                // is playing. A missing item or playlist shows a toast and starts nothing.
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) // no text available, share the app name instead
                            {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Both start groups play the chosen index through playTrack and record a play event.
            case MENU_GROUP_START_PLAYING:
            case MENU_GROUP_START_ITEM:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio6354");
                return true;
            }
            case MENU_GROUP_PAUSE_ITEM:
            {
                // Pause and stop apply only when the service holds this playlist and the chosen
                // row is its current track. Auto-play is turned off before the command so the
                // service does not advance on its own.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case MENU_GROUP_STOP_ITEM:
            {
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case MENU_GROUP_RESTART_ITEM:
            {
                // For the current track of the playing list, playback seeks to 0 and any cached
                // progress for that uri is reset. For any other row only the cached progress is
                // reset, which needs a bound cache service. The list is redrawn so the row shows
                // the reset.
                boolean result = false;
                if (audioService != null && playlist != null)
                {
                    result = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (result)
                    {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        result = true;
                    }
                    if (result)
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
            case MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // pendingItem is set before showDialog because onPrepareDialog for the
                        // progress dialog reads it to start the fetch.
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                return true;
            }
            case MENU_GROUP_SET_RINGTONE:
            {
                // Each sound type needs write-settings access first; with it, the storage
                // permission is checked next, and without it the user is sent to the system screen
                // and the request resumes in onActivityResult.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAudioAsWithStoragePermission(STORAGE_REQUEST_CODE_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(STORAGE_REQUEST_CODE_RINGTONE, index);
                    }
                    return true;
                }
                break;
            }
            case MENU_GROUP_SET_NOTIFICATION:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAudioAsWithStoragePermission(STORAGE_REQUEST_CODE_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(STORAGE_REQUEST_CODE_NOTIFICATION, index);
                    }
                    return true;
                }
                break;
            }
            case MENU_GROUP_SET_ALARM:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAudioAsWithStoragePermission(STORAGE_REQUEST_CODE_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(STORAGE_REQUEST_CODE_ALARM, index);
                    }
                    return true;
                }
                break;
            }
            case MENU_GROUP_PLAY_ITEM:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams can be played this way;
                    // the file is downloaded through the cache and then played.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Separate request codes keep the play and load PendingIntents distinct,
                        // since PendingIntent matching ignores extras and would otherwise reuse an
                        // existing one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The play intent carries the playlist id, the manager prefix, the title
                        // and a PendingIntent that loads the playlist file, so the service can
                        // start playback after the download without this activity.
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX", Radio6354_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio6354_PlaylistManager.createLoad(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service downloads directly with the play PendingIntent.
                        // Otherwise an explicit DOWNLOAD intent with AUTOPLAY true asks
                        // AudioCacheService to do the same.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio6354");
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD_ITEM:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Queues the download only, with no play afterwards. Without a bound
                        // service, AUTOPLAY false is set on the intent.
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD_ITEM:
            {
                // Cancelling needs the bound cache service; without it the switch falls to the
                // final return true and nothing is cancelled.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE_ITEM:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // The cached file is deleted directly when the service is bound, or by a
                        // DELETE intent carrying the item's uri otherwise.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Groups that break out of the switch still return true; only CONTEXT_INVALID_TRACK and
        // unknown groups reach the superclass.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor)
    {
        // A primary color of -1 means none was found, so the controls keep their background.
        // Otherwise the color is stored and painted behind the controls, and titleColor is then
        // applied to the icons and labels.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }
    //endregion

    //region Methods
    private static String getEventName()
    {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // With a title, artist, album and year are appended in parentheses, separated by commas
        // and skipping empty ones: "Song", "A", "", "1999" gives "Song (A, 1999)". A remote item
        // also gets its uri after a space. Without a title only the uri is used. The result is
        // wrapped in the listening_to format string.
        String result = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", " + album;
                        }
                        if (haveYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            title += album;
                            if (haveYear)
                            {
                                title = title + ", " + year;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                result = title;
                if (item.isRemote())
                {
                    if (result.length() > 0)
                    {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    private boolean hasPhoneService()
    {
        // Devices without a TelephonyManager count as having phone service; only PHONE_TYPE_NONE
        // returns false.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }
        return result;
    }

    private String getAudioTypeName(int ringtoneType)
    {
        int titleID;
        // Maps RINGTONE_TYPE_RINGTONE, NOTIFICATION and ALARM to their display strings and throws
        // IllegalArgumentException for any other value.
        switch (ringtoneType)
        {
            case RINGTONE_TYPE_RINGTONE:
            {
                titleID = R.string.ringtone;
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION:
            {
                titleID = R.string.notification_sound;
                break;
            }
            case RINGTONE_TYPE_ALARM:
            {
                titleID = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(titleID);
    }

    private void setTimeText(String text)
    {
        // The view is looked up lazily because onStop nulls cached views; if the layout has no
        // time view the text is dropped.
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(text);
        }
    }

    private void setTitleText(String text)
    {
        // statusText is updated even when the title view is missing, so the saved state and the
        // no_track comparisons still see the latest text.
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void applyToolbarColors(int toolbarColor)
    {
        // The parameter shadows the toolbarColor field, which this method leaves unchanged. With
        // -1 the text color comes from the toolbar theme, and keeps its previous value when no
        // theme is found. The secondary color defaults to the text color and is replaced by the
        // theme's accent when a theme exists.
        if (toolbarColor == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, theme));
                textColor = toolbarColor;
            }
        }
        else
        {
            textColor = toolbarColor;
        }
        secondaryColor = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, theme), textColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which keeps their shape but
        // replaces their pixels with textColor; the title and time labels get the same color.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null)
        {
            label.setTextColor(textColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null)
        {
            label.setTextColor(textColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null)
        {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows and play hides only when the service is playing and holds this playlist;
        // every other case shows play, so playback of another list leaves this screen's play
        // button visible.
        boolean playingThisList = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingThisList)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingThisList)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when the service holds a playlist that isSamePlaylist matches with this one; it
        // does not check whether audio is actually playing.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String fileName)
    {
        // False without a bound cache service or a non-empty file name; otherwise checks that the
        // service's path for the name exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    private SharedPreferences getAppPreferences()
    {
        // A shared preferences file named after AudioActivity; setRepeatMode and setShuffleMode
        // write the modes here, and getPlaylistShuffleMode reads them back.
        return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // The mode is set on the service, the local playlist and the preferences, so it holds for
        // current playback, this screen and the next launch; commit writes synchronously.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // The local list and the service's current list are both updated, even if the service
        // holds another playlist. The mode name is stored under PLAYLIST_MODE.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Gives the saved mode, else the list's mode, else the service's mode, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        String saved = getAppPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null)
        {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            result = Playlist.ShuffleMode.valueOf(saved);
        }
        if (result != null)
        {
            return result;
        }
        if (playlist != null)
        {
            result = playlist.shuffleMode;
        }
        else if (audioService != null)
        {
            result = audioService.getShuffleMode();
        }
        else
        {
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, for example for an empty list, is saved as 0. The playback state and
            // current index are stored only when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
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

    private void refreshAdapter()
    {
        // Without a recycler there is nothing to refresh. The adapter is created on the first call
        // and later calls only swap in the new playlist.
        if (recycler == null)
        {
            return;
        }

        if (recycler.getAdapter() == null)
        {
            int itemLayout = R.layout.audio_list_row_radio6354;
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, itemLayout));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the row saved by saveListIndex, or to row 0 if none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null)
        {
            // A pending auto-play track plays when the service is stopped, or paused on a
            // different list, and is then reset to -1. For example, autoPlayTrack 2 with a stopped
            // service calls playTrack(2). playFirstOnConnect plays row 0 under the same test. With
            // neither, the method returns early.
            int autoPlay = autoPlayTrack;
            if (autoPlay >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlay);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstOnConnect)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            playFirstOnConnect = false;
        }
    }

    private void playTrack(int index)
    {
        // The playlist cursor is moved before the play intent is sent, and the item is looked up
        // through the adapter. With no item or no service, only the cursor moves.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // titleView is nulled so the following updatePlaybackUi rewrites the title with the
            // new track's text. If the service is not bound yet, it is bound with the same play
            // intent and onServiceConnected refreshes the UI.
            titleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void showRefreshItem()
    {
        // Expanding the refresh item's action view shows progress in the toolbar. If the menu has
        // no refresh item yet, the request is remembered in startProgressPending for
        // onCreateOptionsMenu.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    private void hideRefreshItem()
    {
        // Collapses the action view if present and clears any pending expand, so a later menu
        // rebuild does not show progress.
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    private void startBlinking()
    {
        // The blinker toggles the time view's visibility to mark a paused track.
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // After stopping, the time view is made visible again, because the blinker may have left
        // it invisible.
        if (blinker != null && timeView != null)
        {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // Sets the seek bar to 0 and the time to "0:00", looking the seek bar up again if onStop
        // cleared it.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Hands the new playlist to the service, carrying over the current track and state when it is the same list
    private void applyPlaylistState(Playlist newPlaylist)
    {
        // Nothing is handed over without a bound service and a new list. If the service's list is
        // the one this screen already had, only the playback state is copied. If the service holds
        // an unrelated list, the method returns and leaves it alone. Otherwise the service's
        // current track is located in the new list by item, then by uri, and made current when the
        // index is valid.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                if (!current.isEqualTo(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service list's current index is used only when its item matches what the
                    // service is playing; if not, the new list is searched, and a service with no
                    // current item gives -1, which leaves the new list's cursor unchanged.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Runs whenever the method did not return early, so the service ends up holding the
            // new list with the radio player type.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    private void savePlaylist()
    {
        // The playlist is handed over through a static setter before the SAVE intent starts the
        // manager, so the manager has the list when it handles the action; the reply arrives as
        // BROADCAST_PLAYLIST_SAVED.
        Intent expandIntent = new Intent("com.mivorio.dev130378.app175220.Radio6354.PlaylistManager.action.SAVE", null, this, Radio6354_PlaylistManager.class);
        expandIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Radio6354_PlaylistManager.setCurrentPlaylist(playlist);
        startService(expandIntent);
    }

    private void updatePlaybackUi()
    {
        // Updates only while the service holds this playlist. The title is rewritten only when
        // titleView was nulled, a position of -1 shows "0:00", and a playing service schedules
        // progressUpdater one second later.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    if (timeView != null)
                    {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void expandPlaylist()
    {
        // The manager is seeded with an expander-built list that has no tracks but carries the
        // path, modes and owner. The resource array ids tell it what to expand,
        // SAVE_AFTER_EXPANDING asks it to write the file, and the result arrives as
        // BROADCAST_PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent("com.mivorio.dev130378.app175220.Radio6354.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio6354_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio6354/radio_playlist_175220_130378_6354";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio6354_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6354_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6354_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6354_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6354_track_types);
        expandIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // Progress is shown until PlaylistManagerReceiver sees the expanded or error broadcast and
        // calls hideRefreshItem.
        showRefreshItem();
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager decides whether the saved file is fresh enough using MAX_AGE_MILLISECS. It
        // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED makes the receiver
        // expand the list instead.
        Intent loadIntent = new Intent("com.mivorio.dev130378.app175220.Radio6354.PlaylistManager.action.LOAD", null, Radio6354.this, Radio6354_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private boolean canWriteSettings()
    {
        // From API 23 writing system settings needs a separate user grant checked with
        // Settings.System.canWrite; earlier versions grant it with the manifest, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private void setAudioAsWithStoragePermission(int requestCode, int position)
    {
        // The pending request is recorded first so onRequestPermissionsResult can finish it after
        // the system prompt. When permission is already held, the code is mapped to a type right
        // away and the pending values are cleared.
        storageRequestCode = requestCode;
        settingsRequestCode = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If the user denied storage before, a rationale dialog runs first; OK requests
            // permission with the stored code, and cancel or dismiss drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showRationaleDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Reads the field at click time, which still holds the
                                        // code recorded above unless another request replaced it.
                                        ActivityCompat.requestPermissions(Radio6354.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        storageRequestCode = -1;
                                        settingsRequestCode = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                storageRequestCode = -1;
                                settingsRequestCode = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case STORAGE_REQUEST_CODE_ALARM:
                {
                    setAudioAs(position, RINGTONE_TYPE_ALARM);
                    break;
                }
                case STORAGE_REQUEST_CODE_NOTIFICATION:
                {
                    setAudioAs(position, RINGTONE_TYPE_NOTIFICATION);
                    break;
                }
                case STORAGE_REQUEST_CODE_RINGTONE:
                {
                    setAudioAs(position, RINGTONE_TYPE_RINGTONE);
                    break;
                }
                default:
                {
                    break;
                }
            }
            storageRequestCode = -1;
            settingsRequestCode = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        // Records the pending request, then explains why access is needed. OK opens the system
        // write-settings screen for this package, and onActivityResult continues from there.
        storageRequestCode = requestCode;
        settingsRequestCode = position;
        showRationaleDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
                                startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                storageRequestCode = -1;
                                settingsRequestCode = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        storageRequestCode = -1;
                        settingsRequestCode = -1;
                    }
                }
        );
    }

    private void setAudioAs(int index, int ringtoneType)
    {
        // Setting a sound needs mounted external storage; without it a toast names the sound type
        // and nothing starts.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            boolean showErrorAndExit = false;
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        // Live streams cannot be used, and a ringtone also needs telephony, while
                        // notification and alarm sounds do not. On success SetRingtoneService gets
                        // the item, the playlist folder and the type, and later broadcasts
                        // RINGTONE_SET or RINGTONE_ERROR.
                        if (hasPhoneService() || ringtoneType != RINGTONE_TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(Radio6354.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            showErrorAndExit = true;
                            Toast.makeText(Radio6354.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        showErrorAndExit = true;
                        Toast.makeText(Radio6354.this, getString(R.string.unable_to_set_live_stream, getAudioTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    showErrorAndExit = true;
                    Toast.makeText(Radio6354.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                showErrorAndExit = true;
                Toast.makeText(Radio6354.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (showErrorAndExit)
            {
                return;
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getAudioTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isNewTrackInfoHtml(String html)
    {
        // False for a null uri or for the uri last recorded as bad, so streams that returned no
        // info are not queried again until another stream fails.
        return (html != null) && !html.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        // The pending state is cleared at once, and the dialog work is posted so it runs on the
        // handler's thread after the task callback returns.
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG_ID);
                    // Without info the dialog shows the item title and an empty stream-status
                    // section. With info, a non-empty song title is added after a blank line, as
                    // in "Station", then a blank line, then "Song".
                    if (trackInfo == null || trackInfo == TrackInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + sep + sep + trackInfo.getSongTitle();
                        }

                        boolean online = false;
                        // Any non-zero status counts as online; the status section then lists
                        // online state, current and unique listeners, peak, maximum and bitrate on
                        // separate lines.
                        if (trackInfo.status != 0)
                        {
                            online = true;
                        }

                        trackInfoShoutcast = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are blanked so their sections hide; the description
                    // comes from the item, and the scroll offset is reset before the dialog opens.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // The label checks the uri after the stream callback may have marked it bad,
                    // so an empty result from a live stream is recorded as "Invalid 7.html".
                    Analytics.trackEvent(
                            "Radio",
                            "Show Track Info",
                            isNewTrackInfoHtml(item.uri) ?
                                    "Valid 7.html" :
                                    "Invalid 7.html");
                }
            });
        }
    }

    private void showToast(String text)
    {
        // Empty text is ignored. The single Toast is created on first use and its text replaced on
        // later calls.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showRationaleDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and switches on which; a cancel listener handles
        // back or an outside touch.
        AlertDialog.Builder builder = new AlertDialog.Builder(Radio6354.this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }
    //endregion

    //region Inner Classes
    final class SyncCacheTask extends AsyncTask<Object, Object, Object>
    {
        Radio6354 owner;

        @Override
        protected final Object doInBackground(Object... params)
        {
            Playlist list = owner.playlist;
            boolean updated = false;
            if (list != null && owner.cacheService != null)
            {
                // online means an unmetered network and connected means any network; cached files
                // count as present only on an unmetered network.
                boolean online = NetworkState.isUnmetered();
                boolean connected = NetworkState.isConnected();

                if (owner.audioService != null)
                {
                    // The playing item is taken only when the service holds this playlist;
                    // otherwise AudioItem.empty() is used, so no row matches it.
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playing = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling in onStop stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean match = item.matches(playing);
                            if (owner.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // An entry flagged as downloaded keeps the flag only while online
                                // and its file exists; otherwise the flag is cleared. An entry in
                                // DOWNLOADED state without the flag either gets the flag or falls
                                // back to NONE.
                                if (cacheItem.downloaded)
                                {
                                    if (!(online && owner.cachedFileExists(cacheItem.fileName)))
                                    {
                                        owner.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (online && owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are handed to the download queue only while
                                // connected and only if downloadable and not a live stream. A
                                // PLAYING or STREAMING entry that is not the service's current
                                // item becomes STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !match))
                                {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The row matching the service's current item gets STREAMING or
                            // PLAYING while playing and PAUSED while paused, so the list shows the
                            // live player state.
                            if (samePlaylist && match)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // no player service: only check the cached files
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // Entries that are still valid and entries in other states are
                                    // skipped with continue, so updated is set only after a change
                                    // was made.
                                    if (online && owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(uri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (online && owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean updated = (Boolean) o;
            // A cancelled task or a missing recycler skips the redraw.
            if (!isCancelled() && updated && owner.recycler != null)
            {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the manager's replies. Loaded and expanded lists replace this screen's playlist,
     * NOT_LOADED starts an expand, and errors only affect the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                // wasPlaying is computed before the swap. It is true when the service has no list
                // or holds the same playlist as this screen, so the service gets the new list too.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list restarts with repeat OFF and the preferred shuffle mode, then is
                // synced to the service, shown, and saved back through the manager.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();

                Playlist list = Radio6354_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;
                    applyPlaylistState(playlist);
                    refreshAdapter();

                    savePlaylist();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updatePlaybackUi();

                    // A paused service holding this list makes the time display blink right away
                    // instead of waiting for a state broadcast.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();

                Playlist list = Radio6354_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;
                    applyPlaylistState(playlist);
                    refreshAdapter();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // Progress is hidden even if the manager returned no list.
                hideRefreshItem();
            }
            else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action))
            {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant. Only ERROR_EXPANDING changes the screen, by hiding the refresh
                // progress.
                String extra = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
                if (extra != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (RINGTONE_SET.equals(action))
            {
            }
            else if (RINGTONE_ERROR.equals(action))
            {
            }
        }
    }

    /**
     * Broadcasts about other playlists are dropped first, so this screen reacts only to playback
     * of its own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws for a state name that is not a PlaybackState constant. Paused
                // blinks the time, Playing stops blinking and refreshes, Preparing resets the
                // position, and Stopped clears the progress and title.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clears the title on stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // After any state change the whole list is redrawn so the current row's indicator
                // follows.
                RecyclerView recyclerView = recycler;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text arriving while the service is stopped blanks the
                // title unless it already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action))
            {
                // The position updates the seek bar only if onStop has not cleared it; the time
                // text updates in both cases.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action))
            {
                // A null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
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
     * Redraws the position each second and reposts itself only while the service is playing, so it
     * stops once playback pauses or stops. updatePlaybackUi schedules the first run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                int position;
                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    // -1 means no known position: the seek bar gets -1 and the time shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Radio6354.this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(Radio6354.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef points at the
            // AudioService. serviceBound is set before the UI refresh so later binds are skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            // A service already paused on this list starts the blink right away.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist list = audioService.getPlaylist();
                // If the service has a non-empty list of the same playlist, this screen adopts the
                // service's instance so both share one cursor and state. If it has no list or an
                // empty one, this screen's list is handed over. A different non-empty list is left
                // alone.
                if (list != null && list.size() != 0)
                {
                    if (playlist.isSamePlaylist(list))
                    {
                        playlist = list;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(list);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }

                // Any auto-play index plays only if the service is stopped, or paused on another
                // list, and is then consumed. playFirstOnConnect plays row 0 without that check.
                int autoPlay = autoPlayTrack;
                if (autoPlay >= 0)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(autoPlay);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // cacheService and cacheBound are set before the two file calls, so other methods see
            // the binding. The service is then given "audio_cache.dat" with switchFile and
            // "Radio6354_cache.dat" with mergeAndDelete, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio6354_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Disconnection resets the bound flag and clears infoTask, but keeps the cacheService
            // reference.
            cacheBound = false;
            infoTask = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; stopBlinking makes it visible
     * again.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    //endregion

}
