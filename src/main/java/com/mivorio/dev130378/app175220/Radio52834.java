/*
 * Drives a radio playlist screen: it builds the track list from resource arrays or has
 * Radio52834_PlaylistManager load, expand and save it, shows it in a RecyclerView, and controls
 * playback in the bound AudioService by sending it action intents. onStart binds the service and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them, so broadcast
 * updates reach the screen only between those two calls. Row context menus lead to track info
 * dialogs filled by background tasks, to ringtone setting after settings and storage permission
 * checks, to sharing and to cache downloads.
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
 * refreshPlaylistView passes this activity to the AudioListAdapter constructor, which is how the
 * adapter's track click and track menu callbacks reach onTrackClick and onCreateTrackMenu.
 * onCreate registers it as the click listener for the play, pause and stop buttons.
 */
public class Radio52834 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackMenuListener {
    private static boolean enabled = true;

    /** The index for the track to auto-play (corresponds to an item in the current playlist) **/
    private int autoPlayTrack = -1;

    /**
     * Whether we need to auto-play a track, but haven't started to do so yet
     * (typically because we're waiting for the
     * AudioService connection or playlist to be ready)
     **/
    private boolean autoPlayPending;

    /** The track info being retrieved, if any **/
    AudioItem pendingItem;

    /** The task that populates the track info **/
    TrackInfoTask trackInfoTask;

    /** The last bad track HTML we found **/
    volatile String lastBadHtml;

    /**
     * The list shown in the RecyclerView. It is built in onCreate for a fixed list, replaced by
     * the loaded or expanded list from Radio52834_PlaylistManager, and swapped for the service's
     * own instance in onServiceConnected when both describe the same playlist, so a reference read
     * earlier can go stale.
     */
    private Playlist playlist;
    /** Whether the playlist can be expanded and refreshed **/
    private boolean playlistExpandable;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays null until
     * the first connection, and most handlers check it before sending intents, so taps made before
     * the bind completes do nothing.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while null and set back to null after unregistering in onStop,
     * which keeps a second onStart from registering a duplicate receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set true in onServiceConnected and false in onServiceDisconnected or after onStop unbinds;
     * playTrack binds again only while it is false.
     */
    private boolean serviceBound = false;

    /**
     * Set true whenever bindService is called, so onStart does not start a second bind while the
     * first connection is still pending. onStop resets it together with serviceBound, but only
     * when the service was bound.
     */
    private boolean serviceBinding = false;

    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop; while it
     * is null, progressUpdater and POSITION_CHANGED update only the time text.
     */
    private SeekBar seekBar;

    /** The view showing the current track's time **/
    private TextView timeCurrentView;

    /**
     * Cached button views, filled lazily in onCreate and updatePlayControls so later calls skip
     * findViewById.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Obtained in onCreate, before onStart registers the receivers with it, so all three receivers
     * hear only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /** Whether the current time is hidden in the current blink cycle **/
    private boolean timeHidden = false;

