/*
 * Shows one radio playlist in a RecyclerView and controls its playback through a bound
 * AudioService. The playlist is either built at once from the Radio52831 resource arrays or
 * requested from Radio52831_PlaylistManager with LOAD and EXPAND intents. The manager's replies
 * come back as local broadcasts to PlaylistManagerReceiver, and the Playlist object itself passes
 * through the manager's static setLoadedPlaylist and getLoadedPlaylist. onStart binds the service
 * and registers the receivers, and onStop undoes both, so service broadcasts update the title,
 * time, seek bar and buttons only while the screen is started. Per-track context menus lead to
 * track-info dialogs filled by background tasks, ringtone setting behind permission prompts,
 * sharing, and cache downloads.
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
import android.support.annotation.NonNull;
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
 * Receives the transport-button clicks, and through the AudioListAdapter listener interfaces it
 * also receives row clicks and row context menus; refreshList passes this activity to the adapter
 * for both listener roles.
 */
public class Radio52831 extends MivorioActivity
                          implements View.OnClickListener,
                                     AudioListAdapter.OnTrackClickListener,
                                     AudioListAdapter.OnTrackMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one instance serves every Radio52831; isParentReachable asks it whether the
     * parent screen can be reached, passing this activity and the "material" key.
     */
    private static MivorioActivity.ActivityConfig activityHelper = new MivorioActivity.ActivityConfig();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52831_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Set by onToolbarSwatchReady from the swatch's top color and painted as the music_controls
     * background; it stays 0 until a swatch color other than -1 arrives.
     */
    private int toolbarSwatchColor;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist that the list and the menus index into. It is replaced when the manager
     * broadcasts a loaded or expanded playlist. onServiceConnected swaps in the service's own
     * instance when both describe the same playlist, so the service and the list then share one
     * object and one current index.
     */
    private Playlist playlist;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. The receivers
     * compare it with the no_track string before blanking the title, and it is saved in the bundle
     * so onCreate can restore it after a restart.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Non-null only while registered: onStart creates and registers it only when it is null, and
     * onStop unregisters it and sets it to null, so repeated onStart calls do not register it
     * twice. ringtoneReceiver and playlistReceiver follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and dropped in onStop, so a sync that outlives the started screen leaves its loops
     * through isCancelled and skips the list refresh in onPostExecute.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. Most cache actions in the context menu call it directly
     * when it is set and otherwise send the same request as an intent to AudioCacheService, so
     * they also work unbound; cancelling a download needs it bound.
     */
    private AudioCacheService audioCacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track resource arrays must be expanded by the playlist manager rather than
     * built in place. It decides whether onCreate loads through the manager, whether onStop saves
     * the playlist and whether onRestart reloads it. It is kept across restarts in the bundle.
     */
    private boolean playlistExpandable;
    private CacheTask playlistLoadTask;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false. It must therefore be set before the menu is built, so onCreate sets it from
     * playlistExpandable or from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * The ringtone request that is waiting on a permission: one of the REQUEST_CODE_* values, or
     * -1 when none is pending. This field and pendingRingtoneType are set on entry to the
     * permission helpers and reset to -1 on refusal, cancel or completion.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the chosen track, which is passed on as the first argument of
     * setRingtone; -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Keys used in Bundle
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Stores refreshSpinning, so a refresh spinner that was requested before the menu existed is
     * still shown after a restart.
     */
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;

    // Extras
    private static final String EXTRA_TRACK_INDEX = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Menu item groups
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_ENQUEUE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_MEDIA_NOW = 15;
    private static final int MENU_GROUP_PAUSE_MEDIA_NOW = 16;
    private static final int MENU_GROUP_STOP_MEDIA_NOW = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    /**
     * Used for the runtime storage-permission request and for the ringtone choice at once:
     * saveMediaWithPermission and onRequestPermissionsResult map 1, 2 and 3 to RingtoneManager's
     * ringtone, notification and alarm types.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;

    /**
     * -1 until onCreate asks AppInfo for it; used to name the app in share text when no other text
     * is available.
     */
    int appNameResId = -1;
    /**
     * The track-info dialog's contents live in these fields rather than in the dialog. This lets
     * onSaveInstanceState store them and lets onPrepareDialog refill a recreated dialog after a
     * restart; trackInfoScrollY is the scroll offset of the description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown and read
     * by onPrepareDialog to start the fetch. showTrackInfo and the error paths clear it. It is
     * saved as a Parcelable so a pending request survives a restart.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task. Cancelling the progress dialog cancels it, and
     * TrackInfoResultListener shows a stream result only while its task is still this one, so
     * results of replaced tasks are dropped.
     */
    TrackInfoTask pendingLoaderTask;

    /**
     * True from the moment showTrackInfo shows the dialog until OK or cancel; it is saved in the
     * bundle, and onCreate uses it to choose the playlist's maximum age.
     */
    boolean showingTrackInfo;
    /**
     * A single reused Toast, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * URI of the last live stream whose info page could not be read; isNewBadHtml compares against
     * it, and it is saved in the bundle.
     */
    volatile String lastBadHtml;

    /**
     * When true, refreshList and onServiceConnected may start track 0 if no explicit autoPlayTrack
     * is set; onCreate sets it to false.
     */
    private boolean autoPlayFirst;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Both are replaced by applyToolbarColors; toolbarColor is then applied to the control icons
     * and the title and time texts.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarTint = 0xDFFFFFFF;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceBinding is
     * set when bindService is called and cleared only in onStop. onStart checks both to avoid a
     * second bind while one is in flight; playTrack checks only serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag decides both whether its entry is added to the context menu and whether choosing
     * that entry does anything; the ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed controls the share entry in the context menu; shareMenuVisible keeps or removes
     * the share item in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blinker tick so the time view alternates between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Records a refresh spinner that was requested while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu shows it once the item is found.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;

    /**
     * Builds "title (album, artist, year)" with empty parts left out, appends the uri for remote
     * items, and wraps the result in the listening_to string. With title "Song", album "A", no
     * artist and year "1999" the text is "Song (A, 1999)", and a remote item adds a space and its
     * uri. Without a title the bare uri is used, and without either an empty string goes into the
     * format.
     */
    private String getNowPlayingText(AudioItem canon) {
        String now = "";
        if (canon != null) {
            String title = canon.title;
            if (title != null && title.length() > 0) {
                String album = canon.album;
                String artist = canon.artist;
                String year = canon.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one part exists, so a bare title
                // stays unchanged; with only artist "B" and year "1999" the result is "Song (B,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {  // we know !hasAlbum && !hasArtist && hasYear
                        title += year;
                    }
                    title += ")";
                }

                // Remote items also carry their uri, so shared text includes the address of the
                // stream itself.
                if (canon.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += canon.uri;
                }
                now = title;
            } else {
                String uri = canon.uri;
                if (uri != null && uri.length() > 0) {
                    now = canon.uri;
                }
            }
        }
        return getString(R.string.listening_to, now);
    }

    /**
     * Runs the ringtone request once storage write permission is held. Without the permission, the
     * request is stored in the pending fields and the permission is asked for, either directly or
     * after a rationale dialog; onRequestPermissionsResult then finishes the work using
     * pendingRingtoneType. If the permission is already granted, setRingtone runs at once with the
     * request code mapped to a RingtoneManager type, and the pending fields are cleared.
     */
    private void saveMediaWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog asks with pendingRequestCode, so the later result carries
                // the same code and selects the same ringtone type as the original call.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                            .requestPermissions(Radio52831.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, clears the pending
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat
                    .requestPermissions(this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
            }
            // Stops here; onRequestPermissionsResult finishes the work when the user answers.
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_CODE_SET_NOTIFICATION:
                setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_SET_ALARM:
                setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Reached whether or not the request code matched; an unknown code does nothing but still
        // clears the pending request.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist and hands it maxAge in
     * milliseconds unchanged. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.action.LOAD",
                null, this, Radio52831_PlaylistManager.class);
        String localFilename = "Radio52831_playlist.json";
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", localFilename);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Fills the track-info fields and shows the dialog. The pending task and item are cleared
     * first, so a stream result that arrives later fails the identity test in
     * TrackInfoResultListener. The rest is posted to the handler, which was created with the
     * activity, so the dialog work runs on the activity's thread.
     */
    private void showTrackInfo(@NonNull final AudioItem item, final TrackInfo trackInfo) {
        pendingLoaderTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Closes the progress dialog in every outcome, including a null or empty
                    // result.
                    removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

                    String shoutcast;
                    // TrackInfo.empty() is compared by identity, so it must be the shared sentinel
                    // instance. Any other empty TrackInfo would be shown as real server data.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        final String lineSep = System.getProperty("line.separator");

                        // With item title "Radio One" and song title "Song", the title becomes
                        // "Radio One", two line separators, then "Song"; an empty song title
                        // leaves only the item title.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + lineSep + lineSep + trackInfo.getSongTitle()
                                : item.title;

                        // One status line per value, in this order: online or offline from status
                        // (any non-zero value counts as online), current and unique listeners,
                        // peak, maximum and bitrate, joined with the platform line separator.
                        shoutcast = getString(trackInfo.status != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSep + getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three rows; only the title, the trackInfoShoutcast text and the item's
                    // description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on isNewBadHtml for the item's uri.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");

                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, which may be a
     * different object. It then saves the mode's name under PLAYLIST_MODE, which getPlaybackOrder
     * reads first. commit writes synchronously, so the order is stored before the toast appears. A
     * null or empty message shows no toast.
     */
    private void setPlaybackOrder(@NonNull Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist current = audioService != null ? audioService.getPlaylist() : null;
        if (current != null) {
            current.shuffleMode = order;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Follows the same pattern for the repeat mode: the service is told through setRepeatMode,
     * this playlist's field is set, and the name is saved under REPEAT_MODE in the same
     * preferences file.
     */
    private void setRepeatMode(@NonNull Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and outside taps, which send no button click.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. If lastBadHtml holds uri A,
     * asking for A gives false and any other uri gives true; a null uri always gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null
                && !html.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false. It explains the need, then opens the system
     * write-settings screen for this package with request code 50, which onActivityResult
     * recognises in order to continue.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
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
                                pendingRingtoneType = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Creates the Toast lazily and afterwards only changes its text, so a new message replaces the
     * one on screen.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up once and caches it; unlike titleView and seekBar, onStop does not clear
     * this cache.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    /**
     * -1 means the color comes from the toolbar theme's text color, and the old color is kept if
     * no theme attribute resolves; any other value is used directly. The tint is then the theme's
     * accent for that color. SRC_IN replaces each icon's color while keeping its shape and
     * transparency, so play, pause and stop take the same color as the title and time texts.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            // Without a toolbar theme the previous color is kept
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int toolbarThemeColor = ThemeUtils.getThemeColor(this, themeId);
                this.toolbarColor = ThemeUtils.getTextColor(toolbarThemeColor);
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        this.toolbarTint = this.toolbarColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int toolbarThemeColor = ThemeUtils.getThemeColor(this, themeId);
            this.toolbarTint = ThemeUtils.getAccentColor(toolbarThemeColor, this.toolbarColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.toolbarColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.toolbarColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows a long toast and stops: storage not
     * mounted, no playlist, position out of range or empty, live stream, and a ringtone on a
     * device without telephony. When every check passes, the item, the playlist folder and the
     * type go to SetRingtoneService. getRingtoneTypeName throws for any type other than ringtone,
     * notification or alarm, so callers must pass one of those three.
     */
    private void setRingtone(int position, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Stores the text in statusText before touching the view, so the text is saved even when the
     * view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Moves this playlist's cursor, then starts playback through the service with the index in
     * TRACK_INDEX. The item is looked up through the adapter, so nothing plays before refreshList
     * has installed one. titleView is set to null so the next refreshPlaybackUi takes the title
     * from the service's now-playing text. When the service is not bound yet, binding with the
     * play intent moves the UI refresh to onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(position)
                : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }


    /**
     * Lower-cases the type name and appends the suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to build the playlist from the track resource arrays and to save it
     * afterwards. A playlist with the path, ordering and owner, built without addTracks, is handed
     * over first through the static setLoadedPlaylist. The result comes back as PLAYLIST_EXPANDED
     * or as an ERROR broadcast, and both stop the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio52831_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio52831/radio_playlist_175220_130378_52831";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio52831_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio52831_track_files);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio52831_track_titles);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio52831_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio52831_track_types);
        String localFilename = "Radio52831_playlist.json";
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", localFilename);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise gives it the current playlist. It then
     * restores the scroll position saved as listIndex and runs any pending autoplay request. It
     * does nothing before onCreate has found the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio52831);
            recyclerView.setAdapter(adapter);
        }  else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Always use autoplay track, if set
        if (playlist != null && audioService != null) {
            // autoPlayTrack takes precedence over autoPlayFirst and is used up here. The service
            // switches tracks only if it is stopped, or paused on a different playlist, so a
            // paused track of this playlist stays paused and a playing track is not interrupted.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is set, so the reset of autoPlayFirst below is skipped.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named preferences file for the playback order and repeat mode, separate from
     * getPreferences, which holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", Context.MODE_PRIVATE);
    }

    @NonNull
    private Playlist.ShuffleMode getPlaybackOrder() {
        // The saved order comes first. Without one, the playlist's or service's mode is used,
        // and SEQUENTIAL is the last fallback.
        Playlist.ShuffleMode order = null;
        SharedPreferences settings = getPrefs();
        String saved = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            // valueOf throws IllegalArgumentException if the saved name matches no constant.
            order = Playlist.ShuffleMode.valueOf(saved);
        }
        if (order == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Saves the list's first fully visible row as listIndex, or 0 when no row is fully visible,
     * plus the playlist's state name and current index. Nothing is saved before onCreate creates
     * the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleIndex == RecyclerView.NO_POSITION) {
            firstVisibleIndex = 0;
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * False while no service reference or no playlist exists; otherwise asks the playlist whether
     * the service's playlist is the same one.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Build.VERSION_CODES.M there is no user grant for writing system settings, so it
     * always reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE counts as
     * absent, and that blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it sets refreshSpinning
     * so onCreateOptionsMenu does it later. hideRefreshAction clears the flag in both cases, so
     * hiding before the menu exists cancels a deferred show.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // Remember to do it once the menu item exists
            refreshSpinning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Acts only while the service is playing this playlist. With a track, it sets the title if
     * titleView was cleared and shows the position, or 0:00 when the service reports -1; while
     * playing, it starts the one-second progressUpdater loop. Without a track it shows 0:00. The
     * buttons follow isPlaying.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setTimeText(position != -1 ?
                    TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands the current playlist to the manager through its static setter before sending the SAVE
     * intent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.action.SAVE", null,
                this, Radio52831_PlaylistManager.class);
        String filename = "Radio52831_playlist.json";
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filename);
        Radio52831_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs a service reference and a non-null playlist. A service with no playlist simply
        // gets newPlaylist. If the service's playlist is neither equal to this.playlist nor the
        // same playlist as newPlaylist, the method returns without changes. Callers assign
        // playlist before calling, so this.playlist is already newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's playlist has index 4, but item 4 is no longer the
                    // service's current item, and that item is found at index 2 of newPlaylist,
                    // first by object and then by uri, so newPlaylist's cursor moves to 2. If it
                    // is found neither way, index is -1 and the cursor is left as it is.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied, so the new object reports the same state
                // as the one it replaces.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String title = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio52831");
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back. Entries
     * appear only for a valid position. The track-info entry also needs a non-null item, and the
     * ringtone entry needs telephony as well as its flag.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // A position of -1 marks an item not created here, and such items go to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Only stores the pending item and shows the progress dialog; onPrepareDialog then
            // chooses and starts the loader task.
            case MENU_GROUP_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Ringtone, notification and alarm first need the system write-settings grant and then
            // storage permission; each step stores the position and continues with the next step
            // once its grant arrives.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveMediaWithPermission(REQUEST_CODE_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveMediaWithPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveMediaWithPermission(REQUEST_CODE_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, position);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                // Shares the track's now-playing text as plain text, falling back to the app name
                // when that text is empty. A missing playlist or item gives an error toast and no
                // share.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads the track and plays it when the download is done. The play request is
            // wrapped in a PendingIntent for the cache service to fire. It carries the index,
            // playlist id, manager prefix, title, and a second PendingIntent that reloads the
            // saved playlist. Each PendingIntent gets a new RequestCodes.next() code, because
            // PendingIntents that differ only in extras would otherwise match an existing one and
            // keep its old extras.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        int reqCode = RequestCodes.next();
                        String trackTitle = audioItem.title;

                        // Played by the audio service once the download has finished
                        intent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio52831_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio52831_PlaylistManager.createLoadIntent(this,
                                "Radio52831_playlist.json");
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                reqCode, intent, 0);

                        // Without a PendingIntent an error toast is shown, and the menu item still
                        // counts as handled.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the call directly; otherwise the same
                        // download, with autoplay and the pending play intent, is sent as a
                        // DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri,
                                    false, true, pendingIntent);
                        } else {
                            Intent svcIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                            svcIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                            svcIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT",
                                    pendingIntent);

                            startService(svcIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio52831");
                    }
                }
                break;

            // Queues the download without autoplay; when unbound, the fallback sends DOWNLOAD with
            // AUTOPLAY set to false.
            case MENU_GROUP_ENQUEUE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling has no intent fallback, so it does nothing while the cache service is
            // unbound.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_MEDIA_NOW:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio52831");
                break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing, so a menu opened on another row cannot pause or stop the running
            // track.
            case MENU_GROUP_PAUSE_MEDIA_NOW:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_STOP_MEDIA_NOW:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the running track the service also seeks to 0; for any other track only the
            // stored cache progress is reset, which needs the cache service. The list is redrawn
            // only if something was reset.
            case MENU_GROUP_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the cached file for the track, either directly or through a DELETE intent
            // when the cache service is unbound.
            case MENU_GROUP_DELETE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);

        }
        // Every handled group consumes the event, even when its checks failed and nothing
        // happened.
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If the grant is now present, the
     * pending request goes through saveMediaWithPermission again, which may still ask for storage
     * permission; otherwise the request is dropped. Every result also reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {  // requested write settings
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    saveMediaWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with the service's playback state. It returns whether any record changed,
     * and onPostExecute then redraws the list. Its activity field must be assigned before execute,
     * because every step reads through it; the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio52831 activity;

        @Override
        protected final Boolean doInBackground(Void... unused) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network checks are made once per pass, so a change in connectivity during
                // the loop is seen only by the next sync.
                boolean anyNetwork = NetworkState.isConnected();
                boolean wifiNetwork = NetworkState.isUnmetered();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, AudioItem.empty() is used so that no item
                    // counts as current.
                    AudioItem current = samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String source = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.audioCacheService.hasItem(source)) {
                                // Check cache state
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(source);
                                // An item marked downloaded loses the mark when there is no
                                // network, no file name, or no file at that name.
                                if (cacheItem.downloaded) {
                                    if (!anyNetwork || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !(new File(
                                            activity.audioCacheService.getFilePath(
                                                    cacheItem.fileName))).exists()) {
                                        // No cached file name or file does not exist
                                        activity.audioCacheService.setDownloaded(source,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state without the downloaded flag
                                    // either drops back to NONE under the same conditions or gets
                                    // the flag set, so state and flag agree; both outcomes count
                                    // as a change.
                                    if (!anyNetwork || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !(new File(
                                            activity.audioCacheService.getFilePath(
                                                    cacheItem.fileName))).exists()) {
                                        // No cached file name or file does not exist
                                        activity.audioCacheService.setStatus(source,
                                                CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(source,
                                                true);
                                    }
                                    changed = true;
                                }

                                // On an unmetered network, a QUEUED item that is downloadable and
                                // not a live stream goes back to the download queue. A PLAYING or
                                // STREAMING record that is not the service's current item in this
                                // playlist is marked STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (wifiNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(
                                                item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // Stop any unknown tracks that might be playing
                                    activity.audioCacheService.setStatus(source,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item takes its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service leaves the record unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState cacheState;
                                AudioCacheService audioCacheService = activity.audioCacheService;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    audioCacheService.setStatus(source, cacheState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                    audioCacheService.setStatus(source, cacheState);
                                    changed = true;
                                }
                            }

                        }
                    }
                } else {
                    // Check cache state
                    int count = activity.playlist.size();
                    // Without a service reference, only the downloaded flag and the DOWNLOADED
                    // state are reconciled, and playback statuses are left alone; an intact
                    // downloaded file is skipped and does not count as a change.
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String source = item.uri;
                            if (activity.audioCacheService.hasItem(source)) {
                                // Check cache state
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(source);
                                if (cacheItem.downloaded) {
                                    if (!anyNetwork || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !(new File(
                                            activity.audioCacheService.getFilePath(
                                                    cacheItem.fileName))).exists()) {
                                        // No cached file name or file does not exist
                                        activity.audioCacheService.setDownloaded(source,
                                                false);
                                    } else {
                                        continue;
                                    }
                                    changed = true;
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if (!anyNetwork || activity.audioCacheService == null
                                                || cacheItem.fileName == null
                                                || cacheItem.fileName.length() == 0
                                                || !(new File(
                                                activity.audioCacheService.getFilePath(
                                                        cacheItem.fileName))).exists()) {
                                            // No cached file name or file does not exist
                                            activity.audioCacheService.setStatus(source,
                                                    CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setDownloaded(source,
                                                    true);
                                        }
                                        changed = true;
                                    }
                                }

                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Binding callbacks for AudioService. On connect, the service reference is taken from the
     * binder, the UI is refreshed, and the time blinker starts if this playlist is paused. The
     * playlists are then reconciled, and a pending autoPlayTrack or autoPlayFirst request runs
     * afterwards.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; the reference it yields may be null, and the
            // checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this playlist with autoplay
                // off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // This activity and the adapter adopt the service's instance, so the list
                    // shows the service's cursor and state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // As in refreshList, an explicit track starts only when the service is stopped or
                // paused on another playlist, and the request is used up either way; autoPlayFirst
                // plays track 0 without that check.
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the cache service. On connect it switches to "audio_cache.dat" and then calls
     * mergeAndDelete with this activity's own cache file name, before the reference is used
     * anywhere else.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio52831_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A lost connection also drops playlistLoadTask, but audioCacheService keeps its
            // reference, so menu actions still call it instead of using the intent fallback.
            cacheBound = false;
            playlistLoadTask = null;
        }
    };


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Created with the activity, so posted work runs on the activity's thread; showTrackInfo and
     * the error paths post dialog and toast work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
     * service is playing this playlist, so playback of another playlist does not change this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
                String key = "com.mivorio.dev130378.app175220.extra.STATE";
                String value = intent.getStringExtra(key);
                intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(value);
                switch (playbackState) {
                    // Stopped resets the seek bar and time and shows the play button. It stops the
                    // blinker with the time left visible, and clears the title unless the title
                    // already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the new track's text, shows the pause button at once, and
                    // resets the seek bar and time for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());

                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Paused keeps the last position on screen and lets the blinker flash it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text follows position broadcasts even without a seek bar; the seek bar
                // moves only once it has been looked up.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A non-empty text is blanked while the
                // service is stopped and the title is not already no_track, which matches the
                // Stopped case.
                String text = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; TRACK_CHANGED matches none of the
                // branches. A message replaces the title, and a missing message leaves the title
                // unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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
            if (!"com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the new playlist with
     * repeat off and the saved shuffle order, pass it to the service, and refresh the list.
     * NOT_LOADED starts an expansion. ERROR with ERROR_EXPANDING stops the refresh spinner, and
     * SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the same playlist as the old one, and only then is the service switched to
                // the new object below.
                boolean isActivePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist loadedPlaylist;
                loadedPlaylist = Radio52831_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters: the service's cursor is carried over first, then the list
                    // is rebuilt, and only then is the loaded playlist saved back through the
                    // manager.
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();
                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshing afterwards lets the controls pick up the service's state for the
                    // new object, and it restarts the blinker if playback is paused.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so one is built from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Works as for LOADED, but the playlist is not saved again, because expandPlaylist
                // already asked the manager to save after expanding; the spinner stops even when
                // no playlist came back.
                boolean isPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist loaded;
                loaded = Radio52831_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING has an effect; saving and loading errors are ignored. A
                // missing STATUS extra skips the switch, and valueOf throws on an unknown status
                // name.
                String key = "com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS";
                String value = intent.getStringExtra(key);
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reschedules itself every second while the service is playing, moving the seek bar and the
     * time text, and stops rescheduling once playback stops. A position of -1 shows 0:00. It
     * reposts on the seek bar when one exists, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Blinks the elapsed time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            // Only flips visibility; the receivers set the time back to VISIBLE when playback
            // stops, prepares or plays.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Pause is shown only when playing and the service holds this playlist; otherwise play is
     * shown, so the two buttons always take opposite visibilities.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Setup runs in this order: the controls are inflated into the stub and wired, the list is
     * created, saved state is restored, and then the playlist is obtained. Saved state must come
     * before the playlist step, because showingTrackInfo and the pending item decide the maximum
     * age of the load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio52831_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of an
            // override.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        // The layout must contain the recycler view; this method and several handlers use it
        // directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // showing becomes true for a restored open dialog or for a pending fetch, and either one
        // makes the load below ask for a maximum age of 0.
        boolean showing = false;
        if (savedInstanceState != null) {
            boolean state = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            if (state) {
                showing = true;
            }
            showingTrackInfo = state;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);

            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                showing = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);

            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            String text = savedInstanceState.getString(STATUS_TEXT_KEY);
            statusText = text;
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An absent extra gives -1, which means no autoplay.
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            autoPlayTrack = trackIndex;
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;

        // If the manager is already loading or expanding, no new request is made, and the result
        // arrives by broadcast. A fresh start still decides expandability and the refresh item,
        // and an expansion in progress shows the spinner.
        if (Radio52831_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio52831_track_types, R.array.Radio52831_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio52831_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Otherwise an expandable playlist is loaded through the manager, while a fixed one is
            // built directly from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio52831_track_types, R.array.Radio52831_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at once while track info is pending, else accept a day-old playlist
                loadPlaylist((!showingTrackInfo && !showing) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The expander reads the track files, titles, descriptions and types from the four
                // resource arrays, which are expected to describe the same tracks in the same
                // order.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio52831/radio_playlist_175220_130378_52831";
                expander = expander.addTracks(this, R.array.Radio52831_track_files, R.array.Radio52831_track_titles, R.array.Radio52831_track_descriptions, R.array.Radio52831_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The rotation is kept in the rotation field; it stays -1 if no display is returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    private int rotation = -1;

    /**
     * The inflated track-info content, replaced each time the dialog is created; onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Creates the managed dialogs on first show. Closing the info dialog with OK or cancel clears
     * showingTrackInfo, so it is not reopened after a restart. Cancelling the progress dialog
     * cancels the fetch, clears the pending item and removes the dialog, but only when a task is
     * running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater;
        switch (id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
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

            case DIALOG_PROGRESS_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingLoaderTask != null) {
                            pendingLoaderTask.cancel(true);
                            pendingLoaderTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before every show. The info dialog is filled from the trackInfo fields, and each
     * optional row is hidden when its text is empty. Showing the progress dialog starts the fetch:
     * a live stream uses a StreamInfoTask, an asset an AssetTrackInfoTask, and any other item a
     * RemoteTrackInfoTask, and each is recorded in pendingLoaderTask.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                TextView titleTextView;
                TextView textView;
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            // A null or empty title shows the track_has_no_title string.
                            String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle : getString(R.string.track_has_no_title);
                            titleTextView.setText(title);
                        }

                        // The artist, album, year, trackInfoShoutcast and description rows each
                        // have a heading, a divider line and a text, and the three are shown or
                        // hidden together.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                String artist = trackInfoArtist;
                                textView.setText(artist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                String album = trackInfoAlbum;
                                textView.setText(album);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                String year = trackInfoYear;
                                textView.setText(year);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied in a posted runnable, so it
                                // runs after the new text has been laid out.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                    }
                }
                break;

            case DIALOG_PROGRESS_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            String url = trackItem.uri;
                            pendingTrackItem = trackItem;
                            // A live stream gets its info from a stream task. This runs only when
                            // the stream's URI differs from lastBadHtml, the last stream whose
                            // page could not be read. A stream that just failed goes straight to
                            // the dialog with TrackInfo.empty(), so it is not fetched again.
                            TrackInfoResultListener resultListener = new TrackInfoResultListener(this, trackItem);
                            StreamInfoTask streamTask = new StreamInfoTask(resultListener);
                            resultListener.task = streamTask;
                            pendingLoaderTask = streamTask;
                            streamTask.execute(new String[] {url});
                        } else {
                            showTrackInfo(trackItem, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        MetadataLoadListener loadListener = new MetadataLoadListener(this, trackItem);

                        if (trackItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(loadListener);
                            pendingLoaderTask = assetTask;
                            try {
                                String uri = trackItem.uri;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder "radio" and uri "a.mp3" open "radio/a.mp3" from the
                                // assets. If opening fails, the pending state is cleared and the
                                // dialog falls back to the playlist's own info through
                                // TrackInfoErrorRunnable.
                                String prefix = playlist != null ? playlist.folder : null;
                                if (prefix != null && !"".equals(prefix)) {
                                    uri = prefix + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingLoaderTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, trackItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(loadListener);
                            pendingLoaderTask = remoteTask;
                            remoteTask.execute(new String[] {trackItem.uri});
                        }
                    }
                } else {
                    // With no pending item, the handler removes the progress dialog and shows an
                    // error toast.
                    if (handler != null) {
                        handler.post(new ToastErrorRunnable(this));
                    }
                    Analytics.trackEvent("Radio",
                            "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds the options menu from flags set earlier: the share item is either forced into the
     * toolbar or removed, and the refresh item is kept only when needRefreshAction is set. A
     * spinner requested before the menu existed is shown now that refreshMenuItem has been found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
       return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. Shuffle items set the order and still reach the base class, as do
     * repeat items without a playlist and unknown ids. Refresh saves the list position before
     * expanding the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean processed = true;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String title = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio52831");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(shuffleMode, null);
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(shuffleMode, null);
                processed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.share:
                // Share text prefers the service: its now-playing text wrapped in listening_to,
                // plus the uri for a remote item, where the no_track text counts as empty. For
                // example, "Song" on a remote stream becomes the listening_to text, a space, and
                // the uri. Without a track in the service, the playlist's current item goes
                // through getNowPlayingText. If everything is empty, the app name is shared.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    } else {
                        nowPlaying = "";
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                    shareText = nowPlaying;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            default:
                processed = false;
                break;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Track index requested by the launch intent, or -1 when none; it is used up by refreshList or
     * onServiceConnected, whichever first runs with both a playlist and a service reference.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Binds AudioService with a START intent unless it is bound or already binding, registers the
     * three local receivers, and refreshes the controls. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START");
            intent.setClass(this, AudioService.class);

            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio52831.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * On return to the screen, an expandable playlist is re-synced from the manager's saved
     * status: EXPANDED triggers a new expansion, and SAVED triggers a load that accepts a file up
     * to a day old; other statuses do nothing. Ads are refreshed only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio52831_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy with one, cancels the cache sync,
     * unbinds the service and clears both binding flags. It also unregisters the receivers, drops
     * the cached title and seek bar views, and collapses the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio52831_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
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
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any track-info fetch and drops the service reference before the base class is torn
     * down.
     */
    @Override
    protected void onDestroy() {
        if (pendingLoaderTask != null) {
            pendingLoaderTask.cancel(true);
            pendingLoaderTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Mirrors the restore in onCreate. The scroll offset is read from the live dialog only while
     * it is open; otherwise no offset is stored, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets retainingConfig before delegating; onPause resets it to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Play gives the service this playlist and sends its current index, or 0 without a playlist.
     * Previous and next go to the service only while it plays this playlist; otherwise they just
     * move the local cursor and redraw the list. Shuffle toggles and repeat cycles, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                startService(intent);

                String eventName = getEventName();
                String title = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio52831");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String toast = getString(R.string.audio_shuffle_is_on);
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, toast);
            } else {
                String toast = getString(R.string.audio_shuffle_is_off);
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, toast);
            }
        } else if (id == R.id.indicator_repeat) {
            // The button cycles from the playlist's current repeat mode to the next one.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                // The cycle runs from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
                // playlist it starts from OFF.
                case OFF:
                    String toast = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toast);
                    break;

                case ONE_TRACK:
                    toast = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toast);
                    break;

                case ALL_TRACKS:
                    toast = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toast);
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Closes the progress dialog and reports that the selected item could not be found.
     */
    class ToastErrorRunnable implements Runnable {

        Radio52831 activity;

        ToastErrorRunnable(Radio52831 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
            Toast.makeText(activity,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passing null to showTrackInfo takes its fallback branch: the item's own title and
     * description, with no server status lines.
     */
    class TrackInfoErrorRunnable implements Runnable {

        Radio52831 activity;
        AudioItem item;

        TrackInfoErrorRunnable(Radio52831 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Fall back to the info the playlist already has
            activity.showTrackInfo(item, null);
        }
    }

    /**
     * Callback for stream info. Its task field is set right after construction, so the result can
     * be matched against pendingLoaderTask.
     */
    class TrackInfoResultListener implements TrackInfoTask.Callback {
        Radio52831 activity;
        AudioItem item;
        // The task it listens to; only its result is shown while it is the pending one
        StreamInfoTask task;

        TrackInfoResultListener(Radio52831 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // Results from a task that is no longer pending, because it was cancelled or replaced,
            // are dropped.
            if (task != null && task == activity.pendingLoaderTask) {
                // Null and TrackInfo.empty() both count as a failed read. The stream URI is stored
                // so the next track-info request for the same stream skips the network fetch.
                if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                    // Remember the stream whose 7.html could not be read
                    activity.lastBadHtml = item.uri;
                }
                activity.showTrackInfo(item, trackInfo);
            }
        }
    }

    /**
     * Callback for the asset and remote metadata tasks. A result is shown directly. A null result
     * or a load error clears the pending state and shows the fallback through
     * TrackInfoErrorRunnable. Unlike the stream listener, it does not check whether its task is
     * still the pending one.
     */
    class MetadataLoadListener implements TrackInfoTask.Callback {
        Radio52831 activity;
        AudioItem item;

        MetadataLoadListener(Radio52831 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            if (trackInfo != null) {
                activity.showTrackInfo(item, trackInfo);
            } else {
                activity.pendingLoaderTask = null;
                activity.pendingTrackItem = null;
                activity.handler.post(new TrackInfoErrorRunnable(activity, item));
            }
        }

        public void onTrackInfoLoadError(String uri) {
            activity.pendingLoaderTask = null;
            activity.pendingTrackItem = null;
            activity.handler.post(new TrackInfoErrorRunnable(activity, item));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground, so
     * that refreshList can restore the scroll position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Request codes 1 to 3 choose the ringtone type, and pendingRingtoneType supplies the track
     * position. An empty result array means the request was interrupted, and nothing is set. The
     * pending fields are cleared for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                                @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * A topColor of -1 leaves the controls' background unchanged; theVeryTopColor goes to
     * applyToolbarColors, where -1 means the theme's colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int topColor, int theVeryTopColor) {
        if (topColor != -1) {
            toolbarSwatchColor = topColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(theVeryTopColor);
    }
}
