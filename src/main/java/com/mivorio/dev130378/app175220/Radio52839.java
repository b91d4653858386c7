/*
 * Shows a radio-style track list built from resource arrays and drives playback through a bound
 * audio service, keeping its controls in step with the service. onCreate either builds the
 * playlist directly or asks a playlist manager service to load or expand it. That manager answers
 * through local broadcasts handled by PlaylistManagerReceiver, which installs the playlist and
 * hands it to the service. Playback state, position and now-playing text arrive through
 * AudioServiceReceiver and a self-reposting progress runnable. onStart binds the service and
 * registers the receivers; onStop saves the playlist, unbinds and unregisters them. Context-menu
 * actions set ringtones through a chain of permission prompts, share a description, run cache
 * downloads, or fetch track info in background tasks shown through numbered dialogs.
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

public class Radio52839 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    /**
     * File name handed to the playlist manager for the load, save and expand requests and for the
     * load intent nested in download-then-play requests, so all of them refer to the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio52839_playlist.json";
    /**
     * Activity-specific cache database that the cache service merges into its shared file and then
     * deletes once the cache connection is established.
     */
    private static final String CACHE_FILENAME = "Radio52839_cache.dat";
    /**
     * The next three keys live in this activity's private preferences; savePlaybackState writes
     * all three and setupPlaylistView reads back only the list index.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Assigned as the expander path both when the playlist is built directly in onCreate and when
     * expandPlaylist seeds the manager, so both routes produce playlists with the same path.
     */
    private static final String PLAYLIST_NUMBER = "Radio52839/radio_playlist_175220_130378_52839";
    /**
     * Cache database the cache service is switched to on connection, before the activity's own
     * cache file is merged into it.
     */
    private static final String SWITCH_CACHE_FILENAME = "audio_cache.dat";
    /**
     * The track-info fields below are filled by showTrackInfo, read by onPrepareDialog for dialog
     * 2, and saved and restored through the instance state so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before dialog 3 is shown and cleared when the fetch
     * ends or is cancelled. A non-null value in the saved state makes onCreate treat track info as
     * being restored.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch that is running for the info dialog, kept so that cancelling the progress
     * dialog or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose info came back null or empty; differsFromLastBad compares
     * against it so the same stream is not fetched again. Declared volatile so a write from any
     * thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show track info; the dialog's OK and cancel handlers clear it,
     * and onCreate uses it to pick the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. It can be replaced by the service's own instance when both are the
     * same playlist, or by the manager's loaded playlist after a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even if the title view is missing so it can be saved
     * in the instance state and shown again after recreation.
     */
    private String statusText;

    private static boolean enabled = true;
    private static MivorioActivity.ActivityConfig activityConfig = new MivorioActivity.ActivityConfig();

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Whether the track list has to go through the playlist manager; it selects load versus direct
     * build in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Placeholder values; applyThemeColor, called at the end of onCreate, replaces both before the
     * controls are tinted.
     */
    private int themeColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * Refresh action captured in onCreateOptionsMenu; it stays null until the menu exists or when
     * the refresh action is removed, and the spinner methods check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * -1 means the application name resource has not been looked up yet; onCreate fills it once.
     */
    int appNameResId = -1;
    private int toolbarColor;
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Registered with the local broadcast manager in onStart for the ringtone service's two result
     * actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns the audio service's local broadcasts into updates of the title, elapsed time, seek
     * bar, play/pause buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingOurPlaylist is false while either the service or the playlist is null, so
            // none of the branches below run before binding or while another playlist owns the
            // service.
            if (!isPlayingOurPlaylist()) {
                // Ignore broadcasts while another playlist is playing
                return;
            }
            if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws for a missing or unknown name, so the service has to send
                // the exact name of a PlaybackState constant in this extra.
                String state = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A track is starting: show its now-playing text, show the pause button, and
                    // reset the seek bar and elapsed time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);

                        // Stopping the blinker alone could leave the time view hidden mid-toggle,
                        // so it is made visible again explicitly.
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // While paused, the blinker makes the elapsed time flash.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // onStop clears the seek bar reference, so it is looked up again here before
                    // it is reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Only a real track title is cleared on stop; the "no track" placeholder
                        // is left in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi reads the service's current position and restarts the
                    // once-a-second progress updater when playback is running.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // Every state change rebinds all rows so any row content that depends on the
                // playback state is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles the playlist manager's replies to the load and expand requests sent by loadPlaylist
     * and expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app175220.Radio52839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the outgoing playlist with
                // the service's. It is also true when the service has no playlist at all, and
                // never true while the service is unbound.
                boolean samePlaylist = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = true;
                }

                // A loaded playlist starts with repeat off, while shuffle comes from
                // getCurrentPlaybackMode, so a saved shuffle preference wins.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlaybackMode();

                // The manager hands its result over through this static accessor; null means
                // nothing is installed and the current list stays.
                Playlist pl = Radio52839_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // adoptServiceState runs before the adapter is updated, so the list shows the
                    // current index carried over from the service.
                    adoptServiceState(playlist);
                    setupPlaylistView();

                    // Save the loaded playlist
                    savePlaylist();
                    // samePlaylist can only be true when audioService was non-null above, so the
                    // service is available here.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingOurPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Blink the elapsed time while paused
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app175220.Radio52839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app175220.Radio52839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlaybackMode();

                Playlist pl = Radio52839_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptServiceState(playlist);
                    setupPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev130378.app175220.Radio52839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app175220.Radio52839.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field. Only an expansion error affects the UI,
                // by stopping the refresh spinner started in expandPlaylist.
                String statusText = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void adoptServiceState(Playlist newPlaylist) {
        // Does nothing until the service is bound. If the service holds a playlist, its state is
        // copied and, when needed, its current track is located in the new playlist. The new
        // playlist is then given to the service, except when the early return below fires.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds a playlist equal to the activity's current one, the
                // index mapping is skipped and only the playback state is copied over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service holds some other playlist: return without handing over the
                        // new one, so that playlist stays with the service.
                        return;
                    }
                    // The service's index is kept only while it still points at the item the
                    // service is playing. Otherwise the item is searched in the new playlist,
                    // first as an item and then by uri. Example: index 2 holds another item, and
                    // the playing item sits at 5 in the new list, so 5 is used; with no match the
                    // result is -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An unmatched -1 or any out-of-range index leaves the new playlist's own
                    // current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets later saves and row drawing reflect what the
                // service is actually doing.
                newPlaylist.playbackState = audioService.getState();
            }
            // The same player type value 3 is set everywhere this activity hands a playlist to the
            // service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        String action = getEventName();
        String label = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio52839");
    }

    /**
     * Builds the share text "Title (album, artist, year)" from the non-empty parts, then appends
     * the uri for remote items. Example: title "Song", artist "Band", year "1999" gives "Song
     * (Band, 1999)". Without a title the uri alone is used, and a null item gives an empty
     * description inside the listening-to string.
     */
    private String describeTrack(AudioItem item) {
        String trackDesc = "";

        if (item != null) {
            String title = item.title, album, artist, year;
            boolean haveAlbum, haveArtist, haveYear;
            if ((title != null) && (title.length() > 0)) {
                album = item.album;
                artist = item.artist;
                year = item.year;

                haveAlbum = (album != null) && (album.length() > 0);
                haveArtist = (artist != null) && (artist.length() > 0);
                haveYear = (year != null) && (year.length() > 0);

                // Parts are joined with ", " in the order album, artist, year, and the brackets
                // are added only when at least one part exists.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                // For remote items the uri follows the title after a space, so the shared text
                // points at the source.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                trackDesc = title;
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                trackDesc = item.uri;
            }
        }

        // The description is always wrapped in the listening-to string resource, even when it is
        // empty.
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Stores the request as pending first, because the storage permission prompt and the rationale
     * dialog finish asynchronously. The request code passed to the system is the ringtone code 1,
     * 2 or 3, which onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage permission is needed before the ringtone service is started.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog comes first; OK requests the
            // permission, while Cancel or backing out clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio52839.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Permission already granted: the codes 1, 2 and 3 become RingtoneManager types here.
            // Any other code sets nothing but still clears the pending request.
            switch (ringtoneType) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service hands itself over through a reference held by the binder object rather
            // than through a typed binder method.
            ServiceBinder binder = (ServiceBinder)service;
            // The reference can yield null, which the null checks below allow for.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refresh the playback controls
            updatePlaybackUi();

            if ((audioService != null) && isPlayingOurPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Blink the elapsed time while paused
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists once the service is known: an identical non-empty
            // playlist in the service replaces the activity's, while an empty or missing one is
            // replaced by the activity's.
            if ((playlist != null) && (audioService != null)) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is a different playlist is left alone, so
                // another playlist's playback is not disturbed.
                if ((oldPlaylist != null) && (oldPlaylist.size() != 0)) {
                    // Taking the service's instance makes the activity, adapter and service share
                    // one object, so index changes in one are seen by the others.
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                else {
                    // The service had nothing to play, so it receives this activity's playlist
                    // with autoplay off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track requested through the launch intent is played only if the service is
                // stopped, or paused on another playlist, so an ongoing session of this playlist
                // keeps going. The request is cleared after this one attempt either way.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still refers to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Switch and/or create the default cache database
            audioCacheService.switchFile(SWITCH_CACHE_FILENAME);

            // Merge the activity's own cache database
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private boolean timeVisible = false;
    private final Handler mainHandler = new Handler();
    private int rotation = -1;
    private int autoPlayTrack = -1;

    // Services
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheTask cacheLoader;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each run flips timeVisible and shows or hides the time view, so successive runs make it
     * flash. The Blinker decides when runs happen.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Switch the visibility of the time view back and forth
            if (timeCurrentView != null) {
                int visibility = View.INVISIBLE;
                if (timeVisible) {
                    visibility = View.VISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Mirrors the service's position into the seek bar and time text, then reposts itself after
     * 1000 ms while the service is playing. It stops by itself once playback stops. A position of
     * -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                // Keep updating the elapsed time while playing
                if (seekBar != null) {
                    // We're using a seek bar, so use the seek value
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // More work to do, so post again
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // We're not using a seek bar, so just update the current time view
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // More work to do, so post again
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up views, restores saved state and reads the autoplay extra before choosing how to get
     * the playlist. That choice needs the restored showingTrackInfo and playlistExpandable values,
     * which is why the restore comes first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio52839_activity_title);

        // The controls layout is inflated into the stub; with NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout. A failed inflation hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // onToolbarSwatchReady later finds the controls by this kept id to set their
            // background.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The activity itself is the click listener, and onClick tells the buttons apart by view
        // id.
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

        // The adapter is attached later by setupPlaylistView, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Track info counts as being restored when the dialog was showing, or when a fetch was in
        // progress because its item was saved.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState exactly, or the values
            // silently come back null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is shown again at once instead of waiting for the next
            // broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // -1 means no track was requested; setupPlaylistView or onServiceConnected consumes the
        // request.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, for example across a rotation, no new
        // request is sent; its broadcast will deliver the playlist.
        if (!Radio52839_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are fetched asynchronously through the manager, and
            // setupPlaylistView runs only when its broadcast arrives.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio52839_track_types,
                    R.array.Radio52839_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An expandable playlist is reloaded from the saved file only when that file is at
                // least a day old. While track info is shown or being
                // restored, an age of 0 is passed so the playlist loads straight away and the
                // dialog's item stays valid.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the list appears without any manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_NUMBER;
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Radio52839_track_files,
                        R.array.Radio52839_track_titles,
                        R.array.Radio52839_track_descriptions,
                        R.array.Radio52839_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getCurrentPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupPlaylistView();
            }
        } else {
            // Only on a fresh start are the flags recomputed here, because after recreation they
            // were just restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio52839_track_types,
                        R.array.Radio52839_track_files);
            }
            if (Radio52839_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded when the activity is created.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColor to derive the control color from the toolbar theme instead of a
        // swatch.
        applyThemeColor(-1);
    }

    /**
     * Transport buttons talk to the service through startService intents, and they do nothing
     * before the service is bound because audioService is still null then.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Start the service (don't bind)
            if (audioService != null) {
                // The service receives this playlist first, then is asked to play its current
                // index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                startService(intent);

                String action = getEventName();
                String label = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio52839");
            }
        }
        else if (id == R.id.pause) {
            // Start the service (don't bind)
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            // Start the service (don't bind)
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When our playlist is playing, the service moves to the previous track; otherwise
            // only the local current index moves and the rows are redrawn. The next button follows
            // the same rule.
            if (isPlayingOurPlaylist()) {
                // Start the service (don't bind)
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // Update the current track number
                    playlist.previous();

                    // Reset the view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                // Start the service (don't bind)
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // Update the current track number
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Reset the view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two values. The current mode comes from
            // getCurrentPlaybackMode.
            if (getCurrentPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The switch starts from the playlist's current mode, so each tap moves to the next.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    /**
     * Group ids encode the action and item ids carry the track index; onContextItemSelected
     * decodes both. The track-info entry appears only for a non-null item, and the ringtone entry
     * also requires telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items without a track index are left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 reuse the ringtone codes of setRingtoneWithPermission; 6 is track info, 4
        // is share, and 11 to 19 are cache and playback actions.
        int groupId = item.getGroupId();
        String action, label;
        switch (groupId) {
            case 6:
            {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        boolean isStream = trackItem.type.isLiveStream();
                        // Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
                        // this item.
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1:
            {
                if (ringtoneAllowed) {
                    // On Android 6.0 and later the write-settings grant has to be obtained first
                    // through the system settings screen. setRingtoneWithPermission then handles
                    // the storage permission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4:
            {
                // Shares the row's description as plain text; a missing playlist or item produces
                // an error toast instead.
                if (shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String desc = describeTrack(audioItem);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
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
                break;
            }
            case 11:
            {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    // Download then play: the play request is wrapped in a PendingIntent that the
                    // cache side can fire once the file is ready. It carries the playlist id, the
                    // manager prefix, the title and a nested load intent, so the service can get
                    // this playlist back.
                    if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code from RequestCodes.next;
                        // reusing a code with equal intents would return the existing
                        // PendingIntent instead of a new one.
                        int pendingIntentId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                        // Tell the service which playlist to load if it's not already loaded
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio52839_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);
                        }

                        // Create the load intent for the PlaylistManager
                        Intent loadIntent = Radio52839_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // The nested load intent restores the playlist from PLAYLIST_FILENAME.
                        playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // A null PendingIntent ends the action with a toast but still reports the
                        // menu item as handled.
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the cache service is
                        // started with a DOWNLOAD intent carrying the same autoplay PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        action = getEventName();
                        label = getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio52839");
                    }
                }
                break;
            }
            case 12:
            {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    // Group 12 queues the download without autoplay, again preferring the bound
                    // cache service over a start intent.
                    if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri);
                        } else {
                            // Start the service (don't bind)
                            Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling a download needs the bound cache service; without it the item is
                // ignored.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            // Both groups simply play the selected track.
            case 14:
            case 15:
                playTrack(itemId);

                action = getEventName();
                label = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio52839");
                break;
            case 16:
            {
                // Pause, and stop in group 17, act only when the row is the current track of this
                // playlist inside the service; the current-index check keeps them from affecting
                // any other row.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17:
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18:
            {
                // Restart from zero: the current track is seeked to 0 and its cached progress
                // reset. For any other track only the cached progress is reset, which needs the
                // cache service. The rows are redrawn when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        // If we have a cache, then update the playback position
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        // Not the current track, so just update the playback position in the cache
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        // Reset the view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                // Deletes the cached copy, through the bound cache service or through a DELETE
                // start intent.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached file
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            // Start the service (don't bind)
                            Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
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
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Keeps the request pending and opens the system write-settings screen for this package with
     * request code 50. onActivityResult picks the request up again when the user returns.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;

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
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so quick successive messages replace its text rather than queueing up.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * If the menu does not exist yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu created later does not start a stale spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The view is looked up once and cached; onStop does not clear this reference, unlike the
     * title and seek bar.
     */
    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * shown again later.
     */
    private void setTrackTitle(String nowPlaying) {
        this.statusText = nowPlaying;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlaying);
        }
    }

    /**
     * The mode goes to both this playlist and the service's, which may be one object, and is
     * stored under PLAYLIST_MODE. commit writes the preferences file synchronously before the
     * toast appears.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist oldPlaylist = null;
        if (audioService != null) {
            oldPlaylist = audioService.getPlaylist();
        }
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = shuffleMode;
        }

        // Save the new mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is updated through its own setter and the
     * value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the repeat mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    private Playlist.ShuffleMode getCurrentPlaybackMode() {
        // The saved mode is used first, then the playlist's or the service's mode, then
        // SEQUENTIAL.
        Playlist.ShuffleMode playbackMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // Example: a stored "SHUFFLE" yields SHUFFLE whatever the playlist says. valueOf
            // throws if the stored text names no constant.
            String savedMode = preferences.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                playbackMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        // With nothing saved, the playlist's mode is used first and then the service's; SEQUENTIAL
        // applies only when both are missing.
        if (playbackMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playbackMode;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is running and the
     * service holds this activity's playlist.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean weArePlaying = false;
        if (playing) {
            weArePlaying = isPlayingOurPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (weArePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (weArePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Treated as having a phone unless a TelephonyManager is available and reports
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                // No telephony service (a WiFi-only device, for example)
                result = false;
            }
        }

        return result;
    }

    /**
     * Example: with lastBadHtml "u1", "u2" gives true, "u1" gives false, and null gives false.
     */
    private boolean differsFromLastBad(String html) {
        return ((html != null) &&
                (!html.equals(lastBadHtml)));
    }

    /**
     * Takes a RingtoneManager type, not the 1 to 3 code. It checks for mounted external storage, a
     * valid index, a non-stream item and telephony for the ringtone type, then starts the ringtone
     * service. Each failed check shows its own toast.
     */
    private void setRingtone(int index, int ringtoneType) {
        // Check the external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // We can't set a streaming item as a ringtone
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // This is a WiFi-only device, so we can't set the ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Start the service (don't bind)
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the type are all the ringtone service
                        // gets.
                        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void loadPlaylist(long minimumAgeMillis) {
        // Start the service (don't bind)
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52839.PlaylistManager.action.LOAD",
                null, this, Radio52839_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The age is passed as the manager's max-age extra; onCreate passes a day or 0 and
        // onRestart passes a day.
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it; the result
     * arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        // Start the service (don't bind)
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52839.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio52839_PlaylistManager.class);

        // The manager is seeded with a playlist built without addTracks, carrying the path,
        // source, modes and owner class, before it starts expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_NUMBER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getCurrentPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio52839_PlaylistManager.setLoadedPlaylist(expander.build());

        int filesId = R.array.Radio52839_track_files;
        int titlesId = R.array.Radio52839_track_titles;
        int descsId = R.array.Radio52839_track_descriptions;
        int typesId = R.array.Radio52839_track_types;
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", filesId);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descsId);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Because of this flag the manager saves the expanded playlist itself, which is why the
        // EXPANDED handler does not save it.
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Stopped by the EXPANDED or ERROR_EXPANDING broadcast, or in onStop.
        startRefreshSpinner();
    }

    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and reused later by swapping its playlist, so the
        // RecyclerView keeps the same adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_radio52839);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the scroll position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the first fully visible row recorded by savePlaybackState, or to 0 when
            // nothing was saved.
            int scrollY = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                // Scroll to the saved item
                layoutManager.scrollToPosition(scrollY);
            }
        }
        // Mirrors the autoplay logic in onServiceConnected, so whichever of playlist installation
        // and binding finishes second starts the requested track.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist oldPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(oldPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                Playlist oldPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(oldPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // The pending flag is consumed only once both the playlist and the service exist.
            autoPlayPending = false;
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set before the service receives the playlist, so the service sees the
            // requested track as current.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem newItem = null;
        if (adapter != null) {
            newItem = adapter.getItem(index);
        }
        // Nothing is sent when there is no adapter yet or the index gives no item.
        if ((newItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start the service (don't bind)
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi set the new now-playing text,
            // since it only writes the title when this reference is null.
            trackTitleView = null;

            // While unbound, the play intent is also used to bind, and onServiceConnected
            // refreshes the controls once the service is available.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the action bar with its icon; otherwise the entry is removed from
        // the menu.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                int actionIcon = R.drawable.ic_share_black_24dp;
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(actionIcon);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured only for expandable playlists, and a spinner requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String action, label;
        boolean result = false;
        switch (item.getItemId()) {
            // Repeat choices from the menu need a playlist and show no toast, unlike the repeat
            // indicator button.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The list position and playback state are saved before the playlist is rebuilt, then
            // the refresh is logged once with this activity's label and once with a null label.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                action = getEventName();
                label = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio52839");
                Analytics.trackEvent("Radio", "Refresh", null);
                result = true;
                break;
            case R.id.share:
            {
                String desc = "";
                // If the service has a track, its now-playing text is used even when another
                // playlist owns it, followed by the uri for remote items. Otherwise this
                // playlist's current item is described, and the app name is the last fallback.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    desc = describeTrack(trackItem);
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                result = true;

                break;
            }
            case R.id.stop:
                // Start the service (don't bind)
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is running; its presence makes onCreate treat track
        // info as being restored.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read only while it is shown; otherwise the last value
        // stored in trackInfoScrollY is not written.
        if (showingTrackInfo &&
                (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a new
        // expansion, SAVED reloads the stored file, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio52839_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // The same one-day age applies here as in onCreate when a saved
                // playlist is reloaded on restart.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are stored on every pause, so they survive even if
        // the activity is never stopped.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested blocks a second bind while the first is still pending; onStop
        // clears both flags after unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Bind to the audio service
            Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START",
                    null, this, AudioService.class);
            // The START action and player type 3 go to the service through the bind intent.
            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so registrations never stack up.
        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter;
            statusIntentFilter = new IntentFilter("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new receiver
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter statusIntentFilter;
            statusIntentFilter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new receiver
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, statusIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter statusIntentFilter;
            statusIntentFilter = new IntentFilter("com.mivorio.dev130378.app175220.Radio52839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.mivorio.dev130378.app175220.Radio52839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.mivorio.dev130378.app175220.Radio52839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.mivorio.dev130378.app175220.Radio52839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.mivorio.dev130378.app175220.Radio52839.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, statusIntentFilter);
            }
        }

        // Refreshes the controls from an already bound service; a new binding refreshes them again
        // in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A preferences file shared by name, holding PLAYLIST_MODE and REPEAT_MODE, unlike
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is recorded, and NO_POSITION, as with an empty list, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);

                    // The playback state and current index are stored only when a playlist exists;
                    // the list index is stored regardless.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK_KEY, currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service's playlist is the same playlist as this
     * activity's.
     */
    private boolean isPlayingOurPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 there is no write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Updates the controls only when the service holds this playlist, so the elapsed time and
     * buttons of another playlist's playback are not shown here.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingOurPlaylist()) {
            if (audioService.hasTrack()) {
                // Start the progress updater
                if (trackTitleView == null) {
                    // The title is written only when the view reference is null, which happens
                    // after onStop or playTrack cleared it.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                // The progress updater starts one second later and keeps reposting itself while
                // playback continues.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // Start the service (don't bind)
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52839.PlaylistManager.action.SAVE",
                null, this, Radio52839_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The intent carries only the file name, so the playlist is handed over through the static
        // setter before the service starts.
        Radio52839_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // No save is issued while the manager is already saving or expanding.
        if (playlistExpandable && !Radio52839_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist for future reference
            savePlaylist();
        }

        // The cache sync task is cancelled so it does not keep running after the activity leaves
        // the screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind services
        if (serviceBound) {
            // Both flags are cleared, so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister and dispose of receivers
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

        // The title view and seek bar references are dropped here and looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the fetch progress. Both are managed dialogs, so
     * onPrepareDialog runs each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case 2:
            {
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(Radio52839.this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                ;
                result = builder.create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(Radio52839.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) creates it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            }
        }

        // Unknown ids fall back to the superclass.
        if (result == null) {
            result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog){
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
            {
                // Nothing is filled unless the dialog is meant to be shown and its view exists.
                if (!showingTrackInfo ||
                        (trackInfoView == null)) { // If the dialog is not supposed to be shown, get out of here
                    break;
                }

                // An empty or missing title is replaced by the "track has no title" text.
                String trackTitle = trackInfoTitle;
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    // Show the track title
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackTitle);
                    }
                }
                else {
                    // Show the "Track has no title" string
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream info and description each have a heading, a line and
                // a text; all three are shown only when the value is non-empty and hidden
                // otherwise.
                View trackHeader = trackInfoView.findViewById(R.id.artist_heading);
                View trackDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView trackText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                boolean hasData = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                if (hasData) {
                    if (trackHeader != null) {
                        trackHeader.setVisibility(View.VISIBLE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackText != null) {
                        trackText.setText(trackInfoArtist);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackHeader != null) {
                        trackHeader.setVisibility(View.GONE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.GONE);
                    }
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                trackHeader = trackInfoView.findViewById(R.id.album_heading);
                trackDivider = trackInfoView.findViewById(R.id.album_line);
                trackText = (TextView)trackInfoView.findViewById(R.id.album_text);
                hasData = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                if (hasData) {
                    if (trackHeader != null) {
                        trackHeader.setVisibility(View.VISIBLE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackText != null) {
                        trackText.setText(trackInfoAlbum);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackHeader != null) {
                        trackHeader.setVisibility(View.GONE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.GONE);
                    }
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                trackHeader = trackInfoView.findViewById(R.id.year_heading);
                trackDivider = trackInfoView.findViewById(R.id.year_line);
                trackText = (TextView)trackInfoView.findViewById(R.id.year_text);
                hasData = (trackInfoYear != null) && (trackInfoYear.length() > 0);
                if (hasData) {
                    if (trackHeader != null) {
                        trackHeader.setVisibility(View.VISIBLE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackText != null) {
                        trackText.setText(trackInfoYear);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackHeader != null) {
                        trackHeader.setVisibility(View.GONE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.GONE);
                    }
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                trackHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                trackText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                hasData = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                if (hasData) {
                    if (trackHeader != null) {
                        trackHeader.setVisibility(View.VISIBLE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackText != null) {
                        trackText.setText(trackInfoShoutcast);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackHeader != null) {
                        trackHeader.setVisibility(View.GONE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.GONE);
                    }
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                trackHeader = trackInfoView.findViewById(R.id.description_heading);
                trackDivider = trackInfoView.findViewById(R.id.description_line);
                trackText = (TextView)trackInfoView.findViewById(R.id.description_text);
                hasData = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                if (hasData) {
                    if (trackHeader != null) {
                        trackHeader.setVisibility(View.VISIBLE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackText != null) {
                        trackText.setText(trackInfoDescription);
                        trackText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll position is applied in a posted runnable, so it runs
                            // after the dialog has laid out its content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Set the scroll position
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (trackHeader != null) {
                        trackHeader.setVisibility(View.GONE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.GONE);
                    }
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Starts the info fetch for trackInfoItem. Streams use StreamInfoTask unless their uri
            // is the last known bad one, assets read a file descriptor, and other items use
            // RemoteTrackInfoTask. Every result ends in showTrackInfo.
            case 3:
            {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        // A stream that returned nothing last time is shown at once with empty
                        // info instead of being fetched again.
                        if (differsFromLastBad(item.uri)) {
                            trackInfoItem = item;

                            TrackInfoTask.Callback trackInfoHandler = new TrackInfoTask.Callback() {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                    // A page that gave no info is stored as bad, so it is not
                                    // fetched again.
                                    if ((trackInfo == null) || (trackInfo == TrackInfo.empty())) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoHandler);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Callback remoteInfoHandler = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };

                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(remoteInfoHandler);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // Assets are resolved inside the playlist folder when one is set;
                                // example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                                String subFolder = playlist != null ? playlist.folder : null;
                                String fullPath = uri;
                                if ((subFolder != null) && !"".equals(subFolder)) {
                                    fullPath = subFolder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fullPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still opens, with a
                                // null result posted to the main thread.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(remoteInfoHandler);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Close the progress dialog on the UI thread
                    if (mainHandler != null) {
                        // Without an item there is nothing to fetch, so the progress dialog is
                        // removed on the main thread and the error is logged.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * The fetch state is cleared at once, while the dialog work is posted to mainHandler, which
     * belongs to the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    String shoutcast = "";

                    // Only a non-empty result adds the song title, the online/offline status, the
                    // listener counts and the bitrate; a status of 0 reads as offline.
                    if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
                        String NEWLINE = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        // The song title follows the item title after two line separators.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += NEWLINE + NEWLINE + trackInfo.getSongTitle();
                        }
                        shoutcast = (trackInfo.status == 0) ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
                        shoutcast += NEWLINE + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcast += NEWLINE + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcast += NEWLINE + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcast += NEWLINE + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        // Show the track title
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections,
                    // while the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Each new info dialog starts at the top, replacing any restored scroll
                    // offset.
                    trackInfoScrollY = 0; // Scroll to the top
                    showingTrackInfo = true;
                    showDialog(2);
                    // The log label depends on whether this uri is now recorded as the last bad
                    // one.
                    Analytics.trackEvent("Radio", "Show Track Info", (differsFromLastBad(item.uri) ? "Valid" : "Invalid") + " 7.html");
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52839_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev130378.app175220.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityConfig.isReachable(this, "material");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone codes set in setRingtoneWithPermission. An empty
        // results array, as on cancellation, sets nothing.
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
                // Back from the settings screen, the grant is read again. If it was given, the
                // whole flow is retried, which now moves on to the storage permission; otherwise
                // the request is dropped.
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) &&
                            (pendingItemIndex != -1)) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int itemColor) {
        // -1 means no title color was found, so the controls keep their background.
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The item color is applied even when no title color came with it; -1 falls back to the
        // theme.
        applyThemeColor(itemColor);
    }

    private void applyThemeColor(int itemColor) {
        // A toolbar theme of 0 leaves themeColor at its previous value.
        if (itemColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            themeColor = itemColor;
        }
        // The highlight starts out equal to the theme color and becomes the toolbar accent when a
        // toolbar theme exists.
        highlightColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, toolbarTheme), themeColor);
        }

        // Play, pause and stop are tinted with SRC_IN, and the title and time texts take the same
        // color.
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView)findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(themeColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }
        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and the service's playback state, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every step reads the activity's fields through it.
         */
        Radio52839 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheAvailable = false;

            int count;
            // The first loop runs with a bound audio service and also updates playback statuses;
            // the second one only checks files.
            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                boolean onWifi = NetworkState.isUnmetered();
                boolean onNetwork = NetworkState.isConnected();
                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // item so no row matches it.
                    AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    count = radio.playlist.size();
                    for (int i = 0; (i < count) &&
                            !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            boolean needsUpdate = false;
                            // A downloaded flag whose file is not found is cleared. A DOWNLOADED
                            // state with the flag unset is turned into the flag when the file
                            // exists, or reset to NONE when it does not.
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Item is marked as downloaded -- check for the local file
                                    boolean fileExists = false;
                                    if (onWifi && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String cachePath = radio.audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(cachePath);
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // Item state is downloaded -- check for the local file
                                    boolean fileExists = false;
                                    // File existence is checked only on an unmetered network and
                                    // only when a file name is recorded.
                                    if (onWifi && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String cachePath = radio.audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(cachePath);
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    }
                                    needsUpdate = true;
                                }
                                // The status is read from the entry fetched before the updates
                                // above, so it reflects the state at the start of this item's
                                // pass.
                                CacheItem.CacheState status = cacheItem.state;
                                // If it's queued, download it if we're on the network
                                if (onNetwork && (status == CacheItem.CacheState.QUEUED)) {
                                    // Queued items are handed to the download queue when
                                    // connected, unless they are not downloadable or are live
                                    // streams.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else {
                                    // An entry still marked PLAYING or STREAMING that is no longer
                                    // the current item is marked STOPPED.
                                    if ((!samePlaylist || !isCurrent) &&
                                            ((status == CacheItem.CacheState.PLAYING) ||
                                                    (status == CacheItem.CacheState.STREAMING))) {
                                        // Not the playing item any more
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and left unchanged
                            // otherwise.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus = CacheItem.CacheState.NONE;
                                // Check the state of the playing item
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                if (newStatus != CacheItem.CacheState.NONE) {
                                    radio.audioCacheService.setStatus(uri, newStatus);
                                    needsUpdate = true;
                                }
                            }

                            // Any single change is enough for a list refresh when the task
                            // finishes.
                            if (needsUpdate) {
                                cacheAvailable = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run, and playback
                    // statuses stay as they are.
                    count = radio.playlist.size();
                    for (int i = 0; (i < count) &&
                            !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean needsUpdate = false;
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Item is marked as downloaded -- check for the local file
                                    boolean fileExists = false;
                                    if (onWifi && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String cachePath = radio.audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(cachePath);
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // Item state is downloaded -- check for the local file
                                    boolean fileExists = false;
                                    if (onWifi && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String cachePath = radio.audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(cachePath);
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    }
                                    needsUpdate = true;
                                }
                            }

                            if (needsUpdate) {
                                cacheAvailable = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            return new Boolean(cacheAvailable);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be notified here; a
            // cancelled task leaves the list alone.
            if (!isCancelled()) {
                Boolean cacheAvailable = (Boolean)result;
                if (cacheAvailable && (radio.recyclerView != null)) {
                    // Refresh the list to show the cache states
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
