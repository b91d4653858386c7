/*
 * Shows a list of audio tracks and drives an audio playback service through intents, keeping the
 * list, the title, the time display and the play and pause buttons in step with that service. The
 * track list is built straight from resource arrays when it is not expandable. Otherwise a
 * playlist manager service loads a saved copy, or expands the tracks from resources, and reports
 * back through local broadcasts that PlaylistManagerReceiver turns into the shared playlist field.
 * The player binding and the three broadcast receivers are set up in onStart and released in
 * onStop, so playback updates only reach the screen while the activity is started. Context menu
 * actions fetch track info into dialogs, share a track, start or cancel cached downloads, and set
 * a track as a ringtone through a two-step permission flow whose pending request is kept in
 * pendingType and pendingTrackIndex.
 */
package com.mivorio.dev130378.app175220;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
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

public class Radio6352 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    /**
     * Resource id of the app name, or -1 until onCreate looks it up once through AppInfo; the
     * share actions use it to name the app when no track text is available.
     */
    int appNameResId = -1;

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static MivorioActivity.ActivityConfig parentChecker = new MivorioActivity.ActivityConfig();

    /**
     * Holds a ringtone request while a permission dialog or the system settings screen is open.
     * pendingType holds the menu group (1, 2 or 3) and also serves as the permission request code;
     * -1 in both fields means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One toast is reused by showToast, so a second message replaces the text of the first instead
     * of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors replaces both, from the toolbar theme or from a
     * swatch color.
     */
    private int tintColor = 0xDFFFFFFF;
    private int accentTintColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect.
     * serviceBindRequested stays true while a bind is under way, so onStart and playTrack do not
     * bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; until the bind completes
     * it is null, which is why nearly every caller checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private boolean cacheBound;
    /**
     * The list shown by the adapter. After the service connects it may be the very object the
     * service plays, so index and mode changes made here can also change the service's playlist.
     */
    private Playlist playlist;
    /**
     * True when the tracks must come from the playlist manager rather than straight from
     * resources; it decides whether onStop saves and onRestart reloads, and it survives recreation
     * through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first moment both a playlist and the service exist plays track 0; onCreate
     * resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Assigned in onCreate; several methods use it without a null check, so they must not run
     * before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each flag gates one context menu entry, both when onCreateTrackMenu adds it and again when
     * onContextItemSelected handles it.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the toolbar share action is pinned or removed in onCreateOptionsMenu.
     */
    private boolean shareVisible = true;
    /**
     * True when the playlist is expandable, which keeps the refresh action in the menu; saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu runs, and also when the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh animation was asked for before the menu existed;
     * onCreateOptionsMenu starts it then, and onSaveInstanceState keeps it across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * True while the track info dialog (id 2) is open; onPrepareDialog fills the dialog only when
     * it is set, and the OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTitleText, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Saved scroll offset of the track info dialog's scroll view, restored when the dialog is
     * prepared again.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold the rows of the track info dialog; each row is shown only
     * when its text is non-empty, and all of them survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind the progress dialog (id 3); fetch callbacks
     * compare its uri with their own item to drop results that no longer belong to the current
     * request.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info came back empty, so the same stream is not fetched
     * again; volatile so a write made on another thread is seen by the next read.
     */
    volatile String lastBadHtml;

    private CacheTask fetchTask;
    private CacheSyncTask cacheSyncTask;

    /**
     * Flipped on every run of the blinker to alternate the time view between visible and
     * invisible.
     */
    private boolean trackInfoBlink = false;
    private final Handler handler = new Handler(); // UI thread handler

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; refreshAdapter
     * or onServiceConnected consumes it once, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text as title, then album, artist and year in parentheses, then the uri for
     * remote items. For title "Song", album "A" and year "1999" the inner text is "Song (A,
     * 1999)", which is passed into the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        // An item with a title but none of album, artist or year gets no parentheses; an item with
        // no title falls back to its uri alone, and a null item yields listening_to with an empty
        // argument.
        if (item != null && item.title != null && item.title.length() > 0) {
            nowPlayingText = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                nowPlayingText += " (";
                // Album comes first when present; otherwise the list starts with the artist, then
                // with the year, so each comma only ever follows an earlier part.
                if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasArtist) nowPlayingText += ", " + artist;
                    if (hasYear) nowPlayingText += ", " + year;
                } else if (hasArtist) {
                    nowPlayingText += artist;
                    if (hasYear) nowPlayingText += ", " + year;
                } else if (hasYear) {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }
            // Remote items append their uri after a single space, so the shared text carries a
            // playable link.
            if (item.isRemote()) {
                if (nowPlayingText.length() > 0) nowPlayingText += " ";
                nowPlayingText += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlayingText = item.uri;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * First step of the ringtone flow, reached once write-settings access is known. It stores the
     * request, asks for storage write permission if needed (with the app's own explanation dialog
     * when the system says one should be shown), and otherwise sets the sound at once.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Declining the explanation dialog, or cancelling it, forgets the pending request;
            // accepting it asks the system for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the menu type (1, 2 or 3), which
                                        // onRequestPermissionsResult maps back to a ringtone type
                                        // together with pendingTrackIndex.
                                        ActivityCompat.requestPermissions(Radio6352.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Converts the menu type into the ringtone type setRingtoneFor expects: 1 stays 1, 2
            // stays 2, and the alarm entry 3 becomes 4. Any other value sets nothing but still
            // clears the pending request.
            switch (type) {
                case 1:
                    this.setRingtoneFor(trackIndex, 1);
                    break;

                case 2:
                    this.setRingtoneFor(trackIndex, 2);
                    break;

                case 3:
                    this.setRingtoneFor(trackIndex, 4);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeInMilliseconds
     * limits how old the saved copy may be; onCreate passes 0 when a track info dialog or fetch is
     * being restored, and one day otherwise. The result arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        // startService only queues the request; the outcome arrives later at
        // PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.mivorio.dev130378.app175220.Radio6352.PlaylistManager.action.LOAD", null,
                this, Radio6352_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio6352_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(loadIntent);
    }

    /**
     * Fills the track info fields from the item and the fetched info and opens the dialog.
     * Clearing trackInfoTask and trackInfoItem first means a later cancel of the progress dialog
     * finds no task to cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The rest is posted to the handler so the dialog work runs through the handler's
            // queue whichever thread delivers the info.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and forgets the progress dialog, so the next fetch builds it anew.
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    String shoutcast = "";
                    // With no info, or the shared empty info, only the item title is shown and the
                    // stream section stays empty and hidden.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // A non-empty song title goes under the item title after a blank line; for
                        // item title "Station" and song "Tune" the title reads "Station", two line
                        // separators, then "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
                        // Builds the stream section one line each: online or offline from status
                        // (any non-zero counts as online), current and unique listeners, peak,
                        // maximum and bitrate.
                        shoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides those rows for
                    // this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    // A fresh result starts the dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the uri differs from lastBadHtml; the
                    // live stream callback sets lastBadHtml before calling here when info is
                    // empty, so such a stream reports the invalid label.
                    String event = isNewTrackInfo(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", event);
                }
            });
        }
    }

    /**
     * A null uri is never treated as new, so a fetch for it is not started.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Keeps the given playlist in step with the one the audio service is playing
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service or the new playlist is missing; a missing service playlist
        // skips reconciliation but still hands the new playlist to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Reconciles only when the service's playlist is not equal to the current field;
                // when it is a different playlist from the new one, the method returns without
                // touching the service at all.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when the item at that index is the item
                    // it is playing. Otherwise the playing item is looked up in the new playlist,
                    // first as an item and then by uri, and -1 results when neither finds it or
                    // nothing is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is not valid for the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so row states match
                // what is actually playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Player type 3 is the value this activity gives the service with every playlist it
            // hands over.
            audioService.playerType = 3;
        }
    }


    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and with what the audio service is playing. doInBackground returns a Boolean telling whether
     * any entry changed, and onPostExecute redraws the list only then. It reads all state through
     * the activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio6352 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // A cancelled or unchanged pass leaves the list alone.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] array) {
            boolean listChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // File existence is only checked while connected; when not connected exists stays
                // false, so every item flagged as downloaded is marked not downloaded.
                boolean connected = NetworkState.isConnected();
                boolean useMobile = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is the empty item, so
                    // no row matches it and playing rows are reset below.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Checking isCancelled on each step lets cancel(true) from onStop end the pass
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean trackIsCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // An item flagged as downloaded whose file cannot be found loses
                                // the flag.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (connected) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filename);
                                            exists = file.exists();
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (connected) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filename);
                                            exists = file.exists();
                                        }
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are handed back to the download queue when
                                // downloading is allowed, but only for downloadable items that are
                                // not live streams.
                                if (useMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrent || !trackIsCurrent)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service state, even when the cache held no entry for it; a
                            // stopped track is left as it was.
                            if (isCurrent && trackIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (connected) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filename);
                                            exists = file.exists();
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (connected) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filename);
                                            exists = file.exists();
                                        }
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return new Boolean(listChanged);
        }
    }

    /**
     * Sends one track to SetRingtoneService as the given sound type (1 ringtone, 2 notification, 4
     * alarm). External storage must be mounted; the service reports back through the RINGTONE_SET
     * or ERROR broadcast.
     */
    private void setRingtoneFor(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            // A missing playlist stops here with a toast; an invalid index leaves item null and
            // ends in the "could not get selected item" toast instead.
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                // Live streams cannot be used as a sound of any type.
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!isPhoneAvailable() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else { // Not a live stream
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder travels with the item so the service can locate the
                    // file.
                    intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws IllegalArgumentException for a type other than 1, 2 or 4,
            // so callers must pass the converted ringtone type.
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up the first time it is needed and skips the update when the layout has
     * no such view.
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
     * Makes the row current, hands this playlist to the service with auto play off, and sends the
     * play action with the index. The item is read through the adapter, so nothing is sent when
     * the adapter is missing or has no item at that index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The same intent is reused for bindService below, so a first play both starts the
            // service and binds to it.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forgetting the title view makes updatePlaybackUi fetch it again and set the
            // service's now-playing text, since it only sets the title when the view is null.
            titleView = null;
            // While not bound, the UI update waits for onServiceConnected; once bound it happens
            // at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is stored before the view lookup, so the text is saved in the instance state even
     * when the title view is missing.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; the menu type 3 is not accepted here
     * and must be converted to 4 first.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The template built here carries the path, automatic source, current shuffle
     * mode, repeat off and this class's name; the result arrives as PLAYLIST_EXPANDED or ERROR,
     * and either one stops the refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev130378.app175220.Radio6352.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Radio6352_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio6352/radio_playlist_175220_130378_6352";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The template is placed with the manager before the expand request is queued.
        Radio6352_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6352_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6352_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6352_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6352_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio6352_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, with this activity as both click and menu listener,
     * and later only swaps its playlist. It then scrolls to the position saved by saveListPosition
     * (0 when none) and serves any pending auto play request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio6352);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // getPreferences is the activity's own file, separate from the shared file getPrefs
        // returns.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A request plays only when the service is stopped, or paused on some other
                // playlist. With the service paused on this same playlist the request is dropped,
                // so a paused track is not replaced.
                if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared whether or not it played, so it is served at most once.
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * General stuff
     */

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parentChecker whether the parent screen is reachable for the "material"
        // style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio6352_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE; the list position lives in the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode saved under PLAYLIST_MODE comes first; the null branch runs only when none is
     * saved.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // A saved name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode mode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        // With nothing saved the mode comes from the local playlist, then from the service, and
        // SEQUENTIAL is the last fallback.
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

    /**
     * Saves the first fully visible row (0 when none is fully visible) and, when a playlist
     * exists, its playback state name and current index. Nothing is saved before the layout
     * manager exists; commit writes synchronously before returning.
     */
    private void saveListPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (prefs != null) {
                editor = prefs.edit();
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
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @TargetApi(23)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone being present; only a phone type of NONE
     * reports none.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            return (type != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            return true;
        }
    }

    /**
     * Expands the refresh action view to show progress; before the menu exists it only records the
     * request, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu created afterwards does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Redraws title, time and buttons, but only while the service holds this playlist. The title
     * is set only when the title view is not yet cached, a position of -1 shows "0:00", and while
     * playing the progress poll is scheduled one second later on the time view.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                int seekPosition;
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow the service's playing flag even when it has no track loaded.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only when the service holds this
     * playlist, so playback of another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing && isCurrentPlaylistPlaying());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so it stops on its own after a pause or stop. It posts on the seek bar when one is
     * cached and otherwise on the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    // A position of -1 means none is known; the time then reads "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Shown when the app may not write system settings. Accepting opens the system screen for this
     * package with request code 50, and onActivityResult checks again and replays the stored
     * request; declining or cancelling forgets it.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent writeSettings = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse("package:" +
                                        "com.mivorio.dev130378.app175220"));
                                startActivityForResult(writeSettings, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back or an outside tap, where neither button fires.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }


    /**
     * Null or empty messages show nothing.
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
     * Applies the mode to both the local and the service playlists and saves it under
     * PLAYLIST_MODE, where getPlaylistMode reads it back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Both the local playlist and the service's playlist get the mode, since the service may
        // hold a playlist object of its own.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Only a non-empty message is shown as a toast; the menu entries pass null and stay
        // silent, the shuffle indicator passes text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist and saves it under REPEAT_MODE; a
     * null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the tint for the playback controls and texts. A backColor of -1 derives the tint from
     * the text color of the toolbar theme's primary color, any other value is used as given; the
     * accent is derived from the theme when one exists and equals the tint otherwise.
     */
    private void applyThemeColors(int backColor) {
        if (backColor == -1) {
            int parentResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (parentResId != 0) {
                int primaryColorId = ThemeUtils.getThemeColor(this, parentResId);
                tintColor = ThemeUtils.getTextColor(primaryColorId);
            }
        } else {
            tintColor = backColor;
        }

        accentTintColor = tintColor;
        int parentResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (parentResId != 0) {
            int primaryColorId = ThemeUtils.getThemeColor(this, parentResId);
            accentTintColor = ThemeUtils.getAccentColor(primaryColorId, tintColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which replaces their color but
        // keeps their shape; the title and time texts get the same color.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(tintColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(tintColor);

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ServiceConnection - Used to bind to the service so we can control it
     */

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the bind completes. It refreshes the UI, starts the blinker if this playlist
        // is paused, then reconciles playlists before serving any auto play request.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder binderTemp = (ServiceBinder) binder;
            // The service object is taken from the binder's serviceRef.
            audioService = (AudioService) binderTemp.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given the local playlist with auto
                // play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // The requested track plays here only as in refreshAdapter, which skips it while
                // other audio is playing.
                if (autoPlayTrack >= 0) {
                    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Switches the cache service to the shared cache file first, then passes this
            // activity's own cache file name to mergeAndDelete.
            ServiceBinder binderTemp = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) binderTemp.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio6352_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A lost cache service also drops the fetch task reference.
            fetchTask = null;
        }
    };

    /**
     * BroadcastReceivers - For talking to UI
     */

    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(trackInfoBlink ? View.VISIBLE : View.INVISIBLE);
                trackInfoBlink = !trackInfoBlink;
            }
        }
    });

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles results from the playlist manager service: a load fills the playlist, a failed load
     * triggers an expansion, an expansion fills the playlist and ends the refresh animation, and
     * an expansion error also ends it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app175220.Radio6352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsCurrent;
                // Worked out before the field is replaced: true when the service has no playlist
                // or plays the same one as the old local playlist, in which case the service is
                // moved to the new object below.
                playlistIsCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                // The manager's current playlist is the result; when it is null the broadcast
                // changes nothing.
                Playlist temp = Radio6352_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    // Every loaded or expanded playlist starts with repeat off and the shuffle
                    // mode from getPlaylistMode.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded playlist is saved again right after it is shown.
                    savePlaylist();
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A paused track of this playlist resumes blinking once the new playlist is in
                    // place.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null)
                                blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app175220.Radio6352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, missing or older than the allowed age, so the list is
                // rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app175220.Radio6352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsCurrent;
                playlistIsCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist temp = Radio6352_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app175220.Radio6352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev130378.app175220.Radio6352.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING: // Error expanding playlist, ui refresh can be stopped
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager and queues a save to the playlist file; the
     * outcome arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app175220.Radio6352.PlaylistManager.action.SAVE", null, this,
                Radio6352_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio6352_playlist.json");
        Radio6352_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts from the audio service to the screen; every broadcast is dropped
     * while the service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;
            if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);
                // A missing STATE extra or an unknown state name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        // Playing refreshes title, time and progress polling, shows the pause
                        // button and stops the blinker with the time left visible.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing shows the new track's title, switches to the pause button and
                    // resets progress to zero before playback begins.
                    case Preparing:
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused swaps to the play button and starts the time blinking.
                        if (blinkTask != null) blinkTask.start();
                        break;

                    case Stopped:
                        // The seek bar is looked up here on the first stop, and later polls and
                        // position updates use it.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                }
                // Row icons depend on the playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, which reads "0:00".
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text while the service is stopped is
                // blanked unless the title already reads no_track, so a stopped player does not
                // show an old track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                // Service error text replaces the title; a broadcast with no message leaves it as
                // it was.
                if (errorMessage != null) setTitleText(errorMessage);
            }
        }
    }

    /**
     * MivorioActivity overrides
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, restores saved dialog and menu state, then either builds the playlist
        // straight from resources or asks the playlist manager for it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio6352_activity_title);

        // The controls layout is inflated into the stub; NO_ID leaves the inflated root with the
        // id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The activity itself handles clicks on the play, pause and stop buttons.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

        boolean playing = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running before recreation sets playing, which forces a fresh
            // playlist load below.
            if (trackInfoItem != null) {
                playing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTitleText(statusText);

            // For action menu items
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no auto play track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is not already loading or expanding, the tracks are either built here
        // from the four resource arrays and shown at once, or loaded through the manager.
        if (!Radio6352_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio6352_track_types,
                    R.array.Radio6352_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio6352/radio_playlist_175220_130378_6352";
                expander = expander.addTracks(this,
                        R.array.Radio6352_track_files,
                        R.array.Radio6352_track_titles,
                        R.array.Radio6352_track_descriptions,
                        R.array.Radio6352_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            } else {
                needRefreshAction = true;
                // A saved playlist up to one day old (86,400,000 ms) is accepted; while the track
                // info dialog or its fetch is being restored, an age of 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !playing) ?
                        DateUtils.DAY_IN_MILLIS : 0);
            }
        } else {
            // The manager is busy, so its result will arrive as a broadcast; a fresh start still
            // works out the expandable flags, and a running expansion shows the refresh animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio6352_track_types,
                                R.array.Radio6352_track_files);
            }
            if (Radio6352_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 makes applyThemeColors take its tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @TargetApi(17)
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(final int lightColor, final int darkColor) {
        if (lightColor != -1) {
            toolbarColor = lightColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(darkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the running fetch; clearing the fields keeps a late callback
        // from matching a request.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Rebinds the player and registers the three receivers each time the activity starts. The
        // null checks keep a receiver from being registered twice, and onStop nulls them again so
        // the next start registers fresh ones.
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind uses the START action with player type 3; with BIND_AUTO_CREATE the service
            // is created if it is not running.
            Intent audioIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
            this.bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.Radio6352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio6352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio6352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio6352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio6352.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the bind completes audioService is still null, so this redraws nothing;
        // onServiceConnected redraws again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache pass, unbinds the player and unregisters every receiver.
        super.onStop();
        if (playlistExpandable && !Radio6352_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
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
        // The cached title and seek bar views are dropped, so they are looked up again and the
        // title is refreshed on the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dialog scroll is read from the live view at save time, so the restored dialog
        // reopens at the same place.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause and restored the next time refreshAdapter
        // runs.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, an EXPANDED status re-runs the expansion and a SAVED status
        // reloads the saved copy up to a day old; any other status does nothing here.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio6352_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar when visible and removed otherwise; refresh stays only
        // when the playlist is expandable.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before this menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items marked handled return true here; all others, the shuffle entries included, are
        // passed on to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position first, then rebuilds the playlist from
                // resources and records the event.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio6352");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;

            // The share text comes from the service's now-playing text plus the uri of a remote
            // track. With no track in the service it uses the local current item, and as a last
            // resort "listening to" with the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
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
        } else {
            return true;
        }
        return false;
    }



        /**
         * View.OnClickListener
         */

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands this playlist to the service and plays its current index, or index 0
                // when there is no playlist; with no service the click does nothing and records
                // nothing.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                        startService(intent);
                    } else {
                        break;
                    }
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio6352");
                }
                break;

                // Pause and stop send the service's own action to it and do nothing before the
                // service is bound.
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        break;
                    }
                }
                break;

                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        break;
                    }
                }
                break;

                case R.id.prev: {
                    // While the service plays this playlist it moves tracks itself; otherwise only
                    // the local current index moves and the list is redrawn so the highlight
                    // follows.
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                    // counts as on, so the tap turns it off.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                case R.id.indicator_repeat: {
                    // Each tap moves the playlist's current mode on to the next one.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // With no playlist the mode counts as OFF, so a tap moves to ONE_TRACK; the
                    // order is OFF, ONE_TRACK, ALL_TRACKS and then back to OFF.
                    switch (mode) {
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
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the info dialog by OK or by cancelling both clear the
                                // flag, so a recreated activity does not reopen it.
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

            case 3: // Loading Track Info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next request builds a fresh one; with no task running it only
                        // closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View separator;
        View heading;

        switch (id) {
            case 2: // Show Track Info
                // Does nothing unless the info dialog is flagged as showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) return;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                separator = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional row (artist, album, year, stream and description) shows its
                // heading, separator line and text only when the text is non-empty, and hides all
                // three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; ScrollView clamps scrollTo to the content size, so an
                            // earlier call could lose the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                return;
            case 3: // Fetch Track Info
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // For a live stream a fetch starts only when its uri is not the last one that
                    // came back empty; a known bad stream opens the dialog with the title alone.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(
                                    new TrackInfoTask.Callback() {
                                        @Override
                                        public void onTrackInfo(TrackInfo info) {
                                            // A uri whose page gave no info is kept as bad, so it
                                            // is not fetched again.
                                            if (info == TrackInfo.empty()) {
                                                lastBadHtml = item.uri;
                                            }
                                            // The result goes with the stored item only while the
                                            // task and item still belong to this request;
                                            // otherwise the dialog opens for the callback's own
                                            // item with empty info.
                                            if (trackInfoTask != null && trackInfoItem != null &&
                                                    trackInfoItem.uri.equals(item.uri)) {
                                                showTrackInfo(trackInfoItem, info);
                                            } else {
                                                showTrackInfo(item, TrackInfo.empty());
                                            }
                                        }
                                    });
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        // Files use a recognizer task. Its callback ignores any result whose task
                        // was cleared or whose item changed, which is how a cancelled progress
                        // dialog drops a late result.
                        trackInfoItem = item;
                        TrackInfoTask.Callback listener =
                                new TrackInfoTask.Callback() {
                                    @Override
                                    public void onTrackInfo(TrackInfo info) {
                                        if (trackInfoTask != null && trackInfoItem != null && trackInfoItem.uri.equals(item.uri)) {
                                            removeDialog(3);
                                            trackInfoItem = null;
                                            trackInfoTask = null;
                                            // A null result counts as an empty TrackInfo, so it
                                            // ends in the "cannot get track info" toast.
                                            if (info == null) {
                                                info = new TrackInfo();
                                            }
                                            // A result without the file's tags (the song title
                                            // carries them) counts as not recognized, and the user
                                            // gets a toast instead of the dialog.
                                            if (info.getSongTitle().length() == 0) {
                                                if (handler != null) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            String message = getString(R.string.error_cannot_get_track_info, item.title);
                                                            Toast.makeText(Radio6352.this, message, Toast.LENGTH_LONG).show();
                                                            Analytics.trackEvent("Radio", "Show Track Info", "Cannot Find (Recognizer)");
                                                        }
                                                    });
                                                }
                                            } else {
                                                // A recognized song fills only the title and the
                                                // stream section; artist, album, year and
                                                // description rows stay hidden.
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = info.getSongTitle();
                                                trackInfoDescription = "";

                                                showingTrackInfo = true;
                                                showDialog(2);
                                                Analytics.trackEvent("Radio", "Show Track Info", "Recognized");
                                            }
                                        }
                                    }
                                };

                        // Assets are opened under the playlist folder: with folder "music" and uri
                        // "a.mp3" the path is "music/a.mp3", while a null or empty folder uses the
                        // uri alone.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(
                                    listener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String subdirectory = playlist != null ? playlist.folder : null;
                                String assetPath = (subdirectory != null && !"".equals(subdirectory)) ?
                                        (subdirectory + "/" + fileName) : fileName;
                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String template = getString(R.string.error_cannot_play_track_with_filename);
                                            String message = String.format(template, item.uri);
                                            Toast.makeText(Radio6352.this, message, Toast.LENGTH_LONG).show();
                                            Analytics.trackEvent("Radio", "Show Track Info", "Cannot Find (Recognizer)");
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other files are fetched from their uri by a remote task sharing the
                            // same callback.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(
                                    listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the progress dialog closes
                    // with a generic error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio6352.this, R.string.error_cannot_get_track_info_generic, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
        }
    }

    /**
     * AudioListAdapter.OnTrackMenuListener implementation
     */

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the refusal in setRingtoneFor.
            if (ringtoneMenuEnabled && isPhoneAvailable())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled) menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled) menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = null;

        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // The write-settings check comes first; once that access exists,
                    // setRingtoneWithPermission handles storage permission next.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    String message = "";
                    Intent intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // getNowPlayingText always wraps its text in listening_to, so the app
                            // name fallback below only applies if that wrapping yields an empty
                            // string.
                            message = getNowPlayingText(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent =
                                    new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Stores the item and opens the progress dialog; onPrepareDialog then starts the
            // fetch. The choice is consumed even when no item is found.
            case 6: // Track Info Item
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;

            case 11: // Download and play
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // PendingIntent matching ignores extras, so separate codes keep the play
                        // intent and the load intent from replacing each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio6352_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);
                        }
                        // The load intent for the saved playlist file travels inside the play
                        // intent so the service can load the list when the download triggers
                        // playback.
                        Intent loadIntent = Radio6352_PlaylistManager.createLoadIntent(this, "Radio6352_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                // A bound cache service downloads with the play intent attached;
                                // otherwise a DOWNLOAD intent carrying the same pending intent
                                // starts the cache service.
                                audioCacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio6352");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12: // Download
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A bound cache service queues the download directly; otherwise a DOWNLOAD
                        // intent with auto play off starts it.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it the choice falls through
                // and is still reported as handled.
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Start playing track
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio6352");
                return true;

            case 16: // Pause
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;

            case 18: // Restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the track in play the service seeks to the start and its cached progress
                    // is reset; for any other row only the cached progress is reset, which needs
                    // the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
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

            case 19: // Delete cached file
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Deletes through the bound cache service when there is one, otherwise
                        // through a DELETE intent to it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Groups that break out of the switch still report the choice as handled.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFor(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFor(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFor(pendingTrackIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * AudioListAdapter.OnTrackClickListener implementation
     */

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indices, such as a row that no longer has a position, are ignored.
        if (trackIndex < 0) return;

        // Start playing track
        playTrack(trackIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio6352");
    }
}