    /** Blinks the current time while playback is paused **/
    private Blinker blinker = new Blinker(new Runnable() {

        // Each call flips the time view between visible and invisible, so repeated calls from the
        // Blinker make it blink. Starting from timeHidden false, the first call hides the view and
        // sets timeHidden to true, and the second call shows it again.
        @Override
        public void run() {
            // When the time view has not been found yet nothing changes, including timeHidden.
            if (timeCurrentView != null) {
                if (timeHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    /** Whether we're allowed to set the ringtone (off by default) **/
    private boolean ringtoneAllowed = false;
    /** Whether we're allowed to set the notification sound (off by default) **/
    private boolean notificationAllowed = false;
    /** Whether we're allowed to set the alarm sound (off by default) **/
    private boolean alarmAllowed = false;
    /** Whether we're allowed to share tracks (on by default) **/
    private boolean shareAllowed = true;
    /** Whether we should show the Share button in the action bar (on by default) **/
    private boolean shareIconShown = true;

    /** The AudioCacheService we're connected to, if any **/
    private AudioCacheService cacheService;

    /**
     * Cancelled with interruption and cleared in onStop, so a sync running in the background ends
     * at its next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;

    /** Whether we're bound to the AudioCacheService **/
    private boolean cacheBound;

    /**
     * Cleared when the cache service connection drops in cacheConnection.
     */
    private CacheTask shoutcastLoader;

    /**
     * Both receivers follow the same lifecycle as audioServiceReceiver: registered in onStart
     * while null, unregistered and cleared in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The last text handed to setTrackTitle, kept even when the title view is missing. It is saved
     * as StatusText and written back to the title in onCreate, and the Stopped and now-playing
     * handlers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /** Whether to start the progress bar spinning once the action is ready **/
    private boolean startProgressWhenReady;

    /** The view containing the text and fields for the track info dialog **/
    private View trackInfoView;

    /** The track info text fields **/
    String trackInfoTitle, trackInfoAlbum,
            trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;

    /** The scroll position (Y) of the scrollview in the track info **/
    int trackInfoScrollY;

    /** True to show the track info dialog **/
    boolean showingTrackInfo;

    /** The player mode supported by this activity **/
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Whether we need to show the Refresh action, and may need to start the
     * progress bar spinning
     **/
    private boolean needRefreshAction;

    /** The Refresh action item, if it's shown **/
    private MenuItem refreshItem;

    /** The toolbar's theme color **/
    private int toolbarColor;

    /**
     * The toolbar's title text color, calculated to be optimally visible atop
     * toolbarColor
     **/
    private int primaryColor = -1 & ~(1 << 29);

    /**
     * The toolbar's accent text color, calculated to be optimally visible atop
     * colorBackground and colorPrimary
     **/
    private int accentColor = -1 & ~(1 << 29);

    /**
     * Returns the "listening to" text for {@code item}, suitable
     * for showing to the user.
     * 
     * @param item
     * @return The "listening to" text with the item's title (and album, group
     *         and artist, if available)
     */
    private String describeTrack(AudioItem item) {
        // Starting from an empty description means a null item still yields the listening_to text,
        // formatted with an empty string.
        String desc = "";
        if (item != null) {
            desc = item.title;
            // With no title the uri stands in, and the album, year, artist and remote uri suffix
            // are all skipped; a null or empty uri leaves the description empty.
            if (desc == null || desc.length() <= 0) {
                String title = item.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                }
                desc = title;
            } else {
                String albumStr = item.album;
                String groupStr = item.year;
                String artistStr = item.artist;
                // Null and empty strings count the same, so a field appears only when it has at
                // least one character.
                boolean hasAlbum = albumStr != null && albumStr.length() > 0;
                boolean hasGroup = groupStr != null && groupStr.length() > 0;
                boolean hasArtist = artistStr != null && artistStr.length() > 0;
                // The present fields are joined with a comma and a space inside one pair of
                // parentheses, in album, year, artist order. For title Song, album Live, no year
                // and artist Band the result is Song (Live, Band).
                if (hasAlbum || hasGroup || hasArtist) {
                    desc = desc + " (";
                    if (hasAlbum) {
                        desc = desc + albumStr;
                        if (hasGroup) {
                            desc = desc + ", " + groupStr;
                        }
                        if (hasArtist) {
                            desc = desc + ", " + artistStr;
                        }
                    } else if (hasGroup) {
                        desc = desc + groupStr;
                        if (hasArtist) {
                            desc = desc + ", " + artistStr;
                        }
                    } else if (hasArtist) {
                        desc = desc + artistStr;
                    }
                    desc = desc + ")";
                }
                // Remote items get their uri appended after a space, so shared text for a remote
                // track carries the item's uri.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + item.uri;
                }
            }
        }
        // The finished description is the single format argument of the listening_to string
        // resource.
        return getString(R.string.
                listening_to, desc);
    }

    /**
     * Sets {@code itemIndex} in the current playlist as the ringtone of
     * {@code ringtoneType}.
     * 
     * Shows a toast message if the ringtone can't be set.
     * 
     * @param itemIndex The index of the track to set. The item must exist in the
     *            current playlist.
     * @param ringtoneType Ringtone type to set
     * @see RingtoneManager#TYPE_RINGTONE
     * @see RingtoneManager#TYPE_NOTIFICATION
     * @see RingtoneManager#TYPE_ALARM
     */
    private void setRingtoneOfType(int itemIndex, int ringtoneType) {
        // Setting a sound needs mounted external storage; otherwise the toast names the ringtone
        // type through getRingtoneTypeName.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            if (playlist != null) {
                // isValidIndex guards getItem, so a stale or out-of-range index leads to the
                // could-not-get-item toast instead of an exception.
                AudioItem item = playlist.isValidIndex(itemIndex)
                        ? playlist.getItem(itemIndex)
                        : null;
                if (item != null) {
                    // Live stream items are refused first, with a toast that names the ringtone
                    // type.
                    if (item.type.isLiveStream()) {
                        String failMessage = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this,
                                failMessage,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneRadio()
                            && ringtoneType == RingtoneManager.
                            TYPE_RINGTONE) {
                        // A device whose TelephonyManager reports no phone type cannot take a
                        // ringtone, but notification and alarm sounds still go ahead.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is handed to SetRingtoneService with the item, the playlist folder
                    // and the type as extras. SetRingtoneReceiver is registered in onStart for
                    // that service's RINGTONE_SET and ERROR actions.
                    Intent ringtoneIntent = new Intent(this,
                            SetRingtoneService.class);
                    ringtoneIntent.putExtra(
                            "com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra(
                            "com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra(
                            "com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String failMessage = getString(
                    R.string.
                    unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, failMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the user-visible name of {@code ringtoneType}.
     * 
     * @param ringtoneType One of the RingtoneManager types
     * @return The name of the ringtone type
     * @throws IllegalArgumentException if the type isn't supported
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to their label strings. Callers in this class pass
        // only those three constants, so the exception branch is not reached from here.
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Loads a saved playlist and refreshes the UI when finished.
     */
    private void loadPlaylist(long maxAge) {
        // Sends the file name and a maximum age in milliseconds to the manager service; callers
        // pass 0 or DateUtils.DAY_IN_MILLIS. The result comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver answers the latter by
        // expanding the list from resources.
        Intent loadIntent = new Intent(
                "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.action.LOAD", null,
                this, Radio52834_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME",
                "Radio52834_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Updates the play and pause controls based on whether {@code isPlaying}
     * is set and our playlist is the active one.
     * 
     * @param isPlaying Whether we're playing
     */
    private void updatePlayControls(boolean isPlaying) {
        // The pause button shows only when the service is playing our own playlist; if it is
        // playing another screen's list, this screen still offers play.
        boolean playing = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play and pause swap through GONE rather than INVISIBLE, so only one of them takes up
            // space in the control bar.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Populates the track info and displays the info dialog.
     * 
     * @param item The item being retrieved
     * @param info The resulting track info
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Clearing the task and pending item first means a state save after this point no longer
        // records GettingTrackInfo, so a recreated activity does not restart the lookup.
        trackInfoTask = null;
        pendingItem = null;
        // The work is posted to the handler created with the activity, so the dialog calls and
        // field writes run on that handler's looper whichever thread delivers the callback; with
        // no handler nothing is shown.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog, id 3, is removed rather than dismissed, so
                    // onCreateDialog builds a fresh one with a new cancel listener next time.
                    removeDialog(3);
                    // TrackInfo.empty() is compared by reference, so only that exact instance or
                    // null counts as no info. Then the title is the item title alone and the
                    // stream status text is emptied, which onPrepareDialog turns into a hidden
                    // section.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lfString = System.
                                getProperty("line.separator");
                        // A song title goes below the item title after a blank line: item title
                        // Morning FM and song title Tune give Morning FM, an empty line, then
                        // Tune.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lfString +
                                    lfString + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero status counts as online. The five lines that follow each
                        // come from a formatted resource, joined by the system line separator, and
                        // appear in the dialog in this order.
                        trackInfoShoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lfString
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + lfString + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + lfString + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + lfString + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    // Artist, album and year are blanked here, so those three sections stay hidden
                    // in the info dialog shown by this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The stored scroll position is reset so a new track's description starts at
                    // the top; onPrepareDialog scrolls to this value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the views only while it is set.
                    showDialog(2);
                    // The label depends on whether the item's uri still differs from lastBadHtml,
                    // which the stream callback sets before calling here when the lookup came back
                    // empty.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewBadHtml(item.uri)
                                    ? "Valid 7.html"
                                    : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Sets {@code mode} as the shuffle mode, with an optional message shown to
     * the user.
     * 
     * @param mode The mode to set
     * @param message The optional message to show to the user, may be null or empty
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is set on both the local list and the service's list, which may be different
        // objects, then stored by enum name under PLAYLIST_MODE, which getPlaylistMode reads back
        // first.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist listFromService = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (listFromService != null) {
            listFromService.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE",
                        mode.name());
                // commit writes the preference to storage before returning.
                ed.commit();
            }
        }
        // Menu choices pass null and get no toast; the shuffle and repeat indicators pass a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets {@code mode} as the repeat mode, with an optional message shown to
     * the user.
     * 
     * @param mode The mode to set
     * @param message The optional message to show to the user, may be null or empty
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, repeat is pushed to the service through setRepeatMode and stored under
        // REPEAT_MODE. A newly loaded or expanded playlist is reset to RepeatMode.OFF in
        // PlaylistManagerReceiver.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE",
                        mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks whether the HTML has been marked bad.
     * 
     * @param html The HTML
     * @return true if the HTML hasn't been marked bad yet
     */
    private boolean isNewBadHtml(String html) {
        // A null uri never counts as new, and while lastBadHtml is null every non-null uri does.
        // Only the single most recent empty stream lookup is remembered, so a second bad stream
        // replaces the first.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Returns true if {@code fileName} names a file that exists in the audio
     * cache.
     * 
     * @param fileName The cached file's name
     * @return true if the cached file exists
     */
    private boolean cachedFileExists(String fileName) {
        // Checks run cheapest first: a missing cache service or an empty name returns false
        // without touching storage; otherwise the path comes from the cache service and the file
        // system is asked whether it exists.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Displays the Write Settings confirmation dialog, which leads the user to
     * the system settings screen on confirmation.
     * Prior to displaying the dialog, sets pendingRequestCode and
     * pendingItemIndex.
     * 
     * @param requestCode The settings being written (ringtone, notification
     *            sound, etc.)
     * @param itemIndex The index of the track to write
     */
    private void showWriteSettingsDialog(int requestCode, int itemIndex) {
        // The pending code and index are stored before the dialog appears because the answer comes
        // back later through onActivityResult, which reads them to resume.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system write-settings screen opens for this package with
                                // request code 50, the same code onActivityResult checks.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev130378.app175220"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button clear the pending values, and the cancel
                            // listener below does the same, so a declined request leaves nothing
                            // to resume.
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Displays a confirmation dialog with the given message and OK/Cancel
     * buttons.
     * 
     * @param message The message to be displayed
     * @param listener The button listener
     * @param cancelListener The cancel listener
     */
    private void showConfirmDialog(String message,
            android.content.DialogInterface.OnClickListener listener,
            android.content.DialogInterface.OnCancelListener cancelListener) {
        // The one listener serves both buttons and tells them apart by its which argument;
        // cancelListener covers the dialog being cancelled without a button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,
                listener).setNegativeButton(android.R.string.cancel,
                        listener).setOnCancelListener(cancelListener).create().show();
    }

    /** The requestCode pending a permission result **/
    private int pendingRequestCode = -1;
    /** The item index pending a permission result **/
    private int pendingItemIndex = -1;
    /** A toast to reuse when showing short messages **/
    private Toast toast = null;

    /**
     * Shows {@code message} in a toast to the user. Automatically creates
     * {@code toast} if it doesn't already exist.
     * 
     * @param message The text to show
     */
    private void showToast(String message) {
        // Null or empty messages are dropped. The single toast is created lazily with empty text
        // and then given each message, so messages reuse one Toast object rather than creating a
        // new one each time.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Created while the activity object is constructed, so it posts to the looper of the thread
     * that built the activity; showTrackInfo and the dialog error paths post through it.
     */
    private Handler handler = new Handler();

    /**
     * Sets the text and image colors of the primary activity UI elements
     * according to {@code textColor}.
     * 
     * @param textColor The textColor to use; if -1, then derives it from the
     *            toolbar theme if one is set.
     */
    private void applyThemeColors(int textColor) {
        // A textColor of -1 means derive it from the toolbar theme. When there is no toolbar theme
        // either, primaryColor keeps its previous value, at first the field's initial value.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(
                    this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getThemeColor(
                        this, toolbarTheme);
                textColor = ThemeUtils.getTextColor(textColor);
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        // The accent starts equal to the primary color and is recalculated against the toolbar
        // theme color when a theme exists. The local toolbarColor below shadows the field, which
        // only onToolbarSwatchReady sets.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(
                this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarColor = ThemeUtils.getThemeColor(this,
                    toolbarTheme);
            accentColor = ThemeUtils.getAccentColor(toolbarColor,
                    primaryColor);
        }
        // SRC_IN tinting keeps each icon's shape and fills it with primaryColor; play, pause and
        // stop are tinted, and the title and time text take the same color.
        ImageView button = (ImageView) findViewById(R.id.
                play);
        if (button != null) {
            button.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.
                track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        // This local shadows the timeCurrentView field and does not fill it; setTimeText does that
        // lookup.
        final TextView timeCurrentView = (TextView) findViewById(
                R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.
                stop);
        if (button != null) {
            button.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings the cache status of the playlist's tracks in line with the
     * cached files and the current playback state.
     * 
     * @see AudioCacheService#setStatus(String, CacheItem.CacheState)
     */
    final class CacheSyncTask extends AsyncTask {

        /** The activity whose playlist is checked **/
        Radio52834 radio;

        /**
         * Walks every playlist item in order and reconciles the cache records with the files on
         * storage and with what the service is playing, returning whether any record changed so
         * onPostExecute knows to redraw the list. With no service bound only the file checks run.
         */
        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;
            if (radio.playlist != null && radio.cacheService != null) {
                // Storage readability and download permission are read once, before the loop, so
                // every item is judged against the same state.
                boolean downloadDirExists = NetworkState.isStorageReadable();
                boolean downloadOK = NetworkState.isDownloadAllowed();
                AudioService actService = radio.audioService;
                if (actService != null) {
                    // When the service is playing some other list, currentItem becomes
                    // AudioItem.empty(), so no item here is treated as the playing one.
                    boolean currentPlaylist = radio.playlist.isSamePlaylist(
                            actService.getPlaylist());
                    AudioItem currentItem = currentPlaylist
                            ? actService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistTrackCount = radio.playlist.size();
                    for (int position = 0; position < playlistTrackCount; position++) {
                        // Checked per item so a cancel from onStop ends the walk at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(
                                position);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsPlaying = item.matches(currentItem);
                            if (radio.cacheService.hasItem(url)) {
                                CacheItem info = radio.cacheService.getItem(
                                        url);
                                // Two mismatches are repaired: a record flagged downloaded whose
                                // file is gone loses the flag, and a record in the DOWNLOADED
                                // state without the flag gains it if the file exists or drops to
                                // NONE if not. With storage unreadable, valid is false for every
                                // file, so every downloaded flag is cleared.
                                if (info.downloaded) {
                                    boolean valid = downloadDirExists
                                            && radio.cachedFileExists(info.fileName);
                                    if (!valid) {
                                        radio.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = downloadDirExists
                                            && radio.cachedFileExists(info.fileName);
                                    if (valid) {
                                        radio.cacheService.setDownloaded(url, true);
                                    } else {
                                        radio.cacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status is read from the info object fetched before the updates
                                // above.
                                CacheItem.CacheState status = info.state;
                                // Queued items are enqueued again only when downloads are allowed,
                                // the item is downloadable and it is not a live stream.
                                if (downloadOK && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            radio.cacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !itemIsPlaying)) {
                                    // A PLAYING or STREAMING record for an item that is not the
                                    // service's current item in this list is left over from
                                    // earlier playback, and it is set to STOPPED.
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes STREAMING or PLAYING from the service while
                            // it plays, or PAUSED; a stopped service leaves its record unchanged.
                            if (currentPlaylist && itemIsPlaying) {
                                if (actService.isPlaying()) {
                                    if (actService.isStreaming()) {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (actService.isPaused()) {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service no item can be the playing one, so only the
                    // downloaded-flag and file checks from the branch above are repeated.
                    int playlistTrackCount = radio.playlist.size();
                    for (int position = 0; position < playlistTrackCount; position++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(
                                position);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.cacheService.hasItem(url)) {
                                CacheItem info = radio.cacheService.getItem(
                                        url);
                                if (info.downloaded) {
                                    boolean valid = downloadDirExists
                                            && radio.cachedFileExists(info.fileName);
                                    if (!valid) {
                                        radio.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = downloadDirExists
                                            && radio.cachedFileExists(info.fileName);
                                    if (valid) {
                                        radio.cacheService.setDownloaded(url, true);
                                    } else {
                                        radio.cacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because this raw AsyncTask hands an Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task or an unchanged cache leaves the list alone; otherwise the whole
            // adapter is redrawn, since any number of rows may have changed.
            Boolean changedResult = (Boolean) result;
            if (!isCancelled()) {
                if (changedResult && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Negative positions from the adapter are ignored; otherwise the track plays through playTrack
     * and a Play event is logged.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio52834");
    }

    /**
     * Returns a snippet suitable for use as an event name.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Every menu item uses the row position as its item id and a group id as the action, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Nothing is added for an invalid position, and the info entry needs a non-null item.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.
                        audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.
                        audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check setRingtoneOfType
            // makes later.
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1, position,
                        0, R.string.
                        audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2,
                        position, 0,
                        R.string.
                        audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.
                        audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.
                        audio_context_menu_share);
            }
        }
    }

    /**
     * Analytics label, the same string resource as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.
                Radio52834_activity_title);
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
     * Static, so all instances of this activity share one configuration object for the parent
     * reachability check.
     */
    private static MivorioActivity.ActivityConfig parentChecker = new MivorioActivity.ActivityConfig();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is delegated to the shared parentChecker with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = parentChecker.isReachable(
                this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by showWriteSettingsDialog. The result
     * code is ignored and canWriteSettings is asked again; when access is now granted and a
     * request is pending, the ringtone flow resumes at the storage permission step, otherwise the
     * pending values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneAfterPermission(pendingRequestCode,
                            pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play, pause and stop need the bound service and do nothing without
     * it, while previous and next fall back to moving the local list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // The service is given this screen's list before the play intent so it plays from it,
            // starting at the list's current index, or 0 when there is no list; the player type 3
            // set on the service is also sent as an extra.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio52834");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When our list is the service's list the service moves to the previous track;
            // otherwise only the local current index moves and the rows are redrawn, with no
            // playback started.
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as previous; the local move passes AdvanceReason.MANUAL.
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.
                            MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
            // the two, with a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.
                                audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.
                                audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
            // cycle starts from OFF, so each tap sets single-track repeat in the service and
            // preferences only.
            Playlist.RepeatMode repeatMode = playlist != null
                    ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.
                                    repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.
                                    repeating_all_songs));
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateTrackMenu and the group id picks the
        // action; -1 marks an item not built there, which goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 double as the request codes that setRingtoneAfterPermission and
            // onRequestPermissionsResult use. With write-settings access the flow goes straight on
            // to the storage check; without it the user is first sent to the system screen.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, index);
                    } else {
                        showWriteSettingsDialog(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, index);
                    } else {
                        showWriteSettingsDialog(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, index);
                    } else {
                        showWriteSettingsDialog(3, index);
                    }
                }
                return true;
            // Share builds its text with describeTrack, falling back to the app name when that
            // text is empty, and starts a text/plain ACTION_SEND.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(
                                                this, appNameResId));
                            }
                            shareIntent = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                    android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.
                                    error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            // The item is parked in pendingItem and progress dialog 3 is shown; onPrepareDialog
            // then picks and starts the lookup task for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download and play: for a downloadable, non-live item the cache service gets the uri
            // with a PendingIntent for a PLAY intent carrying the index, player type, playlist id,
            // manager prefix, optional title, and a second PendingIntent that loads the saved
            // playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh code from RequestCodes.next(), so
                        // Android does not match it with an earlier PendingIntent built from an
                        // equal intent.
                        int autoplayCode = RequestCodes.next();

                        Playlist curList = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent(
                                "com.mivorio.dev130378.app175220.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                        if (curList != null) {
                            playIntent.putExtra(
                                    "com.mivorio.dev130378.app175220.extra.PLAYLIST_ID",
                                    curList.id);
                        }
                        playIntent.putExtra(
                                "com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio52834_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);
                        }
                        Intent playlistIntent = Radio52834_PlaylistManager
                                .createLoadIntent(this, "Radio52834_playlist.json");
                        playIntent.putExtra(
                                "com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), playlistIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this,
                                autoplayCode, playIntent, 0);
                        if (intent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent with the uri, the autoplay flag and the PendingIntent as
                            // extras.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, intent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            }
                            // break leads to the Play analytics event after the switch; a null
                            // PendingIntent falls through to the error toast instead.
                            break;
                        }
                        Toast.makeText(this,
                                R.string.
                                error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                }
                return true;
            // Queues a download without autoplay, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the choice is consumed and
            // nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Both ids play the track and then break to the Play analytics event.
            case 14:
            case 15:
                playTrack(index);
                break;
            // Pause and stop act only when the chosen row is the current track of our list in the
            // service; autoplay is turned off before the intent is sent.
            case 16:
                if (audioService != null) {
                    boolean playingTrack = playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (playingTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            case 17:
                if (audioService != null) {
                    boolean playingTrack = playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (playingTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            // Restart: the current track is rewound to 0 in the service and its cached progress
            // cleared, while any other row only has its cached progress cleared. The rows are
            // redrawn only when one of those ran.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    boolean shouldScrollList = false;
                    if (playingTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index),
                                    0);
                        }
                        shouldScrollList = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        shouldScrollList = true;
                    }
                    if (shouldScrollList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or through a DELETE intent to
            // AudioCacheService when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev130378.app175220.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only through break, from the download-and-play case and the two play cases.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio52834");
        return true;
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView is set up before any playlist is shown, saved state is restored before deciding
     * how to load the list, and theme colors are applied last, once all the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.
                Radio52834_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.
                music_controls);
        // The stub is replaced by the radio_controls layout; if inflation yields no view the stub
        // is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View infoContainer = stub.inflate();
            if (infoContainer == null) {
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
        // The audio_main layout must contain R.id.recycler; setHasFixedSize tells RecyclerView
        // that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.
                recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        // Restores the values onSaveInstanceState wrote. A saved pendingItem means a track info
        // lookup was running, and a saved status text is written back to the title at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent names a row to start once the service and
            // list are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its saved file in the
        // background, while a fixed list is built here from the four resource arrays and shown at
        // once.
        if (!Radio52834_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio52834_track_types,
                    R.array.Radio52834_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 forces a fresh load when the track info dialog is being restored.
                // Otherwise a saved list younger than one day is reused.
                long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // The fixed list takes the saved or default shuffle mode from getPlaylistMode,
                // repeat off, and this class as its owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.path =
                        "Radio52834/radio_playlist_175220_130378_52834";
                expander = expander.addTracks(this, R.array.Radio52834_track_files,
                        R.array.Radio52834_track_titles,
                        R.array.
                        Radio52834_track_descriptions,
                        R.array.Radio52834_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode =
                        Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A load or expansion already running is left alone, and its broadcast reaches the
            // receivers registered in onStart. On a fresh start the flags are recomputed, and
            // during an expansion the refresh progress is started or deferred until the menu
            // exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio52834_track_types,
                        R.array.Radio52834_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio52834_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.
                contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        // The display rotation at creation is kept in initialRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the text color from the toolbar theme;
        // onToolbarSwatchReady may apply a new color later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown while track info loads and dialog 2 is the
        // info itself. Cancelling dialog 3 cancels the running task and removes the dialog so it
        // is rebuilt next time; with no task running the cancel only dismisses it.
        switch (id) {
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.
                        getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.
                        audio_track_info,
                        null);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setTitle(R.string.
                        track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so the flag saved in the instance
                // state reflects a closed dialog.
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned to the action bar with its icon when shareIconShown is set
        // and removed otherwise. The refresh action stays only while needRefreshAction is set; if
        // an expansion asked for progress before the menu existed, updateRefreshAction is called
        // now that refreshItem is known.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu,
                menu);
        if (shareIconShown) {
            MenuItem item = menu.findItem(R.id.
                    share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.
                    refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu,
                true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.
                contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels the info task with interruption and drops the pending item and the service
        // reference; unbinding happens in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set handled return true at the end; the rest go to the superclass.
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // Answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.
                        no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh first stores the scroll position and current track, then asks the manager to
            // expand the list again, which also starts the refresh progress.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio52834");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Share text priority: the service's now-playing text when it has a track and the
                // text is not the no_track string, plus the current item's uri when it is remote;
                // otherwise the local list's current item through describeTrack; and last the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(
                            playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(
                                    this, appNameResId));
                }
                Intent shareIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                        android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle choices leave handled false, so after the mode is set the item is also
            // offered to the superclass.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat choices apply only when a playlist exists; with none, the item goes to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Stop sends the stop action when the service is bound and is reported handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else
            return true;
    }

    @Override
    protected void onPause() {
        // Each pause stores the list scroll position, playback state name and current index, which
        // refreshPlaylistView uses to scroll back; retainingConfig is then cleared.
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled from the trackInfo fields each time it is shown; dialog 3 starts
        // the lookup for pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set and the view from onCreateDialog
                // exists.
                if (this.showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(
                                R.
                                id.title_text);
                        if (textView != null) {
                            // An empty or missing title falls back to the track_has_no_title
                            // string.
                            textView.setText(
                                    trackInfoTitle != null && trackInfoTitle.length() > 0
                                            ? trackInfoTitle
                                            : getString(R.string.track_has_no_title));
                        }
                        // Each remaining section is a heading, a divider line and a text view; all
                        // three are shown when the text is non-empty and set to GONE when it is
                        // empty, so empty sections leave no gap.
                        View heading = trackInfoView.findViewById(R.id.
                                artist_heading);
                        View line = trackInfoView.findViewById(R.id.
                                artist_line);
                        textView = (TextView) trackInfoView.findViewById(
                                R.
                                id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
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
                        heading = trackInfoView.findViewById(R.id.
                                album_heading);
                        line = trackInfoView.findViewById(R.id.
                                album_line);
                        textView = (TextView) trackInfoView.findViewById(
                                R.
                                id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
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
                        heading = trackInfoView.findViewById(R.id.
                                year_heading);
                        line = trackInfoView.findViewById(R.id.
                                year_line);
                        textView = (TextView) trackInfoView.findViewById(
                                R.id.
                                year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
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
                        heading = trackInfoView.findViewById(R.id.
                                shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.
                                shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(
                                R.
                                id.shoutcast_text);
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
                        heading = trackInfoView.findViewById(R.id.
                                description_heading);
                        line = trackInfoView.findViewById(R.id.
                                description_line);
                        textView = (TextView) trackInfoView.findViewById(
                                R.
                                id.description_text);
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

                                // The scroll is posted so it runs after the view has been laid out
                                // with the new text, restoring the position saved in
                                // trackInfoScrollY.
                                final ScrollView scrollView = (ScrollView) trackInfoView.
                                        findViewById(R.id.scrollview);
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
            case 3:
                // Three lookups: a live stream uses StreamInfoTask unless its uri is the last one
                // that came back empty, in which case empty info is shown at once; an asset uses
                // AssetTrackInfoTask on a file descriptor; anything else uses RemoteTrackInfoTask.
                // Each callback ends in showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Callback completedCallback = new TrackInfoTask.Callback() {

                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                    // An empty or null result records this uri in lastBadHtml, so
                                    // the next info request for the same stream skips the lookup.
                                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            StreamInfoTask infoTask = new StreamInfoTask(completedCallback);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Callback completedCallback = new TrackInfoTask.Callback() {

                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackInfoTask infoTask = new AssetTrackInfoTask(completedCallback);
                            trackInfoTask = infoTask;
                            try {
                                String fileName = item.uri;
                                String directory = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder and the file name joined
                                // by a slash: folder radio and file a.mp3 give radio/a.mp3, while
                                // a null or empty folder uses the file name alone.
                                String filePath = directory != null && !"".equals(directory)
                                        ? directory + "/" + fileName
                                        : fileName;
                                infoTask.execute(getAssets().openFd(filePath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(Radio52834.this, R.string.failed,
                                                    Toast.LENGTH_LONG).show();
                                            removeDialog(3);
                                            Analytics.trackEvent("Radio",
                                                    "Show Track Info",
                                                    "Error (Failed)");
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(completedCallback);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed with a failure toast, and any exception while doing so is swallowed.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(Radio52834.this, R.string.failed,
                                            Toast.LENGTH_LONG).show();
                                    removeDialog(3);
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Codes 1 to 3 are the ones setRingtoneAfterPermission passes to requestPermissions. A
        // grant resumes with pendingItemIndex; a denial or an empty result sets nothing, and the
        // pending values are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Fixed lists need nothing here. For an expandable list the ads are refreshed first, and a
        // manager status other than EXPANDED or SAVED leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio52834_PlaylistManager
                    .getStatus(this);
            // On return, an expanded list is rebuilt again and a saved one is reloaded if younger
            // than one day.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match the ones onCreate reads. When the info dialog is not showing no scroll key is
        // written, and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        // A lookup in progress is saved so onCreate can tell the track info needs restoring.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.
                        scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read into playbackMode on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binding starts only when not bound and no bind is pending. The START intent with player
        // type 3 is also the bind intent, and BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startServiceIntent = new Intent(
                    "com.mivorio.dev130378.app175220.audio.action.START", null, this,
                    AudioService.class);
            startServiceIntent.putExtra(
                    "com.mivorio.dev130378.app175220.extra.PLAYER_TYPE",
                    3);
            bindService(startServiceIntent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The service's state, now-playing text, position, track and error broadcasts share one
        // filter; AudioServiceReceiver tells them apart by action.
        if (audioServiceReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter(
                    "com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
            playbackFilter.addAction(
                    "com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction(
                    "com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
            playbackFilter.addAction(
                    "com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        playbackFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        ringtoneFilter);
            }
        }
        // Filters the five manager results; PlaylistManagerReceiver acts on loaded, not loaded,
        // expanded and error.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Draws the controls from whatever service state is known; before the connection completes
        // this does nothing, and onServiceConnected calls it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The expandable list is saved on each stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable &&
                !Radio52834_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only when bound. The receivers are then unregistered so no broadcast reaches a
        // stopped screen, and the cached title view and seek bar are dropped so they are looked up
        // again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Stops the refresh progress and clears any deferred start.
        hideRefreshAction();
    }

    /**
     * Display rotation captured in onCreate; stays -1 if no display was returned.
     */
    private int initialRotation = -1;

    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
            int textColor) {
        // A background of -1 leaves the controls background unchanged; the text color goes to
        // applyThemeColors, where -1 again means derive it.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.
                    music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set in onCreate; refreshPlaylistView, playTrack and the receivers read its adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Saves the playlist to storage.
     */
    private void savePlaylist() {
        // The list is handed to the manager through its static setPlaylist before the SAVE intent
        // starts, since the intent itself carries only the file name.
        Intent saveIntent = new Intent(
                "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.action.SAVE",
                null, this,
                Radio52834_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME",
                "Radio52834_playlist.json");
        Radio52834_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The app label's string resource (AppInfo.getAppNameResId)
     **/
    int appNameResId = -1;

    /**
     * The list built here has path, modes and owner but no tracks; the expand intent carries the
     * four resource array ids and asks the manager to save afterwards, and the result comes back
     * as PLAYLIST_EXPANDED. Refresh progress starts at once, or is deferred until the menu exists.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio52834_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        expander.path =
                "Radio52834/radio_playlist_175220_130378_52834";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode =
                Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio52834_PlaylistManager.setPlaylist(
                expander.build());
        expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio52834_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio52834_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio52834_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio52834_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME",
                "Radio52834_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        updateRefreshAction();
    }

    /**
     * Shows the playlist in the recycler view, scrolls to the saved list
     * position and starts any pending auto-play once the audio service is
     * connected.
     */
    private void refreshPlaylistView() {
        // Does nothing before onCreate has set the recycler view.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later given each new list, so the same adapter is kept
        // across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio52834));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.
                    getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the index savePlaylistState stored, or 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both the list and the service; otherwise it waits for
        // onServiceConnected, which runs the same checks.
        if (playlist == null || audioService == null) {
            return;
        }
        // A requested track plays only when the service is stopped, or paused on another list;
        // paused on this list keeps the pause. The request is used up either way: autoPlayTrack 2
        // with a stopped service plays row 2 and becomes -1.
        if (autoPlayTrack >= 0) {
            Playlist playlistFromService = audioService.getPlaylist();
            boolean isCurrentList = playlist.isSamePlaylist(playlistFromService);
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (!autoPlayPending) {
            return;
        } else {
            // Without a track index, a pending auto-play starts from row 0 under the same
            // service-state rule.
            Playlist playlistFromService = audioService.getPlaylist();
            boolean isCurrentList = playlist.isSamePlaylist(playlistFromService);
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    private SharedPreferences getPrefs() {
        // One preferences file holds the shuffle and repeat modes; the list scroll state lives in
        // this activity's own getPreferences file instead.
        return getSharedPreferences(
                "com.mivorio.dev130378.app175220.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Returns the playlist mode to use: the saved mode first, then this list's, then the
     * service's, then {@link Playlist.ShuffleMode#SEQUENTIAL}.
     * 
     * @return The playlist mode to use
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            // Enum.valueOf throws for a name that is not a ShuffleMode constant; the stored names
            // come from mode.name() in setShuffleMode.
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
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

    private void savePlaylistState() {
        // The first fully visible row is stored, and -1, when no row is completely visible,
        // becomes 0. The playback state name and current index are stored only when a list exists,
        // and nothing is written without a layout manager.
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.
                                name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Returns true if the audioService is initialized and we have a
     * playlist that matches the audioService's playlist.
     * 
     * @return true if the audioService is initialized and we have a
     *         playlist that matches the audioService's playlist.
     */
    private boolean isPlaylistActive() {
        // Uses isSamePlaylist, so the service's list may be another object describing the same
        // playlist.
        return audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns false if the app needs permission to change system settings.
     * 
     * @return false if the app needs permission to change system settings
     */
    private boolean canWriteSettings() {
        int androidVersion = Build.VERSION.SDK_INT;
        // Below VERSION_CODES.M there is no runtime check for writing settings, so true is
        // returned.
        if (androidVersion >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true unless the device is known to have no phone radio.
     * 
     * @return false if the device reports no phone type
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only a reported PHONE_TYPE_NONE
        // returns false.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The connection to the AudioService used for playback
     **/
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's ServiceBinder, whose serviceRef gives the service instance;
            // serviceBound is set before the UI refresh so later calls see the connection.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            // Refresh the UI now we're connected
            refreshPlaybackUi();
            // If our list is paused in the service the time starts blinking, as the Paused
            // broadcast handler would do.
            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                // When the service has a non-empty list for the same playlist, that instance
                // replaces ours so both sides share one object; when the service has none or an
                // empty one it is given ours; a different non-empty list is left playing.
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.
                                getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Follows the same auto-play rules as refreshPlaylistView, except that a pending
                // auto-play plays row 0 without checking the service state.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The connection to the AudioCacheService
     **/
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Points the cache service at the shared audio_cache.dat file and then calls
            // mergeAndDelete with this screen's own cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio52834_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears cacheBound and shoutcastLoader; cacheService keeps its reference.
            cacheBound = false;
            shoutcastLoader = null;
        }
    };

    /**
     * Updates the audio UI and refreshes playback controls: the current time,
     * the track title and play and pause button state.
     */
    private void refreshPlaybackUi() {
        // Does nothing unless our list is the service's. The title is written only when
        // trackTitleView is null, which holds after onStop and after playTrack clears it.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int curPosition = audioService.getPosition();
                // -1 from getPosition means no position, shown as 0:00.
                if (curPosition != -1) {
                    setTimeText(TimeFormatter.format(curPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // While playing, progressUpdater is posted one second later; without the time
                    // view no ticking starts.
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater,
                                1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The Runnable that is called repeatedly to update the current track's
     * time and its position within the SeekBar
     **/
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Stops when the service is gone; otherwise it re-posts itself every 1000 ms while the
            // service is playing and stops re-posting once it is not.
            if (audioService == null) {
                return;
            }
            // With a seek bar the position also moves the bar and the next tick is posted on it;
            // without one only the time text changes and the tick is posted on the time view.
            if (seekBar != null) {
                int curPosition = audioService.getPosition();
                if (curPosition != -1) {
                    seekBar.setProgress(curPosition);
                    setTimeText(TimeFormatter.format(curPosition));
                } else {
                    seekBar.setProgress(curPosition);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }
            int curPosition = audioService.getPosition();
            if (curPosition != -1) {
                setTimeText(TimeFormatter.format(curPosition));
            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Sets {@code timeText} as the text of the {@link #timeCurrentView}
     * TextView.
     * 
     * @param timeText The text to set
     */
    private void setTimeText(String timeText) {
        // Looks the view up lazily, so a call before the layout has it does nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(
                    R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Requests that {@link AudioService} play track {@code index} in the current
     * playlist. If we're not bound to the {@code AudioService}, also binds to
     * it; otherwise refreshes the playback UI.
     * 
     * @param index The index of the track in the playlist
     */
    private void playTrack(int index) {
        // The local index is set first, so the local list points at the row even when no service
        // is bound yet.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so it is null when no adapter is set or the index has
        // no item, and then nothing is sent.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(index)
                : null;
        if (item != null && audioService != null) {
            // The service receives this list and the play action with the index; trackTitleView is
            // cleared so refreshPlaybackUi writes the new title.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            // If not bound, the same intent is used to bind and onServiceConnected refreshes the
            // UI; otherwise it is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /** The TextView telling users the name of the track **/
    private TextView trackTitleView;

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the text survives a state save.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(
                    R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets {@code itemIndex} in the current playlist as the ringtone for
     * {@code requestCode}, asking for the storage permission first if needed.
     * 
     * Prior to performing the set ringtone action, sets
     * {@code pendingRequestCode} and {@code pendingItemIndex} in case the user
     * must intervene because of security settings.
     * 
     * @param requestCode The request code to use: 1 for the ringtone, 2 for
     *            the notification sound or 3 for the alarm sound
     * @param itemIndex The index of the track to set. The item must exist in the
     *            current playlist.
     * @see #setRingtoneOfType(int, int)
     */
    private void setRingtoneAfterPermission(final int requestCode,
            int itemIndex) {
        // Stored first so both the rationale dialog and onRequestPermissionsResult can continue
        // with the same code and index.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the confirmation dialog explains and requests on
            // OK with pendingRequestCode; otherwise the permission is requested directly. Either
            // way the answer arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.
                                file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio52834.this,
                                                new String[] {
                                                        Manifest.permission.
                                                                WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // With storage permission held, the request code maps to a RingtoneManager type: 1
            // ringtone, 2 notification, 3 alarm, and any other code does nothing. The pending
            // values are cleared afterwards.
            switch (requestCode) {
                case 1:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No action is taken for either result
            if (!"com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless our list is the one the service is playing, so
            // updates about another screen's list leave this screen alone.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev130378.app175220.extra.STATE");
                // The state arrives by name and is turned back into the enum; a name that is not a
                // PlaybackState constant throws.
                AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(
                        stateName);
                switch (stateValue) {
                    // Preparing shows the new title and the pause button, stops blinking with the
                    // time visible and resets the seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(
                                        View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing refreshes the whole UI, which also restarts the one-second updater,
                    // then stops blinking.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(
                                        View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped is the only place the seek bar is looked up; it is reset with the
                    // time, blinking stops, and a title other than no_track is blanked.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(
                                    R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(
                                        View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so they reflect the new state.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(
                    action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                // An empty or missing text shows no_track. A real text is blanked while the
                // service is stopped unless the title already reads no_track: a stopped service
                // with title Song that receives new text ends with an empty title.
                String title = intent.getStringExtra(
                        "com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    AudioService.PlaybackState currentState = audioService != null
                            ? audioService.getState()
                            : null;
                    if (currentState == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
                String title = intent.getStringExtra(
                        "com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                // The error message replaces the title; a missing message leaves it as it is.
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * Carries the current track and playback state of the service's playlist
     * over to {@code newPlaylist} and hands {@code newPlaylist} to the service.
     * 
     * @param newPlaylist The playlist that replaces the service's playlist
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Keeps the service's current track when a new instance of the list arrives. At the
            // call sites playlist already refers to newPlaylist, so isEqualTo compares the
            // service's list with the new one, and an equal list keeps its index unchanged.
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.prepare();
                if (!playlistFromService.isEqualTo(playlist)) {
                    // A different playlist means the service is playing something else, and it is
                    // left untouched.
                    if (!playlistFromService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = playlistFromService.getCurrentIndex();
                    // The service list's index is trusted only if its item is the service's
                    // current item; otherwise the current item is searched in the new list, by
                    // item and then by uri. If index 4 holds X but Y is playing, and Y sits at 2
                    // in the new list, the index becomes 2.
                    if (currentIndex == -1 || !AudioItem.areSame(
                            playlistFromService.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(
                                        currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found, -1, is not applied, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service had a list, then the new list
                // replaces the service's.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The match with the service is decided against the old list, before it is replaced; a
            // service with no list counts as a match.
            if ("com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean playlistMatched = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null ||
                            serviceList.isSamePlaylist(playlist)) {
                        playlistMatched = true;
                    }
                }
                // Loaded and expanded lists get repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio52834_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync first carries over the current track, then the view is rebuilt and the
                    // loaded list saved again; a matching service gets the list once more, the
                    // playback UI is redrawn, and a paused current list starts blinking.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playlistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    boolean isCurrentList = audioService != null && isPlaylistActive();
                    if (isCurrentList) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so one is built from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as loading, without saving, since the expand request already asks
                // the manager to save, and without the UI redraw; the refresh progress stops.
                boolean playlistMatched = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null ||
                            serviceList.isSamePlaylist(playlist)) {
                        playlistMatched = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio52834_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (playlistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app175220.Radio52834.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                String msg = intent.getStringExtra(
                        "com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
                if (msg != null) {
                    // The status name is turned back into the enum, which throws for an unknown
                    // name; only an expansion error needs handling here, to stop the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);
                    switch (status) {
                        case ERROR_SAVING:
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
     * Hides the Refresh action's progress and no longer starts it once the
     * Refresh action is shown.
     * 
     * @see #updateRefreshAction()
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            // Collapsing the action view ends the progress shown in it.
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts the progress inside the Refresh action if the action exists.
     * 
     * If the Refresh action doesn't exist yet, sets
     * {@link #startProgressWhenReady} to true so that the progress will
     * start once the action is created in onCreateOptionsMenu.
     * 
     * @see #hideRefreshAction()
     */
    private void updateRefreshAction() {
        // onCreateOptionsMenu calls this again while startProgressWhenReady is set, and by then
        // refreshItem exists, so the deferred start runs once and the flag clears.
        boolean startLater;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

}
