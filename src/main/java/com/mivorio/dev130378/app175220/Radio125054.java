/*
 * Runs a radio-station screen that shows a playlist of stations in a RecyclerView and relays play,
 * pause, stop, previous and next commands to AudioService as start-service intents. The service
 * reports back through local broadcasts, which AudioServiceReceiver turns into title, time and
 * button updates. PlaylistManagerReceiver installs playlists that Radio125054_PlaylistManager has
 * loaded or expanded and passes them to the service. onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so playback feedback
 * only arrives between those two calls. Track context-menu items open track-info dialogs filled by
 * background fetch tasks, assign ringtones after a chain of permission steps, share the track or
 * act on the audio cache.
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

/**
 * Silences warnings for the deprecated managed-dialog calls (showDialog, removeDialog,
 * onCreateDialog, onPrepareDialog) and for ProgressDialog, all of which the track-info flow below
 * relies on.
 */
@SuppressWarnings( "deprecation" )
public class Radio125054 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

    /**
     * Category string reported for analytics. It is the same "Radio" literal this class passes as
     * the category in its own Analytics.trackEvent calls, so the two stay grouped together.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Title used for analytics comes from the same string resource that onCreate puts in the
     * toolbar, so the two always agree.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Radio125054_activity_title );
    }

    /**
     * Each code is both an operation kind and a permission request code. It is stored in
     * pendingPermissionType and passed to requestPermissions, so onRequestPermissionsResult maps
     * it straight back to a RingtoneManager type: 1 is ringtone, 2 notification and 3 alarm. The
     * context-menu groups 1 to 3 use the same values.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    // request codes we use when invoking an external activity
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_PROGRESS is
     * shown while track details are fetched, and showTrackInfo removes it and shows
     * DIALOG_TRACK_INFO when the fetch reports back.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * A value of -1 means no request is in flight. The pair carries the operation and the playlist
     * index across the asynchronous permission dialogs, the system settings screen and
     * onRequestPermissionsResult. The cancel paths reset both to -1 so a later result cannot act
     * on a stale track.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    // For showing the track info dialog
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog. showTrackInfo writes these fields, onPrepareDialog reads
     * them, and onSaveInstanceState saves them so the dialog can be redrawn after a restart.
     * showTrackInfo sets artist, album and year to empty strings, so those sections are hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from the moment showTrackInfo shows the dialog until its OK button or cancel. It is
     * saved and restored, and onCreate uses it to load the playlist with a zero age limit instead
     * of one day.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog and refilled from the trackInfo fields by onPrepareDialog
     * each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * The item whose details are being fetched. The context menu sets it before DIALOG_PROGRESS is
     * shown, onPrepareDialog starts the fetch for it, and showTrackInfo or a cancel clears it. It
     * is saved as a Parcelable, so a restored progress dialog can start the fetch again.
     */
    AudioItem pendingAudioItem;
    /**
     * The fetch task now running. The progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose fetch returned no details. When the same uri is requested
     * again, onPrepareDialog skips the network fetch and shows only the item's title. The value is
     * kept across restarts in the saved state.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * File name of the saved playlist. It is passed to the playlist manager for load, save and
     * expand, and to createLoadIntent for the download-then-play PendingIntent.
     */
    private static final String PLAYLIST = "Radio125054_playlist.json";

    private static boolean loggingEnabled = true;
    /**
     * One static config shared by every instance of this screen. isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static MivorioActivity.ActivityConfig sMivorioTitleBarHelper = new MivorioActivity.ActivityConfig();

    @Override
    protected boolean isParentReachable() {
        return sMivorioTitleBarHelper.isReachable( this, "material" );
    }

    /**
     * Parent screens are listed in a string-array resource, so the list can change without
     * touching this class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * The audio_main layout must contain the ids looked up later: recycler, which onCreate uses
     * without a null check, plus the music_controls stub, track_title, time_current and
     * contentAdLayout.
     */
    @Override
    protected void setContentView() {

        setContentView( R.layout.audio_main );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private int toolbarColor;
    int appNameResId = -1;
    private String statusText;

    /**
     * A colour of -1 means the swatch gave no toolbar colour, and the controls background is then
     * left alone. applyThemeColors still runs with the accent, and it treats -1 as a request to
     * read the colour from the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady( int color, int accentColor ) {

        if ( color != -1 ) {
            toolbarColor = color;
            // The lookup may return null when nothing in the current layout carries this id, so
            // the background is only set when the view exists.
            LinearLayout music_controls = (LinearLayout)findViewById( R.id.music_controls );
            if ( music_controls != null ) {
                music_controls.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( accentColor );
    }

    /**
     * The playlist shown in the list. Loads and expansions replace it, and onServiceConnected
     * replaces it with the service's own instance when the service holds the same playlist. After
     * that the shuffle and repeat changes made here act on the object the service plays.
     */
    private Playlist playlist;
    private PlayerType playlistPreferenceMode = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A single reused toast, so quick mode changes replace the shown message instead of queuing
     * several toasts.
     */
    private Toast trackToast = null;

    /**
     * applyThemeColors overwrites themeAccentColor every time it runs. It overwrites themeColor
     * only when an accent is passed or a toolbar theme attribute exists.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * serviceStartRequested stops onStart from calling bindService a second time before
     * onServiceConnected arrives. onStop clears both flags after unbinding, so the next onStart
     * binds again.
     */
    private boolean audioServiceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Service instance taken from the binder. It is null until the first connection and stays set
     * after onStop unbinds; only onDestroy clears it. For that reason the code tests this field
     * for null rather than audioServiceBound.
     */
    private AudioService audioService;
    /**
     * Cache service instance set by audioCacheConnection. The download and delete context actions
     * fall back to sending an intent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheControl audioCacheControl;
    /**
     * Background pass that reconciles cache records; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers a receiver only when its field is null, and onStop unregisters it and nulls
     * the field, which keeps registration balanced across repeated start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager obtained in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Views are looked up lazily and cached. onStop nulls trackTitleView and seekBar, so they are
     * looked up again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * These flags decide which context-menu items appear. With these starting values only track
     * info and share are offered, and onContextItemSelected checks the same flags again before
     * acting on a choice.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * True when the playlist is built by the playlist manager service rather than inline from
     * resources. It decides whether onRestart reloads and onStop saves, and it is carried across
     * restarts in the saved state.
     */
    private boolean playlistIsExpandable;

    /**
     * A pending request to start the refresh spinner. showRefreshSpinner sets it when the menu
     * item does not exist yet, and onCreateOptionsMenu acts on it once the item is created. It is
     * also carried in the saved state.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * is expandable.
     */
    private boolean needRefreshAction; // May not have an actual View
    /**
     * Start-up play requests. autoPlayTrackIndex comes from the launching intent's AutoPlayTrack
     * extra, and autoPlayPending asks for track 0. Whichever of refreshPlaylistView or
     * onServiceConnected first has both a playlist and a service acts on them and resets them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = RecyclerView.NO_POSITION;
    /**
     * Controls whether onCreateOptionsMenu keeps the share item, shown as an action, or removes it
     * from the menu.
     */
    private boolean shuffleIndicatorVisible = true;
    private boolean timeBlinkVisible = false;
    /**
     * Each tick flips the current-time text between visible and invisible, and timeBlinkVisible
     * holds the state for the next tick. The Paused state starts the blinker. Preparing, Playing
     * and Stopped stop it and then force the view visible, so the text does not stay hidden in the
     * middle of a blink.
     */
    private Blinker blinkRunnable = new Blinker( new Runnable() {
        public void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( timeBlinkVisible ? View.VISIBLE : View.INVISIBLE );
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    } );

    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * Handler bound to the thread that creates the activity, the main thread. showTrackInfo and
     * onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * A tick that reschedules itself once a second and pulls the position from the service. It
     * reposts only while isPlaying is true, so it ends on its own after a pause or stop. A
     * position of -1 means unknown and is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            // Anything to do?
            if ( audioService == null ) {
                return;
            }

            // Updating the progress view?
            if ( seekBar != null ) {
                int p = audioService.getPosition();
                if ( p != -1 ) {
                    seekBar.setProgress( p );
                    setCurrentTimeText( TimeFormatter.format( p ) );
                }
                else {
                    seekBar.setProgress( p );
                    setCurrentTimeText( "0:00" );
                }

                // It's still playing so keep updating
                if ( audioService.isPlaying() ) {
                    // Runs again one second later through the seek bar's message queue. Once
                    // playback is no longer playing, the chain ends here.
                    seekBar.postDelayed( progressRunnable, 1000 );
                }
                return;
            }

            // No seek bar.  We have a text view for the current time
            int p = audioService.getPosition();
            if ( p != -1 ) {
                setCurrentTimeText( TimeFormatter.format( p ) );
            }
            else {
                setCurrentTimeText( "0:00" );
            }

            // Keep updating
            if ( audioService.isPlaying() ) {
                currentTimeView.postDelayed( progressRunnable, 1000 );
            }
        }
    };


    /**
     * Turns the service's local broadcasts into UI changes. Every broadcast is ignored while the
     * service plays a different playlist, so playback started elsewhere does not move this
     * screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();
            if ( !isPlayingThisPlaylist() )
                return;

            // The STATE extra must name a PlaybackState constant. A missing name makes valueOf
            // throw NullPointerException and an unknown one throws IllegalArgumentException.
            if ( "com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals( action ) ) {
                String playbackStateName = intent.getStringExtra( "com.mivorio.dev130378.app175220.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0 );

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf( playbackStateName );
                switch ( playbackState ) {
                    // Preparing shows the new title and the pause button. It stops blinking and
                    // resets the seek bar and time to 0:00 before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackControls( true );
                        if ( blinkRunnable != null && currentTimeView != null ) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing starts the progress tick through updatePlaybackUi and makes sure the
                    // time text is solid again.
                    case Playing:
                        updatePlaybackUi();
                        updatePlaybackControls( true );
                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        break;

                    // Paused shows the play button, and the blinking time text marks the pause.
                    case Paused:
                        updatePlaybackControls( false );
                        if ( blinkRunnable != null ) {
                            blinkRunnable.start();
                        }
                        break;

                    // onStop may have nulled seekBar, so it is looked up again before being reset
                    // to zero.
                    case Stopped:
                        if ( seekBar == null ) {
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        updatePlaybackControls( false );
                        if ( blinkRunnable != null && currentTimeView != null ) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }

                        // When we're stopping we clear the track title unless it says there's no track.

                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                            // Example: a statusText of "Station A" is cleared to an empty title,
                            // but a title that already shows the no_track string is left as it is.
                            setTrackTitle( "" );
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows, whatever the new state is.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals( action ) ) {
                // The SEEK_POSITION extra defaults to 0, so a broadcast without it resets the
                // display to 0:00.
                if ( seekBar != null ) {
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                }

                else {
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0 );
                    setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                }
            }
            else if ( "com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                // Missing or empty text shows the no_track string. While the service is stopped,
                // any other new text is blanked unless the title already reads no_track, which
                // matches the Stopped case above. Example: stopped, statusText "Station A",
                // incoming "Song" gives an empty title.
                String nowPlaying = intent.getStringExtra( "com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT" );
                if ( nowPlaying == null || nowPlaying.length() == 0 ) {
                    nowPlaying = getString( R.string.no_track );
                }
                else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {

                    // Don't change the track title while stopping

                    if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle( nowPlaying );
            }
            else if ( "com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals( action ) ) {
            }
            else if ( "com.mivorio.dev130378.app175220.broadcast.ERROR".equals( action ) ) {
                // The service's error message replaces the title; a broadcast without a message
                // changes nothing.
                String errorText = intent.getStringExtra( "com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE" );
                if ( errorText != null ) {
                    setTrackTitle( errorText );
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }


    /**
     * Registered in onStart for the two result actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();
            if ( "com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            }
            else if ( "com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals( action ) ) {
            }
        }
    }


    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED read the result through
     * Radio125054_PlaylistManager.getLoadedPlaylist rather than from the intent. Each resets
     * repeat to OFF, applies the stored shuffle mode, syncs with the service and redraws.
     * NOT_LOADED starts an expansion, and an expansion error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();
            if ( "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // autoPlay is decided before the playlist field is replaced. It is true when the
                // service has no playlist or holds the same one as the screen, and then the
                // service is given the new object.
                boolean autoPlay = false;
                if ( audioService != null ) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if ( playingPlaylist == null || playingPlaylist.isSamePlaylist( playlist ) ) {
                        autoPlay = true;
                    }
                }

                // Update the playlist and refresh the view if this is the correct one.

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistModeSetting();

                // A null result means nothing was loaded, and the screen keeps its current
                // playlist.
                Playlist newPlaylist = Radio125054_PlaylistManager.getLoadedPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing runs before the redraw, so the service's current track is already
                    // selected in the new object when the rows draw.
                    syncPlaylistWithService( playlist );

                    refreshPlaylistView();

                    // Save the new playlist so it gets used on the next run

                    savePlaylist();

                    // autoPlay can only be true when audioService was non-null above, so this
                    // dereference is covered by that check.
                    if ( autoPlay ) {
                        audioService.setPlaylist( playlist );
                        // The service's playerType is set to 3, the same value this class sends as
                        // the PLAYER_TYPE extra in its play and start intents.
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused session of this playlist resumes the blinking time text after the
                    // swap.
                    if ( audioService != null && isPlayingThisPlaylist() ) {
                        if ( audioService.getState() == AudioService.PlaybackState.Paused && blinkRunnable != null ) {
                            blinkRunnable.start();
                        }
                    }
                }
            }
            else if ( "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {

                // NO PLAYLIST - DOWNLOAD AND EXPAND
                expandPlaylist();
            }
            else if ( "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Works like LOADED but does not save here, because expandPlaylist already asked
                // the manager to save after expanding, and it does not call updatePlaybackUi. The
                // spinner is hidden whether or not a playlist arrived.
                boolean autoPlay = false;
                if ( audioService != null ) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if ( playingPlaylist == null || playingPlaylist.isSamePlaylist( playlist ) ) {
                        autoPlay = true;
                    }
                }

                // Update the playlist and refresh the view if this is the correct one.

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistModeSetting();

                Playlist newPlaylist = Radio125054_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService( playlist );

                    refreshPlaylistView();

                    if ( autoPlay ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            }
            else if ( "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            }
            else if ( "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // Only ERROR_EXPANDING has a visible effect: it stops the refresh spinner that
                // expandPlaylist started. valueOf throws for a status name that is not a
                // PlaylistStatus constant.
                String playlistStatus = intent.getStringExtra( "com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS" );
                if ( playlistStatus != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf( playlistStatus );
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the reloaded playlist to the audio service, keeping the track it is playing selected
    private void syncPlaylistWithService( Playlist newPlaylist ) {
        // If the service's playlist isEqualTo the screen's, no remapping is done. If it is not the
        // same playlist as the new one, the method returns without touching the service. Otherwise
        // the old current index is kept when its item still matches the service's current item. If
        // not, the item is looked up in the new list by item, then by uri. Example: old index -1,
        // service item uri X found at 0 in the new list, so 0 becomes current.
        if ( audioService != null && newPlaylist != null ) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if ( playingPlaylist != null ) {
                Playlist.prepare();
                if ( !playingPlaylist.isEqualTo( playlist ) ) {
                    if ( !playingPlaylist.isSamePlaylist( newPlaylist ) ) {
                        return;
                    }

                    // When we reload the playlist, the track count or order
                    // could be different

                    int trackIndex = playingPlaylist.getCurrentIndex();
                    if ( trackIndex == -1 || !AudioItem.areSame( playingPlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) ) {
                        AudioItem attachedItem = audioService.getCurrentItem();
                        if ( attachedItem != null ) {
                            trackIndex = newPlaylist.indexOf( attachedItem );
                            if ( trackIndex == -1 ) {
                                trackIndex = newPlaylist.indexOfUri( attachedItem.uri );
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    if ( newPlaylist.isValidIndex( trackIndex ) ) {
                        newPlaylist.setCurrentIndex( trackIndex );
                    }
                }
                // The new playlist takes the service's playback state, so savePlaybackState and
                // the rows see the real state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Whenever the service is known, it ends up holding the new playlist, even when it had
            // none before.
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 3;
        }
    }

    /**
     * statusText records the title even when no view is found. The Stopped handling, the
     * NOW_PLAYING_TEXT handling and the saved state all compare against it.
     */
    private void setTrackTitle( String title ) {

        // Keep track of the status so that the blinking doesn't interfere with the title
        statusText = title;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( title );
        }
    }

    private void setCurrentTimeText( String timeText ) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById( R.id.time_current );
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( timeText );
        }
    }

    /**
     * Expanding the refresh item's action view acts as the spinner. Without the item,
     * refreshSpinning records the request, and onCreateOptionsMenu calls back here once the item
     * exists, which clears the flag.
     */
    private void showRefreshSpinner() {

        // Without the menu item yet, remember to start it once the menu is created

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
     * restart the spinner.
     */
    private void hideRefreshSpinner() {
        if ( refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        refreshSpinning = false;
    }


    /**
     * False when either the screen or the service has no playlist. The match uses
     * Playlist.isSamePlaylist rather than object identity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * Starts an expansion in the playlist manager service. A playlist built with this screen's
     * path, stored shuffle mode, repeat OFF and owner class is placed with the manager first. The
     * intent then carries the resource ids of the four track arrays and asks the manager to save
     * to PLAYLIST afterwards. The result returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio125054_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

        expander.path = "Radio125054/radio_playlist_175220_130378_125054";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistModeSetting();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist expandPlaylist = expander.build();

        Radio125054_PlaylistManager.setLoadedPlaylist( expandPlaylist );
        intent.putExtra( "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125054_track_files );
        intent.putExtra( "com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125054_track_titles );
        intent.putExtra( "com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125054_track_descriptions );
        intent.putExtra( "com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125054_track_types );
        intent.putExtra( "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", PLAYLIST );
        intent.putExtra( "com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        showRefreshSpinner();
    }

    /**
     * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS. onCreate passes one day normally and
     * 0 while track info is showing or being fetched, and onRestart passes one day.
     */
    private void loadPlaylist( long maxAgeMillis ) {
        Intent intent = new Intent( "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.action.LOAD", null, this, Radio125054_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", PLAYLIST );
        intent.putExtra( "com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }

    /**
     * Before Android M there is no runtime check for writing system settings; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite( this );
    }

    /**
     * One listener serves both OK and Cancel, told apart by the which argument. Back or a touch
     * outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * First step for setting a sound. The request is stored before the dialog, so onActivityResult
     * can continue after the settings screen. OK opens the system write-settings page for this
     * package with REQUEST_WRITE_SETTINGS. Cancel, any other button or a dismissal drop the
     * pending request.
     */
    private void requestWriteSettingsPermission( int permissionType, int trackIndex ) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {

            public void onClick( DialogInterface dialog, int which ) {
                switch ( which ) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Clear the pending vars on cancelled
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        // The package uri selects this app on the write-settings screen, so it
                        // must match the application's package name.
                        intent.setData( Uri.parse( "package:com.mivorio.dev130378.app175220" ) );
                        startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            public void onCancel( DialogInterface dialog ) {

                // No permission.  Clear the pending permission request.

                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        } );
    }


    /**
     * Second step: the external-storage permission. When it is not granted, a rationale dialog
     * comes first if the system asks for one; otherwise permission is requested directly with
     * permissionType as the request code, and the answer arrives in onRequestPermissionsResult.
     * When it is already granted, the sound is set at once and the pending state is cleared.
     */
    private void requestRingtonePermission( int permissionType, int trackIndex) {

        pendingPermissionType = permissionType;
        pendingPermissionTrack = trackIndex;
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

                // Explain why we need the permission before asking for it.

                showPermissionDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {

                    public void onClick( DialogInterface dialog, int which ) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code comes from pendingPermissionType, which was set
                                // from permissionType at the start of this method.
                                ActivityCompat.requestPermissions( Radio125054.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType );
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    public void onCancel( DialogInterface dialog ) {

                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                } );
            } else {
                // Just ask for permission
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType );
            }
        }
        else {
            // Go ahead and do what we wanted to do originally

            switch ( permissionType ) {
            // Each permission type maps to its RingtoneManager type. A type outside 1 to 3 sets
            // nothing but still clears the pending state.
            case PERMISSION_REQUEST_RINGTONE:
                setRingtoneForTrack( trackIndex, RingtoneManager.TYPE_RINGTONE );
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setRingtoneForTrack( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case PERMISSION_REQUEST_ALARM:
                setRingtoneForTrack( trackIndex, RingtoneManager.TYPE_ALARM );
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;

        }
    }

    /**
     * The request code is the permission type. An empty grantResults means the request was
     * cancelled, and then nothing is set. The stored pending track picks the playlist item. Both
     * pending fields are cleared after every code, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {

            switch ( requestCode ) {
                case PERMISSION_REQUEST_RINGTONE:
                    // If request is cancelled, the result arrays are empty.
                    if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                        setRingtoneForTrack( pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE );
                    }
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    // If request is cancelled, the result arrays are empty.
                    if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                        setRingtoneForTrack( pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION );
                    }
                    break;
                case PERMISSION_REQUEST_ALARM:
                    // If request is cancelled, the result arrays are empty.
                    if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                        setRingtoneForTrack( pendingPermissionTrack, RingtoneManager.TYPE_ALARM );
                    }

                    break;
                default:
                    super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                    break;
            }
            // Clear the pending vars
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
    }

    /**
     * Builds share text for one item. With no title it uses the uri, or an empty string. With a
     * title it appends " (album, artist, year)" listing only the parts present, and for remote
     * items a space and the uri. Example: "Jazz FM", artist "X", year "1999", remote uri U gives
     * "Jazz FM (X, 1999) U", wrapped in listening_to.
     */
    private String getListeningToText( AudioItem item ) {
        String title = "";
        if ( item != null ) {
            title = item.title;
            if ( title == null || title.length() <= 0 ) {
                title = "";
                String sharingLink = item.uri;
                if ( sharingLink != null && sharingLink.length() > 0 ) {
                    title = item.uri;
                }
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;


                // Build the album info line
                if ( hasAlbum || hasArtist || hasYear ) {
                    title += " (";
                    if ( hasAlbum ) {
                        title += album;
                        if ( hasArtist ) {
                            title += ", " + artist;
                        }
                        if ( hasYear ) {
                            title += ", " + year;
                        }
                    }
                    else if ( hasArtist ) {
                        title += artist;
                        if ( hasYear ) {
                            title += ", " + year;
                        }
                    }
                    else if ( hasYear ) {
                        title += year;
                    }
                    title += ")";
                }

                if ( item.isRemote() ) {
                    if ( title.length() > 0 ) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        return getString( R.string.listening_to, title );
    }

    /**
     * A private preferences file read and written by name. It holds PLAYLIST_MODE and REPEAT_MODE,
     * apart from the activity preferences that hold the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences( "com.mivorio.dev130378.app175220.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Attaches or updates the adapter, restores the scroll position saved by savePlaybackState,
     * then handles pending auto-play. An explicit track index wins over autoPlayPending. Either
     * one plays only when the service is stopped, or paused on a different playlist, so a paused
     * session of this playlist is not restarted.
     */
    private void refreshPlaylistView() {

        if ( recyclerView == null ) {
            return;
        }

        if ( recyclerView.getAdapter() == null ) {

            // The activity is passed as context, click listener and menu listener, and rows use
            // this screen's row layout.
            recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_radio125054 ) );
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        // Restore the list position

        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null ) {
            // listIndex defaults to 0, the top of the list, when no position has been saved yet.
            int listIndex = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        // Play a playlist if it is requested

        if ( playlist == null || audioService == null ) {
            // Without a playlist or a service the auto-play requests stay pending, and
            // onServiceConnected handles them later.
            return;
        }

        // The index is cleared whether or not it played, and autoPlayPending is cleared below.
        // Example: service paused on this same playlist, index 3 requested, so nothing plays and
        // the index is dropped.
        if ( autoPlayTrackIndex >= 0 ) {
            boolean playAnyway = false;
            boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
            if ( audioService.isStopped() ) {
                playAnyway = true;
            }
            else if ( audioService.isPaused() ) {
                if ( !samePlaylist ) {
                    playAnyway = true;
                }
            }
            if ( playAnyway ) {
                playTrack( autoPlayTrackIndex );
            }

            autoPlayTrackIndex = RecyclerView.NO_POSITION;
        }
        else {
            if ( autoPlayPending ) {
                boolean playAnyway = false;
                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() ) {
                    playAnyway = true;
                }
                else if ( audioService.isPaused() ) {
                    if ( !samePlaylist ) {
                        playAnyway = true;
                    }
                }
                if ( playAnyway ) {
                    playTrack( 0 );
                }
            }
            else {
                return;
            }
        }
        autoPlayPending = false;
    }

    /**
     * Handles the playback buttons and indicators. Prev and next act through the service only when
     * it plays this playlist; otherwise they only move the local selection.
     */
    @Override
    public void onClick( View view ) {

        if ( view == null )
            return;

        int id = view.getId();
        // Play hands the screen's playlist to the service, then sends the service's own play
        // action with the playlist's current index, or 0 without a playlist. The intent targets
        // the bound service's class and action names.
        if ( id == R.id.play ) {
            if ( audioService != null ) {

                audioService.setPlaylist( playlist );
                audioService.playerType = 3;

                Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                serviceIntent.putExtra( "com.mivorio.dev130378.app175220.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                serviceIntent.putExtra( "com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3 );
                startService( serviceIntent );

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent( "Radio", "Play", "Radio125054" );
            }
        }

        else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                Intent serviceIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                startService( serviceIntent );
            }
        }
        else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( serviceIntent );
            }
        }
        else if ( id == R.id.prev ) {

            // Go to the previous track, with or without using the service

            if ( isPlayingThisPlaylist() ) {
                // The service moves the track. In the other branch only the local selection moves
                // and the rows redraw; nothing starts playing.
                Intent serviceIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                startService( serviceIntent );
            }
            else {
                if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        }
        else if ( id == R.id.next ) {

            // Go to the next track, with or without using the service

            if ( isPlayingThisPlaylist() ) {
                Intent serviceIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                startService( serviceIntent );
            }
            else {
                // playlist.next is given the MANUAL reason, the same way a user-driven skip is,
                // and the rows redraw to show the new selection.
                if ( playlist != null ) {
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        }
        else if ( id == R.id.indicator_shuffle ) {
            // The toggle reads the stored setting, not the playlist's field, so it works even
            // before a playlist exists.
            if ( getPlaylistModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ) {
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            }
            else {
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
        }
        else if ( id == R.id.indicator_repeat ) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the playlist's
            // current mode or from OFF when there is no playlist.
            switch ( playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF ) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;

                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;

                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * A stored PLAYLIST_MODE wins. Without one, the mode comes from the screen's playlist, then
     * the service, then SEQUENTIAL. A stored name that is no longer a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistModeSetting() {

        SharedPreferences prefs = getPlayerPreferences();
        String modeName = prefs != null ? prefs.getString( "PLAYLIST_MODE", null ) : null;
        Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf( modeName ) : null;
        if ( mode == null ) {
            if ( playlist != null ) {
                return playlist.shuffleMode;
            }
            else if ( audioService != null ) {
                return audioService.getShuffleMode();
            }
            else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on both the screen's playlist and the service's playlist, even when the
     * service is playing a different playlist. A null or empty desc, as the options menu passes,
     * shows no toast.
     */
    private void setPlaylistMode( Playlist.ShuffleMode mode, String desc ) {

        // Adjust the current playlist and the one the service is playing

        if ( playlist != null ) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
        }

        // Set the setting for when the playlist is replaced
        setPlaylistModeSetting( mode );

        // Toast a message

        if ( desc != null && desc.length() > 0 ) {
            showToast( desc );
        }
    }

    /**
     * The stored name is what getPlaylistModeSetting later parses with valueOf, so it must stay a
     * ShuffleMode constant name.
     */
    private void setPlaylistModeSetting( Playlist.ShuffleMode mode ) {
        SharedPreferences prefs = getPlayerPreferences();
        if ( prefs == null ) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if ( editor == null ) {
            return;
        }

        String shuffleMode = mode.name();
        editor.putString( "PLAYLIST_MODE", shuffleMode );
        // commit writes synchronously, so the setting is on disk before the method returns.
        editor.commit();
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through its own setter rather than by
     * changing a field on its playlist.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String desc ) {

        if ( audioService != null ) {
            audioService.setRepeatMode( mode );
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }

        // Set the setting for when the playlist is replaced
        setRepeatModeSetting( mode );

        // Toast a message

        if ( desc != null && desc.length() > 0 ) {
            showToast( desc );
        }
    }

    private void setRepeatModeSetting( Playlist.RepeatMode mode ) {
        SharedPreferences prefs = getPlayerPreferences();
        if ( prefs == null ) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if ( editor == null ) {
            return;
        }

        String repeatMode = mode.name();
        editor.putString( "REPEAT_MODE", repeatMode );
        editor.commit();
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text and then has
     * its text replaced on each call.
     */
    private void showToast( String message ) {
        if ( message != null && message.length() > 0 ) {
            if ( trackToast == null ) {
                trackToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( trackToast != null ) {
                trackToast.setText( message );
                trackToast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row in the activity preferences, or 0 when none is fully
     * visible, such as an empty list; refreshPlaylistView scrolls back to it. Also stores the
     * playlist's playback state name and current index. Runs from onPause and before a refresh.
     */
    private void savePlaybackState() {

        if ( layoutManager == null ) {
            return;
        }

        // NO_POSITION comes back when no row is fully on screen, so it is mapped to 0 before
        // saving.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if ( listIndex == RecyclerView.NO_POSITION ) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs == null ) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if ( editor == null ) {
            return;
        }

        editor.putInt( "listIndex", listIndex );

        if ( playlist != null ) {
            editor.putString( "playerState", playlist.playbackState.name() );
            editor.putInt("currentTrack", playlist.getCurrentIndex() );
        }
        editor.commit();
    }

    /**
     * The playlist reaches the manager through its static setLoadedPlaylist, not through the
     * intent, so it is set before startService queues the save to PLAYLIST.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.action.SAVE", null, this, Radio125054_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", PLAYLIST );
        Radio125054_PlaylistManager.setLoadedPlaylist( playlist );
        startService( intent );
    }

    /**
     * Background pass that matches the cache service's records to the playlist. Entries whose file
     * is missing lose their downloaded flag, and DOWNLOADED-state entries are confirmed or reset
     * to NONE. QUEUED items are enqueued on an unmetered network, stale PLAYING or STREAMING marks
     * become STOPPED, and the service's current item is marked from its live state. The activity
     * field must be set before execute.
     */
    final class CacheUpdateTask  extends AsyncTask {

        Radio125054 activity;

        @Override
        protected final Object doInBackground( Object[] params ) {

            // With no playlist or no cache service there is nothing to match, and the result is
            // false, so no redraw happens.
            if ( activity.playlist == null || activity.audioCacheService == null ) {
                return new Boolean( false );
            }

            boolean updatedFile = false;
            // Both network flags are read once per pass and apply to every item in it.
            boolean hasNetwork = NetworkState.isConnected();
            boolean hasWiFi = NetworkState.isUnmetered();

            if ( activity.audioService != null ) {

                String filename;

                boolean isPlaying = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                // isPlayingThisFile only takes effect together with isPlaying, both in the PLAYING
                // and STREAMING check and in the live-state block below.
                AudioItem playing = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = activity.playlist.size();
                // isCancelled is checked on every iteration, so the cancel in onStop ends a long
                // pass early.
                for ( int i = 0; i < trackCount && !isCancelled(); i++ ) {
                    AudioItem item = activity.playlist.getItem( i );
                    if ( item == null ) {
                        continue;
                    }

                    filename = item.uri;
                    boolean isPlayingThisFile = item.matches( playing );
                    if ( activity.audioCacheService.hasItem( filename ) ) {
                        CacheItem cacheInfo = activity.audioCacheService.getItem( filename );
                        if ( cacheInfo.downloaded ) {

                            // The file is checked on disk only when a network is reported. Without
                            // one, fileIsFound stays false and the entry is marked not downloaded.
                            boolean fileIsFound = hasNetwork;
                            if ( fileIsFound ) {
                                fileIsFound = activity.audioCacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 && new File( activity.audioCacheService.getFilePath( cacheInfo.fileName ) ).exists();
                            }
                            if ( !fileIsFound ) {
                                // The file was removed so remove the cache entry
                                activity.audioCacheService.setDownloaded( filename, false );
                                updatedFile = true;
                            }
                        }

                        else if ( cacheInfo.state == CacheItem.CacheState.DOWNLOADED ) {

                            // The record says DOWNLOADED while its flag is off, so it is fixed
                            // either way: downloaded when the file exists, otherwise back to NONE.
                            boolean fileIsFound = false;

                            if ( hasNetwork ) {
                                fileIsFound = activity.audioCacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 && new File( activity.audioCacheService.getFilePath( cacheInfo.fileName ) ).exists();
                            }
                            if ( fileIsFound ) {
                                activity.audioCacheService.setDownloaded( filename, true );
                            }
                            else {
                                activity.audioCacheService.setStatus( filename, CacheItem.CacheState.NONE );
                            }
                            updatedFile = true;
                        }
                        CacheItem.CacheState status = cacheInfo.state;
                        // A QUEUED item is started only on an unmetered network, and only when it
                        // is downloadable and not a live stream.
                        if ( hasWiFi && status == CacheItem.CacheState.QUEUED ) {

                            if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                activity.audioCacheService.enqueueDownload( item.uri );
                            }
                        }
                        else if ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING ) {
                            // A PLAYING or STREAMING mark on an item that is not the service's
                            // current item of this playlist is reset to STOPPED.
                            if ( !isPlaying || !isPlayingThisFile ) {
                                activity.audioCacheService.setStatus( filename, CacheItem.CacheState.STOPPED );
                                updatedFile = true;
                            }
                        }
                    }

                    // The service's live state overrides the record for the current item:
                    // STREAMING or PLAYING while playing, and PAUSED while paused.
                    if ( isPlaying && isPlayingThisFile ) {
                        // Update the status if we're currently playing
                        if ( activity.audioService.isPlaying() ) {
                            if ( activity.audioService.isStreaming() ) {
                                activity.audioCacheService.setStatus( filename, CacheItem.CacheState.STREAMING );
                            }
                            else {
                                activity.audioCacheService.setStatus( filename, CacheItem.CacheState.PLAYING );
                            }
                            updatedFile = true;
                        }
                        else if ( activity.audioService.isPaused() ) {
                            activity.audioCacheService.setStatus( filename, CacheItem.CacheState.PAUSED );
                            updatedFile = true;
                        }
                    }
                }
            }
            else {
                // Without a service only file presence is fixed; playback statuses are left as
                // they are.
                int trackCount = activity.playlist.size();
                for ( int i = 0; i < trackCount && !isCancelled(); i++ ) {
                    AudioItem item = activity.playlist.getItem( i );
                    if ( item == null ) {
                        continue;
                    }

                    String filename = item.uri;
                    if ( !activity.audioCacheService.hasItem( filename ) ) {
                        continue;
                    }
                    CacheItem cacheInfo = activity.audioCacheService.getItem( filename );
                    if ( !cacheInfo.downloaded ) {
                        if ( cacheInfo.state != CacheItem.CacheState.DOWNLOADED ) {
                            continue;
                        }

                        boolean fileIsFound = false;
                        if ( hasNetwork ) {
                            fileIsFound = activity.audioCacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 && new File( activity.audioCacheService.getFilePath( cacheInfo.fileName ) ).exists();
                        }
                        if ( fileIsFound ) {
                            activity.audioCacheService.setDownloaded( filename, true );
                        }
                        else {
                            activity.audioCacheService.setStatus( filename, CacheItem.CacheState.NONE );
                        }
                        updatedFile = true;
                        continue;
                    }

                    else {
                        boolean fileIsFound = hasNetwork;
                        if ( fileIsFound ) {
                            fileIsFound = activity.audioCacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 && new File( activity.audioCacheService.getFilePath( cacheInfo.fileName ) ).exists();
                        }
                        if ( !fileIsFound ) {
                            // The file was removed so remove the cache entry
                            activity.audioCacheService.setDownloaded( filename, false );
                            updatedFile = true;
                            continue;
                        }
                    }
                }
            }

            // The result says whether any record changed; onPostExecute redraws only in that case.
            return new Boolean( updatedFile );
        }


        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. A pass cancelled by onStop or one that changed nothing leaves the
         * list as it is.
         */
        @Override
        protected final void onPostExecute( Object result ) {
            Boolean updated = (Boolean)result;

            if ( !isCancelled() && updated.booleanValue() && activity.recyclerView != null ) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A phone type of 0 (PHONE_TYPE_NONE) means the device has no telephony. A missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE);
        if ( telephony != null && telephony.getPhoneType() == 0 ) {
            return false;
        }

        // Either it has a phone or we didn't know
        return true;
    }

    /**
     * A null uri returns false, so it is treated like the known bad stream. Example: last bad "U1"
     * and "U2" gives true, while "U1" gives false.
     */
    private boolean isDifferentFromLastBadHtml( String streamAddress ) {

        // This is either null because we haven't tried one or not equal to the one we know is bad.
        return streamAddress != null && !streamAddress.equals( lastBadTrackInfoHtml );
    }

    /**
     * Receives each fetch task's result and is also called directly when no fetch is needed. The
     * pending fetch is cleared at once. The UI work is then posted to the handler: it drops the
     * progress dialog, builds the title and stream-status text, stores them in the trackInfo
     * fields and shows DIALOG_TRACK_INFO, whose onPrepareDialog fills the view.
     */
    void showTrackInfo( final AudioItem audioItem, final TrackInfo trackInfo ) {
        pendingTask = null;
        pendingAudioItem = null;

        if ( handler == null ) {
            return;
        }

        handler.post( new Runnable() {

            public void run() {

                // Clear getting the Details
                removeDialog( DIALOG_PROGRESS );


                String newLine = System.getProperty( "line.separator" );

                String title;
                String shoutcast;
                String artist = "";
                String album = "";
                String year = "";

                // Null, or the TrackInfo.empty() instance compared by reference, shows only the
                // item's title and no stream section.
                if ( trackInfo == null || trackInfo == TrackInfo.empty() ) {
                    title = audioItem.title;
                    shoutcast = "";
                }
                else {
                    String shoutcastTitle = trackInfo.getSongTitle();
                    // Example: item "Station A" with song "Song" gives "Station A", a blank line,
                    // then "Song". The status block puts online or offline (a non-zero status is
                    // online), listeners, peak, maximum and bitrate on separate lines.
                    title = shoutcastTitle.length() > 0 ? audioItem.title + newLine + newLine + trackInfo.getSongTitle() : audioItem.title;
                    shoutcast = getString( trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + newLine + getString( R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners ) + newLine + getString( R.string.metadata_peak_listeners, trackInfo.peakListeners ) + newLine + getString( R.string.metadata_max_listeners, trackInfo.maxListeners ) + newLine + getString( R.string.metadata_bitrate, trackInfo.bitrate );
                }

                String summary = audioItem.description;

                // Save the details for the dialog in case it's redrawn.

                trackInfoTitle = title;
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = artist;
                trackInfoAlbum = album;
                trackInfoYear = year;
                trackInfoDescription = summary;
                // The scroll offset resets so a newly fetched dialog opens at the top; a restored
                // dialog keeps its saved offset instead.
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog( DIALOG_TRACK_INFO );

                // The analytics label records whether this uri differs from the last stream that
                // returned no details.
                boolean validHtml = isDifferentFromLastBadHtml( audioItem.uri );
                Analytics.trackEvent( "Radio", "Show Track Info", validHtml ? "Valid 7.html" : "Invalid 7.html" );
            }
        } );
    }

    /**
     * Sets up the controls and list, restores dialog and title state, then obtains a playlist.
     * When the manager is idle, it either asks the manager to load a saved expandable playlist or
     * builds a fixed one from resources and shows it at once. When the manager is busy, it only
     * restores the flags and the spinner and waits for the broadcast.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        broadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Radio125054_activity_title );

        // The stub is swapped for the radio_controls layout. If inflation returns nothing, the
        // stub is hidden so it takes no space.
        ViewStub musicControlsStub = (ViewStub)findViewById( R.id.music_controls );
        if ( musicControlsStub != null ) {
            musicControlsStub.setLayoutResource( R.layout.radio_controls );
            musicControlsStub.setInflatedId( View.NO_ID );
            if ( musicControlsStub.inflate() == null ) {
                musicControlsStub.setVisibility( View.GONE );
            }
        }

        // Only play, pause and stop get this activity as their click listener here.
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }
        if ( stopButton == null ) {
            stopButton = (ImageButton)findViewById( R.id.stop );
        }
        if ( stopButton != null ) {
            stopButton.setOnClickListener( this );
        }

        // The list keeps a fixed size, so content changes do not trigger a layout of the
        // RecyclerView itself.
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // The app-name resource is resolved once and used for the share text when no track text is
        // available.
        if ( appNameResId == -1 ) {
            appNameResId = AppInfo.getAppNameResId( this );
        }

        // Whether the track info dialog was showing or being fetched before a restart
        boolean restoringTrackInfo;
        // Restores everything onSaveInstanceState wrote, using the same keys.
        if ( savedInstanceState != null ) {
            restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = restoringTrackInfo;
            lastBadTrackInfoHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingAudioItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A saved fetch in progress also counts as restoring track info, which changes the
            // load age limit below.
            if ( pendingAudioItem != null ) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                // The saved title is shown again at once, before any service broadcast arrives.
                setTrackTitle( statusText );
            }
            refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistIsExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else {
            restoringTrackInfo = false;
        }

        // An AutoPlayTrack extra of -1 or no extra means no track was requested.
        Intent intent = getIntent();
        if ( intent != null ) {
            autoPlayTrackIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        autoPlayPending = false;

        // Manager work already running means a result broadcast will follow, so no new request is
        // started.
        if ( !Radio125054_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistIsExpandable = Playlist.isExpandable( this, R.array.Radio125054_track_types, R.array.Radio125054_track_files );
            if ( playlistIsExpandable ) {
                // needRefreshAction makes onCreateOptionsMenu keep the refresh item for this
                // expandable playlist.
                needRefreshAction = true;
                loadPlaylist( !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L );
            }
            else {
                // A fixed playlist is built from the four resource arrays. It is ready at once, so
                // refreshPlaylistView runs now; since onStart has not bound the service yet, any
                // auto-play waits for onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.path = "Radio125054/radio_playlist_175220_130378_125054";
                Playlist.PlaylistExpander builder = expander.addTracks( this, R.array.Radio125054_track_files,
                        R.array.Radio125054_track_titles, R.array.Radio125054_track_descriptions, R.array.Radio125054_track_types );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistModeSetting();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is busy, expandability is worked out again; after
            // a restart the saved value is kept.
            if ( savedInstanceState == null ) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable( this, R.array.Radio125054_track_types, R.array.Radio125054_track_files );
            }
            // The spinner only reflects expansion; a plain load shows none.
            if ( Radio125054_PlaylistManager.isExpanding( this ) ) {
                showRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

        // The display's rotation at creation is stored in displayRotation.
        Display defaultDisplay = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if ( defaultDisplay != null ) {
            displayRotation = defaultDisplay.getRotation();
        }

        // Passing -1 makes applyThemeColors read the colour from the toolbar theme.
        applyThemeColors( -1 );
    }

    /**
     * Called once per id by the managed-dialog system; onPrepareDialog fills the content each time
     * the dialog is shown. OK and cancel both clear showingTrackInfo, so a dismissed dialog is not
     * restored after a restart.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        switch ( id ) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                return new AlertDialog.Builder( this ).setTitle( R.string.track_info_dialog_title ).setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick( DialogInterface dialog, int which ) {
                                showingTrackInfo = false;
                            }
                        } ).setOnCancelListener( new DialogInterface.OnCancelListener() {

                            public void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        } ).create();

            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

                    // Cancelling the progress dialog cancels the running fetch and removes the
                    // dialog. With no task running, the dialog is dismissed but not removed.
                    public void onCancel( DialogInterface dialog ) {
                        if ( pendingTask != null ) {
                            pendingTask.cancel( true );
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog( DIALOG_PROGRESS );
                        }
                    }
                } );
                return progressDialog;
            }

            default:
                return super.onCreateDialog( id );
        }
    }

    /**
     * Builds the options menu. The share and refresh items are kept or removed from state flags,
     * and the refresh item is kept in a field so the spinner can be driven later.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu );

        if ( shuffleIndicatorVisible ) {
            MenuItem menuItem = menu.findItem( R.id.share );
            if ( menuItem != null ) {
                menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( menuItem != null ) {
                    menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    menuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {
            menu.removeItem( R.id.share );
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is started now.
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( refreshSpinning )
                showRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, true );
    }
    /**
     * Null until the menu is created, and null whenever the refresh item was removed; the spinner
     * methods check for that.
     */
    private MenuItem refreshMenuItem;


    /**
     * Loads the content ad again into the same container when the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * handled=false passes the item on to the base class after local handling, which the shuffle
     * items do too. The repeat items need a playlist; without one they go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        // Assume something handles it
        boolean handled = true;

        int id = item.getItemId();
        switch ( id ) {
            // This screen only answers this item with a toast.
            case R.id.goto_current_track:
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            break;

            case R.id.shuffle_mode_off:
            setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            handled = false;
            break;

            case R.id.shuffle_mode_on:
            setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
            handled = false;
            break;

            case R.id.repeat_mode_all:
            if ( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
            }
            else {
                handled = false;
            }
            break;

            case R.id.repeat_mode_off:
            if ( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.OFF, null );
            }
            else {
                handled = false;
            }
            break;

            case R.id.repeat_mode_single:
            if ( playlist != null ) {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
            }
            else {
                handled = false;
            }
            break;

            // The list position is saved first, so the redraw after expansion scrolls back to it.
            case R.id.refresh:
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio125054" );
            Analytics.trackEvent("Radio", "Refresh", null );

            break;

        // Prefers the service's now-playing text, unless it is the no_track string, plus the uri
        // for a remote item. Otherwise it uses the current playlist item, and finally the app
        // name. Example: "Song" with remote uri U gives listening_to("Song") followed by " U".
        case R.id.share: {
            String listeningTo = "";
            if ( audioService != null && audioService.hasTrack() ) {
                String nowPlaying = audioService.getNowPlayingText();
                if ( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( getString( R.string.no_track ) ) ) {
                    listeningTo = getString( R.string.listening_to, nowPlaying );
                }
                AudioItem playingInfo = audioService.getCurrentItem();
                if ( playingInfo != null && playingInfo.isRemote() ) {
                    if ( listeningTo.length() > 0 ) {
                        listeningTo += " ";
                    }
                    listeningTo += playingInfo.uri;
                }
            }
            else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                // Use the name of the item in the playlist if it's not playing but the list is not empty

                listeningTo = getListeningToText( playlist.getCurrentItem() );
            }

            // Nothing usable was found, so the app's name fills the listening_to text.
            if ( listeningTo.length() == 0 ) {
                listeningTo = getString( R.string.listening_to, AppInfo.getAppName( this, appNameResId ) );
            }

            Intent intent = new Intent( Intent.ACTION_SEND );
            intent.setType( "text/plain" );
            intent.putExtra( Intent.EXTRA_TEXT, listeningTo );
            startActivity( intent );
            break;
        }


        // Sends the service's own stop action; without a service the item does nothing.
        case R.id.stop:

            if ( audioService != null ) {
                Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( serviceIntent );
            }
            break;

        default:
            // Let something else handle it
            handled = false;
            break;
        }
        if ( !handled ) {
            return super.onOptionsItemSelected( item );
        }
        return true;
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored. Otherwise the track
     * plays and a Play event is logged.
     */
    @Override
    public final void onTrackClick( int position) {

        if ( position < 0 ) {
            return;
        }

        playTrack( position );

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio125054");

    }

    /**
     * The group id encodes the action and the item id carries the row position;
     * onContextItemSelected decodes both. Group 6 is track info, and groups 1 to 4 depend on the
     * allow flags, with ringtone also needing telephony. A null item still gets the other entries
     * under a generic header.
     */
    @Override
    public final void onCreateTrackMenu( ContextMenu menu, int position ) {
        if ( playlist != null && playlist.isValidIndex( position ) ) {
            AudioItem item = playlist.getItem( position );
            if ( item != null ) {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }
            else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            if ( ringtoneAllowed && hasTelephony() ) {
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationAllowed ) {
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmAllowed ) {
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareAllowed ) {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Returns "radio_event", built from the same "Radio" category string.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Play and pause swap visibility. Pause shows only when playing is true and the service is on
     * this playlist; the stop button is not touched.
     */
    private void updatePlaybackControls( boolean playing ) {

        boolean showStop = playing && isPlayingThisPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setVisibility( showStop ? View.GONE : View.VISIBLE );
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setVisibility( showStop ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Does nothing unless the service is on this playlist. Otherwise it shows the position, starts
     * the progress tick while playing and sets the play or pause button.
     */
    private void updatePlaybackUi() {

        // Don't pretend that we're playing if we're not playing the playlist that's active
        if ( audioService != null && isPlayingThisPlaylist() ) {

            if ( audioService.hasTrack() ) {

                // The title is set only when no title view is cached, such as after playTrack or
                // onStop cleared it; otherwise broadcasts keep it current.
                if ( trackTitleView == null ) {
                    setTrackTitle( audioService.getNowPlayingText() );
                }
                int p = audioService.getPosition();
                setCurrentTimeText( p != -1 ? TimeFormatter.format( p ) : "0:00" );

                if ( audioService.isPlaying() && currentTimeView != null ) {
                    currentTimeView.postDelayed( progressRunnable, 1000 );
                }
            }
            else {
                setCurrentTimeText( "0:00" );
            }

            updatePlaybackControls( audioService.isPlaying() );
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the track position, and -1 goes to the base class. Groups 1 to 3 run the
     * sound chain: write settings, then storage permission, then SetRingtoneService. Group 4
     * shares, 6 shows track info, and 11 to 19 are cache and playback actions on one row.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int id = item.getItemId();
        if ( id == -1 ) {
            return super.onContextItemSelected( item );
        }

        // Assume we're successful
        boolean handled = true;

        int trackIndex = id;
        Intent intent = null;
        switch ( item.getGroupId() ) {
            // With settings already writable, the chain skips straight to the storage permission
            // step.
            case 1: {
                if ( ringtoneAllowed ) {
                    if ( canWriteSystemSettings() ) {
                        requestRingtonePermission( PERMISSION_REQUEST_RINGTONE, trackIndex );
                    } else {
                        requestWriteSettingsPermission( PERMISSION_REQUEST_RINGTONE, trackIndex );
                    }
                }
            }
            break;

            case 2: {
                if ( notificationAllowed ) {
                    if ( canWriteSystemSettings() ) {
                        requestRingtonePermission( PERMISSION_REQUEST_NOTIFICATION, trackIndex );
                    } else {
                        requestWriteSettingsPermission( PERMISSION_REQUEST_NOTIFICATION, trackIndex );
                    }
                }
            }
            break;

            case 3: {
                if ( alarmAllowed ) {
                    if ( canWriteSystemSettings() ) {
                        requestRingtonePermission( PERMISSION_REQUEST_ALARM, trackIndex );
                    } else {
                        requestWriteSettingsPermission( PERMISSION_REQUEST_ALARM, trackIndex );
                    }
                }
            }
            break;

            // Shares one chosen row with the same text rules as the toolbar share; a missing item
            // or playlist shows an error toast instead.
            case 4: {
                if ( shareAllowed ) {
                    // This is the toolbar share but with a shared Intent
                    if ( playlist != null ) {
                        AudioItem chosenItem = playlist.getItem( trackIndex );
                        if ( chosenItem != null ) {
                            String listeningTo = getListeningToText( chosenItem );
                            if ( listeningTo.length() == 0 ) {
                                listeningTo = getString( R.string.listening_to, AppInfo.getAppName( this, appNameResId ) );
                            }

                            // Use the chosen track
                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, listeningTo );
                        }
                        else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    if ( intent != null ) {
                        startActivity( intent );
                    }
                }
            }
            break;

            // Stores the item and shows the progress dialog; onPrepareDialog then starts the right
            // fetch for it.
            case 6: {
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( trackIndex );
                    if ( audioItem != null ) {
                        audioItem.type.isLiveStream();
                        this.pendingAudioItem = audioItem;
                        showDialog( DIALOG_PROGRESS );
                    }
                }
            }
            break;

            // Download, then play. A PLAY intent for AudioService carries the index, playlist id,
            // manager prefix, title and a PendingIntent that reloads PLAYLIST through the manager.
            // The cache service fires that intent after the download, or it goes in a DOWNLOAD
            // intent when the cache service is not bound. Only downloadable, non-live items
            // qualify.
            case 11: {
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( trackIndex );
                    if ( audioItem != null ) {
                        if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                            // Each PendingIntent takes a fresh request code from
                            // RequestCodes.next, so one does not replace another that targets the
                            // same service.
                            int requestCode = RequestCodes.next();
                            Playlist playback = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent( "com.mivorio.dev130378.app175220.audio.action.PLAY", null, this, AudioService.class );
                            playIntent.putExtra( "com.mivorio.dev130378.app175220.extra.TRACK_INDEX", trackIndex );
                            playIntent.putExtra( "com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3 );
                            if ( playback != null ) {
                                playIntent.putExtra( "com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", playback.id );
                            }
                            playIntent.putExtra( "com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX", Radio125054_PlaylistManager.getActionPrefix() );
                            if ( title != null && !title.isEmpty() ) {
                                playIntent.putExtra( "com.mivorio.dev130378.app175220.extra.TITLE", title );
                            }
                            Intent managerIntent = Radio125054_PlaylistManager.createLoadIntent( this, PLAYLIST );
                            playIntent.putExtra( "com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), managerIntent, 0 ) );
                            PendingIntent playbackIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
                            if ( playbackIntent != null ) {
                                if ( audioCacheService != null ) {
                                    audioCacheService.download( audioItem.uri, false, true, playbackIntent );
                                }
                                else {

                                    // Delayed action to play when we download a file.

                                    intent = new Intent( "com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( "com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri );
                                    intent.putExtra( "com.mivorio.dev130378.app175220.extra.AUTOPLAY", true );
                                    intent.putExtra( "com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", playbackIntent );
                                    startService( intent );
                                }
                            }
                            else {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                                break;
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent( "Radio", "Play", "Radio125054" );
                        }
                    }
                }
            }
            break;

            // Queues a download without playing, either through the bound cache service or with an
            // AUTOPLAY false intent.
            case 12:
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem( trackIndex );
                if ( audioItem != null ) {
                    if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.enqueueDownload( audioItem.uri );
                        }
                        else {
                            intent = new Intent( "com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri );
                            intent.putExtra( "com.mivorio.dev130378.app175220.extra.AUTOPLAY", false );
                            startService( intent );
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
            if ( playlist != null && audioCacheService != null ) {
                AudioItem audioItem = playlist.getItem( trackIndex );
                if ( audioItem != null ) {
                    audioCacheService.cancelDownload( audioItem.uri );
                }
            }
            break;

            // Both groups play the chosen row and log a Play event.
            case 14:
            case 15:
            playTrack( trackIndex );

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent( "Radio", "Play", "Radio125054" );
            break;

            // Pauses only when the row is the current track of the playlist the service holds, and
            // auto-play is turned off first.
            case 16:
            if ( audioService != null ) {
                if ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) ) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                    intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            break;

            case 17:
            if ( audioService != null ) {
                if ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) ) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );

                    intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            break;

            // For the service's current track, seeks to 0 and resets saved progress. For any other
            // row it only resets progress, and only when the cache service is bound. The rows
            // redraw only after a change.
            case 18:
            if ( audioService != null && playlist != null ) {
                boolean updated = false;
                if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) ) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );

                    audioService.seekTo( 0 );
                    if ( audioCacheService != null ) {
                        audioCacheService.setProgress( playlist.getUri( trackIndex ), 0 );
                    }
                    updated = true;
                }
                else {
                    if ( audioCacheService != null ) {
                        audioCacheService.setProgress( playlist.getUri( trackIndex ), 0 );
                        updated = true;
                    }
                }

                if ( updated ) {

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            // Deletes the cached file through the bound service, or otherwise with a DELETE intent
            // to AudioCacheService.
            case 19:
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem( trackIndex );
                if ( audioItem != null ) {
                    if ( audioCacheService != null ) {
                        audioCacheService.deleteCachedFile( audioItem.uri );
                    }
                    else {
                        intent = new Intent( "com.mivorio.dev130378.app175220.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri );
                        startService( intent );
                    }
                }
            }
            break;

            default:
            handled = super.onContextItemSelected( item );
            break;
        }
        return handled;
    }

    /**
     * Sets the index first, so the service, given this same playlist object, starts from it. The
     * row's item must exist in the adapter, or nothing is sent. When not bound, bindService with
     * the play intent connects, and onServiceConnected refreshes the UI.
     */
    private void playTrack( int position ) {

        if ( playlist != null ) {
            playlist.setCurrentIndex( position );
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((AudioListAdapter)adapter).getItem( position ) : null;
        if ( item == null ) {
            return;
        }

        if ( audioService != null ) {

            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoPlay( false );

            Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            serviceIntent.putExtra( "com.mivorio.dev130378.app175220.extra.TRACK_INDEX", position );
            startService( serviceIntent );

            // Clear the track title while this plays
            trackTitleView = null;
            if ( !audioServiceBound ) {
                serviceStartRequested = true;
                bindService( serviceIntent, audioServiceConnection, BIND_AUTO_CREATE );
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * On connect it caches the service, refreshes the UI and resumes blinking if paused. It then
     * reconciles playlists: it adopts the service's instance when that is the same non-empty
     * playlist, and otherwise pushes this one. Auto-play is handled last, as in
     * refreshPlaylistView.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public void onServiceConnected( ComponentName name, IBinder service ) {

            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            audioServiceBound = true;

            updatePlaybackUi();

            if ( audioService != null && isPlayingThisPlaylist() ) {
                if ( audioService.getState() == AudioService.PlaybackState.Paused ) {

                    if ( blinkRunnable != null ) {
                        blinkRunnable.start();
                    }
                }
            }

            // Make sure the playlist is valid

            if ( playlist != null && audioService != null ) {

                // An empty or missing service playlist is replaced with the screen's; a
                // same-playlist match makes the screen and adapter share the service's object.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {

                    if ( playlist.isSamePlaylist( servicePlaylist ) ) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                }

                if ( autoPlayTrackIndex >= 0 ) {
                    boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                    // && binds tighter than ||, so this reads as stopped, or paused on another
                    // playlist. Example: paused on this same playlist means the requested track is
                    // not played.
                    if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
                        playTrack( autoPlayTrackIndex );
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending ) {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }
        }

        // Called when the connection is lost, not on unbindService; audioService keeps its
        // reference.
        public void onServiceDisconnected( ComponentName name ) {
            audioServiceBound = false;
        }
    };

    /**
     * On connect it points the cache service at the shared audio_cache.dat file and then calls
     * mergeAndDelete with this screen's own cache file name.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        public void onServiceConnected( ComponentName name, IBinder service ) {

            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile( "audio_cache.dat" );

            audioCacheService.mergeAndDelete( "Radio125054_cache.dat" );

        }

        public void onServiceDisconnected( ComponentName name ) {
            cacheServiceBound = false;
            audioCacheControl = null;
        }
    };

    /**
     * For manager-built playlists it refreshes ads and acts on the manager's last status: EXPANDED
     * expands again, SAVED reloads with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if ( playlistIsExpandable ) {

            AdManager.refresh();
            PlaylistStatus status = Radio125054_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playlistPreferenceMode = PodcastPreferences.getPlayerType( this );

        // Attach if we're not attached.
        if ( !audioServiceBound && !serviceStartRequested ) {

            // The flag is set before binding, so a second onStart before onServiceConnected does
            // not bind twice.
            serviceStartRequested = true;
            Intent intent = new Intent( "com.mivorio.dev130378.app175220.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3 );
            bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
        }

        // Attach the audio receiver in case it's playing
        if ( audioServiceReceiver == null ) {
            // Listens for the five service actions that AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter( "com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev130378.app175220.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter );
            }
        }

        if ( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev130378.app175220.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter );
            }
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev130378.app175220.Radio125054.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter );
            }
        }

        // Runs before the service connects as well; it then does nothing until onServiceConnected
        // calls it again.
        updatePlaybackUi();
    }

    /**
     * Saving the list position and playback state here keeps them current even if the process ends
     * while the screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Needs mounted external storage, a playlist and a valid index. It refuses live streams, and
     * the ringtone type on devices without telephony, each with a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneForTrack( int trackIndex, int ringtoneType ) {

        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
            if ( playlist != null ) {
                AudioItem item = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone type is refused here.
                    if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        return;
                    }

                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", item );
                    intent.putExtra( "com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                    startService( intent );
                }
                else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Callers here pass only the three
     * supported types; anything else throws.
     */
    private String getRingtoneTypeName( int type ) {
        int stringId;
        switch ( type ) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return getString( stringId );
    }

    /**
     * resultCode is not used; canWriteSystemSettings is asked again instead. On success the chain
     * goes on to the storage permission, otherwise the pending request is cleared. super runs in
     * every case.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        if ( requestCode == REQUEST_WRITE_SETTINGS ) {
            // We have returned from the permission request asking to change the settings
            if ( canWriteSystemSettings() ) {
                // Now that we have permission we ask for the write external privilege to save the file
                if ( pendingPermissionType != -1 && pendingPermissionTrack != -1 ) {
                    // Both pending values must still be set, which they are unless a dialog or
                    // result cleared them meanwhile.
                    requestRingtonePermission( pendingPermissionType, pendingPermissionTrack );
                }
            } else {

                // Permission cancelled.  Clear the pending vars on cancelled
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, unbinds the service, unregisters the receivers and drops the cached
     * views and the spinner. Once the local receivers are unregistered, broadcasts no longer reach
     * this screen until onStart registers them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ( playlistIsExpandable ) {
            if ( !Radio125054_PlaylistManager.isSavingOrExpanding( this ) ) {
                savePlaylist();
            }
        }

        if ( cacheUpdateTask != null ) {
            cacheUpdateTask.cancel( true );
            cacheUpdateTask = null;
        }

        // Unbind from the service
        if ( audioServiceBound ) {
            // serviceStartRequested is cleared together with the bound flag, so the next onStart
            // binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceStartRequested = false;
        }

        // Unregister the UI listeners

        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart;
        // updatePlaybackUi uses a null title view as its cue to reset the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Runs each time a managed dialog is shown. For the progress dialog it starts a fetch for
     * pendingAudioItem. Live streams use StreamInfoTask unless the uri is the last bad one, assets
     * use AssetTrackInfoTask on the opened file descriptor, and other items use
     * RemoteTrackInfoTask. Each task reports through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        switch ( id ) {
            case DIALOG_PROGRESS:
                // With no item to fetch, the dialog is removed right away through a post, and the
                // error is logged for analytics.
                if ( pendingAudioItem == null ) {
                    if ( handler != null ) {
                        // The removal is posted, so it runs after the dialog has finished showing.
                        handler.post( new Runnable() {

                            public void run() {
                                removeDialog( DIALOG_PROGRESS );
                            }
                        } );
                    }
                    Analytics.trackEvent( "Radio", "Show Track Info", "Error (AudioItem null)" );
                    break;
                }

                final AudioItem audioItem = pendingAudioItem;

                // Live streams are asked for stream details, unless this uri already returned
                // nothing; then only the title is shown.
                if ( audioItem.type.isLiveStream() ) {
                    if ( !isDifferentFromLastBadHtml( audioItem.uri ) ) {
                        // Already got an error for this one so just get the title
                        showTrackInfo( audioItem, TrackInfo.empty() );
                        break;
                    }

                    pendingAudioItem = audioItem;

                    TrackInfoTask.Callback streamCallback = new TrackInfoTask.Callback() {

                        public void onTrackInfo( TrackInfo info ) {
                            // Remember a stream that gave no details so it isn't asked again
                            if ( info == null || info == TrackInfo.empty() ) {
                                lastBadTrackInfoHtml = audioItem.uri;
                            }
                            showTrackInfo( audioItem, info );
                        }
                    };

                    // The task is recorded before it starts, so cancelling the progress dialog can
                    // stop it.
                    StreamInfoTask streamInfoTask = new StreamInfoTask( streamCallback );
                    pendingTask = streamInfoTask;

                    String audioLink = audioItem.uri;
                    streamInfoTask.execute( new String[] { audioLink } );
                    break;
                }

                pendingAudioItem = audioItem;
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {

                    public void onTrackInfo( TrackInfo info ) {
                        showTrackInfo( audioItem, info );
                    }
                };

                // Example: folder "stations" and uri "a.mp3" open "stations/a.mp3" from the
                // assets. A null or empty folder uses the uri alone. openFd throws IOException for
                // a missing asset.
                if ( audioItem.isAsset() ) {
                    AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask( callback );
                    pendingTask = assetTrackInfoTask;

                    try {
                        String fileUrl = audioItem.uri;
                        String localFolder = playlist != null ? playlist.folder : null;
                        String localPath = localFolder != null && !"".equals( localFolder ) ? localFolder + "/" + fileUrl : fileUrl;
                        assetTrackInfoTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( localPath ) } );
                    }
                    catch ( IOException e ) {
                        // The failure is shown as the item's title and description without file
                        // metadata, posted through the handler like the success path.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingAudioItem = null;

                        if ( handler != null ) {
                            handler.post( new Runnable() {

                                public void run() {
                                    // Show what we know about the item without the file's metadata
                                    showTrackInfo( audioItem, null );
                                }
                            } );
                        }
                    }
                }
                else {
                    RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask( callback );
                    pendingTask = remoteTrackInfoTask;
                    String audioLink = audioItem.uri;
                    remoteTrackInfoTask.execute( new String[] { audioLink } );
                }
                break;

            case DIALOG_TRACK_INFO:
                // Title falls back to track_has_no_title. Artist, album, year, stream status and
                // description each show with their heading and separator only when non-empty. The
                // saved scroll position is applied after layout.
                if ( showingTrackInfo && trackInfoView != null ) {

                    TextView textView = (TextView)trackInfoView.findViewById( R.id.title_text );
                    if ( textView != null ) {
                        textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
                    }

                    View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                    View artistLine = trackInfoView.findViewById( R.id.artist_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility( View.VISIBLE );
                        }
                        if ( artistLine != null ) {
                            artistLine.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null ) {
                            textView.setText( trackInfoArtist );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility( View.GONE );
                        }
                        if ( artistLine != null ) {
                            artistLine.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    View albumLine = trackInfoView.findViewById( R.id.album_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility( View.VISIBLE );
                        }
                        if ( albumLine != null ) {
                            albumLine.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null ) {
                            textView.setText( trackInfoAlbum );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility( View.GONE );
                        }
                        if ( albumLine != null ) {
                            albumLine.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    View yearLine = trackInfoView.findViewById( R.id.year_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility( View.VISIBLE );
                        }
                        if ( yearLine != null ) {
                            yearLine.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null ) {
                            textView.setText( trackInfoYear );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility( View.GONE );
                        }
                        if ( yearLine != null ) {
                            yearLine.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility( View.VISIBLE );
                        }
                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null ) {
                            textView.setText( trackInfoShoutcast );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility( View.GONE );
                        }
                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( descriptionHeading != null ) {
                            descriptionHeading.setVisibility( View.VISIBLE );
                        }
                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null ) {
                            textView.setText( trackInfoDescription );
                            textView.setVisibility( View.VISIBLE );
                        }
                        else {
                            break;
                        }

                        // The scroll is posted so it runs after the text has been laid out; an
                        // earlier scroll would be clamped to the old height.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                        if ( scroller != null ) {
                            scroller.post( new Runnable() {

                                public void run() {
                                    scroller.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                    else {
                        if ( descriptionHeading != null ) {
                            descriptionHeading.setVisibility( View.GONE );
                        }
                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Saves track-info and title state under the keys onCreate reads. The scroll offset is taken
     * from the live view only while the dialog shows; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        if ( pendingAudioItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingAudioItem );
        }

        outState.putString( "LastBad7Html", lastBadTrackInfoHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        if ( showingTrackInfo && trackInfoView != null ) {
            View scroller = trackInfoView.findViewById( R.id.scrollview );
            if ( scroller != null ) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistIsExpandable );
        outState.putString( "StatusText", statusText );
    }

    /**
     * Restoring the fields happens in onCreate; this override only passes the bundle on to the
     * base class.
     */
    @Override
    protected void onRestoreInstanceState( Bundle outState ) {
        super.onRestoreInstanceState( outState );
    }


    /**
     * An accent of -1 takes the text colour of the toolbar theme, leaving themeColor unchanged
     * when there is no theme attribute. Any other value is used directly. The play, pause and stop
     * icons are tinted with SRC_IN, and the title and time text take themeColor.
     */
    private void applyThemeColors( int accentColor ) {
        if ( accentColor == -1 ) {
            int actionBarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if ( actionBarTheme != 0 ) {
                themeColor = ThemeUtils.getTextColor( ThemeUtils.getThemeColor( this, actionBarTheme ) );
            }
        } else {
            themeColor = accentColor;
        }

        // The accent starts equal to themeColor and is derived from the toolbar theme colour when
        // a theme attribute exists.
        themeAccentColor = themeColor;
        int actionBarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if ( actionBarTheme != 0 ) {
            themeAccentColor = ThemeUtils.getAccentColor( ThemeUtils.getThemeColor( this, actionBarTheme ), themeColor );
        }

        ImageView playView = (ImageView)findViewById( R.id.play );
        if ( playView != null ) {
            playView.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pauseView = (ImageView)findViewById( R.id.pause );
        if ( pauseView != null ) {
            pauseView.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
        }
        TextView trackTitle = (TextView)findViewById( R.id.track_title );
        if ( trackTitle != null ) {
            trackTitle.setTextColor( themeColor );
        }
        TextView currentView = (TextView)findViewById( R.id.time_current );
        if ( currentView != null ) {
            currentView.setTextColor( themeColor );
        }
        ImageView stopView = (ImageView)findViewById( R.id.stop );
        if ( stopView != null ) {
            stopView.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Cancels any running fetch and drops the pending item and the service reference before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {

        if ( pendingTask != null ) {
            pendingTask.cancel( true );
            pendingTask = null;
        }
        pendingAudioItem = null;

        audioService = null;
        super.onDestroy();
    }

}
