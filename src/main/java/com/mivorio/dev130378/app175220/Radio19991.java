/*
 * Runs a radio playlist screen: it lists tracks from the app's string-array resources in a
 * RecyclerView, sends play, pause, stop and skip commands to an AudioService, and mirrors the
 * service's state through local broadcasts. The playlist is either built directly from those
 * resources or, when Playlist.isExpandable says so, obtained from Radio19991_PlaylistManager, a
 * service that loads, expands and saves it and reports back through broadcasts handled by
 * PlaylistManagerReceiver. The shared playlist and audioService fields tie these paths together,
 * and syncServiceAndActivityPlaylists keeps the service's copy aligned with the activity's.
 * onStart binds the audio service and registers three receivers, and onStop unregisters them,
 * unbinds and saves the playlist, so broadcasts reach this screen only between those calls.
 * Per-track context menus lead to ringtone setting behind a two-step permission flow, to sharing,
 * to cache downloads and to a track info dialog filled by background tasks.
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
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

// Activity class for playing audio
public class Radio19991 extends MivorioActivity
								 implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener
{
    /**
     * Holds the same file name as DATA_FILE further down; this one is only used to build the
     * playlist reload intent that DOWNLOAD_PLAY hands to the cache service, while loading, saving
     * and expanding use DATA_FILE.
     */
    private static final String DATA_FILENAME = "Radio19991_playlist.json";
    
    /**
     * The three storage codes go to requestPermissions and come back in
     * onRequestPermissionsResult. They are also kept in pendingPermissionRequest, so
     * onActivityResult can replay them through setRingtoneWithPermission after the write-settings
     * detour. The value 50 is only used as the request code for the system write-settings screen.
     */
    private static final int PERM_REQ_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERM_REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int PERM_REQ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    private static final int PERM_REQ_WRITE_SETTINGS = 50;
    
    int appNameResId = -1;
    /**
     * Holds the request code of a ringtone action that is waiting on a permission; -1 means
     * nothing is pending. It is reset to -1 after every permission result, dialog cancel or
     * refused write-settings check.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist position of the track the pending ringtone action applies to, not a
     * ringtone type; -1 means nothing is pending. It is always set and cleared together with
     * pendingPermissionRequest.
     */
    private int pendingPermissionType = -1;
    /**
     * Reassigned from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Cancelled and cleared in onStop so the background pass stops with the screen.
     */
    private SyncCacheTask syncTask;
    
	private static boolean defaultEnabled = true;
	/**
	 * Answers isParentReachable for this activity.
	 */
	private static MivorioActivity.ActivityConfig parentChecker = new MivorioActivity.ActivityConfig();
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio19991_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    
    /**
     * Produces "radio_event" by lowercasing the type label and adding a suffix.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }
    
    @Override
    protected boolean isParentReachable()
    {
        // The parent check is delegated to the shared config object with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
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
    
	/**
	 * A single Toast instance is reused by showToast, so a new message replaces the text of the
	 * one on screen instead of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * True when the track resources need expanding through the playlist manager. It keeps the
	 * refresh action in the menu and makes onRestart reload or re-expand and onStop save the
	 * playlist; it survives recreation through the "PlaylistIsExpandable" bundle key.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistAdapter or the service connection plays track 0 once both the
	 * playlist and the service exist, then clears the flag. onCreate starts it as false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;	// false by default; only set during onPause()/onRetainCustomNonConfigurationInstance()
	/**
	 * The lookup started by onPrepareDialog for dialog 3 and the track it is for. pendingItem is
	 * saved under "GettingTrackInfo" so a recreated activity knows a lookup was running; both are
	 * cleared by showTrackInfo, by cancelling the progress dialog and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	AudioItem pendingItem;
	/**
	 * These texts are what dialog 2 shows. showTrackInfo fills them, onSaveInstanceState stores
	 * them and onCreate restores them, so the dialog can be redrawn after recreation without
	 * fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * The URI of the last live stream whose info lookup returned null or the empty marker. It is
     * written by the lookup callback and read by isNewBadHtml, so the same stream is not queried
     * again until another lookup succeeds.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog refuses to refill
     * dialog 2 while it is false.
     */
    boolean showingTrackInfo;
	/**
	 * needRefreshAction decides whether the refresh menu item is kept. refreshSpinning records a
	 * spinner request made before the menu item existed, so onCreateOptionsMenu can start it once
	 * the item is created.
	 */
	private boolean needRefreshAction;
	private boolean refreshSpinning;
	private MenuItem refreshMenuItem;
	/**
	 * Vertical scroll offset of the track info text, captured in onSaveInstanceState and applied
	 * again when dialog 2 is prepared.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
    private int toolbarColor;
    /**
     * Mirrors the text last given to setTrackTitle so it can be saved in the bundle and shown
     * again after recreation.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * Picks the shuffle mode in this order: the name saved in preferences, then the activity
     * playlist's mode, then the service's mode, and finally SEQUENTIAL. Enum valueOf never returns
     * null, so the null check below only matters when nothing was saved; a saved name that is not
     * a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString(PLAYLIST_MODE, null) : null;
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null)
        {
        	if (playlist != null)
                mode = playlist.shuffleMode;
            else
            {
            	if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
	/**
	 * Named preferences shared under a fixed file name for shuffle and repeat modes. They differ
	 * from getPreferences(MODE_PRIVATE), which refreshPlaylistAdapter and savePlaybackPosition use
	 * for list position and which Android keys by the activity's class name.
	 */
	private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", MODE_PRIVATE);
    }
	   
	/**
	 * Colors used to tint the player controls until applyToolbarColors derives them from the
	 * toolbar theme or a swatch.
	 */
	private int themeColorDefault = 0xdfffffff;
    private int themeColorAccent = 0xdfffffff;

    /**
     * An accentColor of -1 means no swatch color is available. In that case the default color
     * becomes the text color for the toolbar theme attribute, and it stays unchanged if the theme
     * attribute resolves to 0. The accent is then derived from the same theme with the default as
     * fallback. Finally play, pause and stop are tinted with SRC_IN, which keeps each icon's shape
     * and replaces its color, and the title and time texts are recolored; views missing from the
     * layout are skipped.
     */
    private void applyToolbarColors(int accentColor)
    {
        if (accentColor != -1)
            themeColorDefault = accentColor;
        else
        {
            int defaultThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (defaultThemeRes != 0)
            {
                int defDefaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, defaultThemeRes));
                themeColorDefault = defDefaultColor;
            }
        }
                
        // The accent starts equal to the default so it has a value even when the theme attribute
        // is missing.
        themeColorAccent = themeColorDefault;
        int defaultThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (defaultThemeRes != 0)
        {
            themeColorAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, defaultThemeRes), themeColorDefault);
        }
        
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(themeColorDefault, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(themeColorDefault, PorterDuff.Mode.SRC_IN);
        TextView status = (TextView)findViewById(R.id.track_title);
        if (status != null)
            status.setTextColor(themeColorDefault);
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(themeColorDefault);
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(themeColorDefault, PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * A toolbarColor of -1 means the swatch gave no toolbar color, and the control bar keeps its
     * background. The text and icon colors are recomputed in either case.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColors(accentColor);
    }
    
    private AudioService audioService;
	private boolean serviceBound;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound;
    
    private boolean serviceBinding = false;
	
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareIconVisible = true;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // broadcastManager is created here because onStart registers all three receivers with it,
        // and onStart runs after onCreate.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio19991_activity_title);
        
        // Swaps the view stub with id music_controls for the radio controls layout.
        // setInflatedId(-1) passes View.NO_ID, so the inflated root keeps the id from its own
        // layout instead of taking the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        
        // The activity is the click listener for the player buttons, and onClick dispatches on
        // view id; a button missing from the inflated layout is left without a listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // recyclerView is used without a null check here and in several later methods, so the
        // layout must contain R.id.recycler. Its adapter is attached later, in
        // refreshPlaylistAdapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means the app name's resource is not looked up yet.
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);
        
        // Set when the track info dialog was open or a lookup was in flight before recreation. In
        // that case the playlist load below passes a maximum age of 0 instead of 24 hours.
        boolean hasAlternateTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasAlternateTrackInfo = showingTrackInfo;
            // These keys match the ones written in onSaveInstanceState, so each field returns to
            // its pre-recreation value; absent keys give null, false or the 0 default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                hasAlternateTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Goes through setTrackTitle, which puts the text on screen and stores it in
            // statusText again.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
		Intent intent = getIntent();
		// autoPlayTrack takes the AUTO_PLAY_TRACK extra, or -1 when it is absent. It is consumed
		// once both playlist and service exist, in refreshPlaylistAdapter or onServiceConnected,
		// and reset to -1 there.
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
        
        autoPlayPending = false;
        
        // When the playlist manager is not already loading or expanding, this activity decides now
        // how to get its playlist. Otherwise it waits for the manager's broadcasts.
        if (!Radio19991_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio19991_track_types, R.array.Radio19991_track_files);
    
            // Expandable playlists are requested from the manager service, and the result arrives
            // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                
                // 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, which fits in an int before
                // widening to long.
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hours
                if (showingTrackInfo || hasAlternateTrackInfo)
                    maxAgeMillis = 0;
                startLoadPlaylist(maxAgeMillis);
            }
            else
            {
                // Must construct a manifest even if the tracks are all local
                String playlistId = "Radio19991/radio_playlist_175220_130378_19991";
                // Builds the playlist in place from four parallel string arrays: files, titles,
                // descriptions and types. It uses the same path that expandPlaylist uses. Repeat
                // starts OFF and shuffle comes from getPlaylistMode; refreshPlaylistAdapter then
                // attaches or updates the list adapter.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = playlistId;
                Playlist.PlaylistExpander builder = playlistBuilder.addTracks(this, R.array.Radio19991_track_files, R.array.Radio19991_track_titles, R.array.Radio19991_track_descriptions, R.array.Radio19991_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed here. On recreation it and
            // needRefreshAction were already restored from the bundle, so they are left as saved.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio19991_track_types, R.array.Radio19991_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the options menu does not exist yet, startRefreshSpinner only records the request
            // in refreshSpinning, and onCreateOptionsMenu starts the spinner later.
            if (Radio19991_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        
        // Control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Loads the content ad into its container; onDelayedAdLoad repeats the same call.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout); // get layout reference
        AdManager.loadContentAd(this, contentAdLayout);
        
        // Records the current display rotation in the rotation field.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        
        // Tints the controls from the toolbar theme before any swatch arrives;
        // onToolbarSwatchReady recolors them later.
        applyToolbarColors(-1);
    }
    
    private int rotation = -1;

    /**
     * Builds the two managed dialogs by id: 2 is the track info dialog and 3 is the indeterminate
     * progress shown while info is fetched. The Activity caches a created dialog until
     * removeDialog is called, and onPrepareDialog runs on every showDialog, so content and the
     * lookup start live there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog can fill its children and onSaveInstanceState can
            // read the scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            // OK and cancel both clear showingTrackInfo, so the dialog is not refilled or restored
            // as open after the user dismisses it.
            builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }
            );
            builder.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }
            );
            android.support.v7.app.AlertDialog dialog = builder.create();
            return dialog;
        
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running lookup with interruption and
            // forgets it. removeDialog(3) makes the next showDialog(3) build a fresh dialog and
            // run onPrepareDialog again for the new item.
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                }
            );
            return progressDialog; 
        }
        return super.onCreateDialog(id);
    }
    
    /**
     * For dialog 2 this copies the stored track info texts into the view. For dialog 3 it starts
     * the info lookup for pendingItem, so showing dialog 3 is what starts the background work.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) // show track info dialog
        {
            // An early return leaves whatever text the cached dialog view already holds.
            if (!showingTrackInfo)
                return;
            
            if (trackInfoView == null)
                return;
            
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                	titleText.setText(trackInfoTitle);
                else
                	titleText.setText(getString(R.string.track_has_no_title));
            }
            
            // Each optional field has a heading, a separator line and a text view that are shown
            // or hidden together: null or empty text hides all three. showTrackInfo sets artist,
            // album and year to empty strings, so those three sections stay hidden for info it
            // supplies. The album and year blocks below follow the same pattern.
            View artistLabelOrViewSeparator = (View)trackInfoView.findViewById(R.id.artist_heading);
            View artistViewOrHrSeparator = (View)trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
            {
                if (artistLabelOrViewSeparator != null)
                    artistLabelOrViewSeparator.setVisibility(View.GONE);
                if (artistViewOrHrSeparator != null)
                    artistViewOrHrSeparator.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            else
            {
                if (artistLabelOrViewSeparator != null)
                    artistLabelOrViewSeparator.setVisibility(View.VISIBLE);
                if (artistViewOrHrSeparator != null)
                    artistViewOrHrSeparator.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            
            View albumLabel = (View)trackInfoView.findViewById(R.id.album_heading);
            View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
            {
                if (albumLabel != null)
                    albumLabel.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }
            else
            {
                if (albumLabel != null)
                    albumLabel.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            
            View yearLabel = (View)trackInfoView.findViewById(R.id.year_heading);
            View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0)
            {
                if (yearLabel != null)
                    yearLabel.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }
            else
            {
                if (yearLabel != null)
                    yearLabel.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            
            // The shoutcast text is the multi-line status and listener summary built in
            // showTrackInfo; it is empty when the lookup returned no info, so this section hides.
            View shoutcastLabel = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
            {
                if (shoutcastLabel != null)
                    shoutcastLabel.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }
            else
            {
                if (shoutcastLabel != null)
                    shoutcastLabel.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            
            View descriptionLabel = (View)trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
            {
                if (descriptionLabel != null)
                    descriptionLabel.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
            else
            {
                if (descriptionLabel != null)
                    descriptionLabel.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    
                    // The scroll is posted so it runs after the view has been laid out with its
                    // new text, when the scroll range is known; trackInfoScrollY is 0 for a fresh
                    // lookup and the saved offset after recreation.
                    final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null)
                    {
                        scrollview.post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            }
                        );
                    }
                }
            }
        }
        else if (id == 3) // waiting for track info
        {
            // The item is copied to a final local so the task callbacks below refer to it even
            // after pendingItem is cleared.
            final AudioItem audioItem = pendingItem;
            if (audioItem == null)
            {
                // Removal is posted instead of done inline so it runs after the current showDialog
                // call has finished preparing the dialog.
                if (handler != null)
                {
                    handler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        }
                    );
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
            else
            {
                // Live streams use StreamInfoTask. When the URI equals lastBadHtml, or is null,
                // isNewBadHtml is false and the dialog opens at once with TrackInfo.empty(),
                // without a network call.
                if (audioItem.type.isLiveStream())
                {
                    if (!isNewBadHtml(audioItem.uri))
                        showTrackInfo(audioItem, TrackInfo.empty()); // 7.html already failed for this stream; don't ask again
                    else
                    {
                        pendingItem = audioItem;
                        // The callback sets lastBadHtml to this URI when the result is null or the
                        // empty marker, and back to null on success. Example: stream A fails, so
                        // lastBadHtml = A and later requests for A skip the lookup; a successful
                        // lookup on stream B then sets it to null, so A is queried again next
                        // time.
                        StreamInfoTask task = new StreamInfoTask(
                            new TrackInfoTask.Callback()
                            {
                                public void onTrackInfo(final TrackInfo info)
                                {
                                    // Remember a stream whose 7.html gave nothing so it isn't queried again
                                    lastBadHtml = info == null || info == TrackInfo.empty() ? audioItem.uri : null;
                                    showTrackInfo(audioItem, info);
                                }
                            }
                        );
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
                else
                {
                    // Other tracks are looked up by RemoteTrackInfoTask on the URI, or, for
                    // bundled assets, by AssetTrackInfoTask on an opened file descriptor. Both
                    // report to the same callback, which hands the result to showTrackInfo.
                    pendingItem = audioItem;
                    TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                    {
                        public void onTrackInfo(final TrackInfo info)
                        {
                            showTrackInfo(audioItem, info);
                        }
                    };
                    if (!audioItem.isAsset())
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTask = task;
                        try
                        {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path puts the playlist folder in front when it is set.
                            // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves just "a.mp3".
                            String path = (folder != null && !"".equals(folder)) ? (folder + "/" + filename) : filename;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // progress dialog removed, so no spinner is left on screen and no
                            // dialog 2 appears.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    }
                                );
                            }
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareIconVisible is set, the share action is forced into the app bar with its icon;
        // otherwise it is removed from the menu.
        if (shareIconVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        
        // The refresh item is kept only for expandable playlists. Its reference is stored for the
        // spinner helpers, and a spinner requested before the menu existed is started now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);   
        }
        
        // Hands the inflater and menu to the superclass's three-argument overload, whose result is
        // returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Shows the spinner by expanding the refresh item's action view. Without the item it sets
     * refreshSpinning, which both onCreateOptionsMenu and onSaveInstanceState carry forward.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    /**
     * Collapses the action view when the item exists and clears any recorded spinner request in
     * either case.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handles the menu items this screen owns and sends the rest to the superclass, returning
     * false when neither handles them. Repeat choices only count as handled when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId())
        {
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
            
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
        // The scroll position is saved before expanding, because refreshPlaylistAdapter scrolls
        // back to the stored listIndex once the expanded playlist arrives.
        case R.id.refresh:
            // Refresh the playlist
            savePlaybackPosition();
            expandPlaylist();
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio19991");
            Analytics.trackEvent("Radio", "Refresh", null);

            handled = true;
            break;
            
        // Builds the share text from the best available source. First the service's now-playing
        // text, skipped when it equals the no_track string, plus the URI of a remote current item.
        // Otherwise the playlist's current item through buildNowPlayingText. If the message is
        // still empty, a generic listening_to text with the app name. The result goes out as a
        // plain-text ACTION_SEND intent.
        case R.id.share:
            {
                String message = "";
                boolean done = false;
                if (audioService != null && audioService.hasTrack())
                {
                    String description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track)))
                        message += getString(R.string.listening_to, description);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                    done = true;
                }
                
                if (!done && playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    message = buildNowPlayingText(currentTrack);
                }
                
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
            }
            handled = true;
            break;

        // Sends the service's stop action to the service class as a start command; nothing happens
        // when no service is bound.
        case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            handled = true;
            break;
        }
        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
                return false;
            handled = true;
        }
        return handled;
    }

    
    /**
     * True only for a non-null URI that differs from lastBadHtml, so a null URI counts as already
     * failed.
     */
    private boolean isNewBadHtml(String htmlUrl)
    {
        return (htmlUrl != null && !htmlUrl.equals(lastBadHtml));
    }
    
    @Override
    protected void onDestroy()
    {
        // Cancels the running lookup and drops the references to it and the service, so the
        // destroyed activity no longer holds them.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
    	pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheTask loadTask;
    
    /**
     * True only when a service is bound, a playlist exists and the service's playlist is the same
     * list by isSamePlaylist. Most UI updates and broadcast handling depend on it, so playback
     * started elsewhere does not change this screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * False when there is no cache service or the name is null or empty; otherwise checks whether
     * the file at the service's path for that name exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * The view is looked up lazily because onStop and playTrack null titleView; refreshPlaybackUi
     * uses that null as its cue to set the title again.
     */
    private void setTrackTitle(String message)
    {
        statusText = message;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(message);
    }
    
    /**
     * Reports telephony unless the TelephonyManager says the phone type is PHONE_TYPE_NONE; a
     * missing manager counts as having telephony. It is used to hide and refuse ringtone
     * assignment on such devices.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephony != null)
        {
            int type = telephony.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Receives the audio service's local broadcasts while the activity is started. Every broadcast
     * is ignored unless the service is playing this activity's playlist, so playback belonging to
     * another screen does not alter this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist)
                return;
            
            if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                
                switch (state)
                {
                // Preparing shows the new title, switches to the pause button, stops blinking with
                // the time left visible, and resets the seek bar and time to 0:00.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    setPlayButtonState(true);
                    if (blinker != null && timeView != null)
                    {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (progressBar != null)
                        progressBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                    
                // Playing refreshes title and time and schedules the once-a-second progress
                // updater through refreshPlaybackUi.
                case Playing:
                    refreshPlaybackUi();
                    setPlayButtonState(true);
                    if (blinker != null && timeView != null)
                    {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    break;
                    
                // Paused shows the play button and starts blinking the elapsed time.
                case Paused:
                    setPlayButtonState(false);
                    if (blinker != null)
                        blinker.start();
                    break;
                
                // Stopped re-finds the seek bar if onStop cleared it, resets progress and time,
                // and blanks the title unless it already shows the no_track text.
                case Stopped:
                    if (progressBar == null)
                        progressBar = (SeekBar)findViewById(R.id.seekbar);
                    if (progressBar != null)
                        progressBar.setProgress(0);
                    setTimeText("0:00");
                    setPlayButtonState(false);
                    if (blinker != null && timeView != null)
                    {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                }

                // Redraws every row so per-track playback indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action))
            {
                // Moves the seek bar to the broadcast position and shows it as time text; without
                // a seek bar only the time text changes.
                if (progressBar != null)
                {
                    int progress = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    int progress = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. Example while stopped: a non-empty text
                // with statusText "Song A" becomes "", but if the title already reads the no_track
                // string, the incoming text is shown unchanged.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the title; a broadcast without a message
                // changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
    
    private TextView titleView;
    
    /**
     * Formats an item as "title (album, artist, year)", leaving out missing parts, and appends the
     * URI for remote items. Example: title "Jazz", no album, artist "X", year "1999" gives "Jazz
     * (X, 1999)". With no title the URI alone is used. The result is always wrapped in the
     * listening_to format string, even when the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String message = "";
        if (item != null)
        {
            if (item.title == null || item.title.length() <= 0)
                message = (item.uri == null || item.uri.length() <= 0) ? "" : item.uri;
            else
            {
                boolean validAlbum = (item.album != null && item.album.length() > 0);
                boolean validArtist = (item.artist != null && item.artist.length() > 0);
                boolean validYear = (item.year != null && item.year.length() > 0);
                message += item.title;
                if (validAlbum || validArtist || validYear)
                {
                    message += " ("; 
                    if (validAlbum)
                    {
                        message += item.album;
                        if (validArtist)
                            message += ", " + item.artist;
                        if (validYear)
                            message += ", " + item.year;
                    }
                    else if (validArtist)
                    {
                        message += item.artist;
                        if (validYear)
                            message += ", " + item.year;
                    }
                    else if (validYear)
                        message += item.year;
                    message += ")";
                }
                
                if (item.isRemote())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Neither result needs any UI update here
            if ("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals(action))
            { }
            else if ("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals(action))
            { }
        }
    }
    
    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before API 23 write-settings access is granted at install, so only newer versions ask
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= 23)
            result = Settings.System.canWrite(this);
        return result;
    }
    
    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, reset repeat to OFF, apply the saved shuffle mode and sync it with the service.
     * LOADED also saves and refreshes the playback UI. NOT_LOADED falls back to expanding from
     * resources. Of the errors, only ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app175220.Radio19991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, against the old activity playlist: true
                // when the service has no playlist or the same one, false when no service is
                // bound. It decides whether the service is handed the new list below.
                boolean playingCurrentPlaylist = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;

                // Loaded playlists start with repeat OFF whatever was stored in them, while
                // shuffle follows getPlaylistMode.
                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadedShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio19991_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncServiceAndActivityPlaylists(playlist);
                    refreshPlaylistAdapter();
                    // Saving also publishes this list as the manager's current playlist before
                    // starting the save.
                    savePlaylist();
                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                
                    // If the service was paused on this list when it arrived, the elapsed time
                    // resumes blinking.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app175220.Radio19991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from resources; the manager
                // saves the result after expanding.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app175220.Radio19991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as for LOADED, minus the save, because expandPlaylist already asks
                // the manager to save after expanding.
                boolean playingCurrentPlaylist = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;
                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadedShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio19991_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncServiceAndActivityPlaylists(playlist);
                    refreshPlaylistAdapter();
                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev130378.app175220.Radio19991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {}
            else if ("com.mivorio.dev130378.app175220.Radio19991.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        // Returns the activity class names listed in the activity_000_classes resource.
        Resources res = getResources();
        String[] parentClassNamesArray = res.getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }
    
    /**
     * Dispatches the player controls. Play, pause and stop go to the service as start commands;
     * previous and next go to the service only when it is playing this list, and otherwise just
     * move the activity's own cursor.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
            case R.id.play:
                {
                    if (audioService != null)
                    {
                        // The service is given this playlist and the player type 3 before the play
                        // command, so the command applies to this list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays from the playlist's current index, or index 0 when there is no
                        // playlist.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                        startService(intent); // may take a while to populate title
                        
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio19991");
                    }
                }
                break;
                
            case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                
            case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                
            // When the service is not playing this list, previous only moves the playlist's
            // current index and redraws the rows; playback does not start.
            case R.id.prev:
                {
                    boolean playingPlaylist = isPlayingCurrentPlaylist();
                    
                    if (playingPlaylist)
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                
            case R.id.next:
                {
                    boolean playingPlaylist = isPlayingCurrentPlaylist();
                    if (playingPlaylist)
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                
            // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL, each
            // with a toast.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
                
            case R.id.indicator_repeat:
                {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist
                    // the mode reads as OFF, so a press sets ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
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
    
    /**
     * Sets the mode on both the activity's and the service's playlist and saves its name under
     * PLAYLIST_MODE, which getPlaylistMode reads first. commit writes synchronously, so the next
     * getPlaylistMode call sees it. The toast appears only for a non-empty description.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String description)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.shuffleMode = mode;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        
        if (description != null && description.length() > 0)
            showToast(description);
    }
    
    
    /**
     * Sets repeat on the service and the activity playlist and saves the name under REPEAT_MODE.
     * Playlists adopted in PlaylistManagerReceiver still start with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        
        if (description != null && description.length() > 0)
            showToast(description);
    }
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * The pause button is shown only when the argument is true and the service is playing this
     * list; in every other case the play button is shown. When both buttons exist, exactly one of
     * them is visible.
     */
    private void setPlayButtonState(boolean icon)
    {
        boolean playingCurrentPlaylist = icon && isPlayingCurrentPlaylist();
        
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playingCurrentPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playingCurrentPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Attaches an adapter on first use and afterwards only swaps in the new playlist, then scrolls
     * to the row saved by savePlaybackPosition. Once both playlist and service exist, it handles
     * any pending auto-play.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio19991));
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        // Uses the activity-private preferences, the same file savePlaybackPosition writes
        // listIndex to; the default 0 scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        
        if (playlist != null && audioService != null)
        {
            // Because && binds tighter than ||, a track plays when the service is stopped, or when
            // it is paused on a different playlist. Example: paused on this same list does not
            // restart. autoPlayTrack is reset to -1 whether or not it played, so the request runs
            // once.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without an auto-play request, the method returns here and leaves autoPlayPending
                // untouched.
                if (!autoPlayPending)
                    return;
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }
    
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row. RecyclerView reports -1 when no row is fully
            // visible, and that is stored as 0. The playlist's playback state name and current
            // index are saved too.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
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
    
    @Override
    protected void onPause()
    {
        // Saving on every pause keeps the list position current before the activity can be stopped
        // or destroyed.
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is being torn down for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Writes the keys that onCreate reads back. The pending item is only written when a lookup is
     * in flight.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no TrackInfoScrollY key is written, so onCreate restores the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
        	View view = trackInfoView.findViewById(R.id.scrollview);
        	if (view != null)
        	{
        		trackInfoScrollY = view.getScrollY();
        		bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }
    
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    private int autoPlayTrack = -1;
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    
    /**
     * Does nothing for null or empty messages.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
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
     * Cleared in onStop and looked up again in the Stopped broadcast case.
     */
    private SeekBar progressBar;
    
    /**
     * Makes the position current, then fetches the item through the adapter. With an item and a
     * bound service, it hands over the playlist, turns off the service's auto-play and sends a
     * play command for that index. titleView is nulled so refreshPlaybackUi sets the new title. If
     * the connection flag is down, it binds with the same intent, and onServiceConnected refreshes
     * the UI instead.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = audioAdapter != null ? audioAdapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }
    
    private void refreshPlaybackUi()
    {
        // Nothing changes unless the service is playing this list.
        boolean shouldSetTitle = audioService != null && isPlayingCurrentPlaylist();
        if (shouldSetTitle)
        {
            if (audioService.hasTrack())
            {
                // The title is set only when titleView is null, as happens after onStop or
                // playTrack, so a text set by a broadcast is not overwritten on every refresh.
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                // A position of -1 is shown as "0:00".
                String timeStr = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setTimeText(timeStr);

                // Starts the one-second progress updater only while playing; the updater
                // reschedules itself.
                if (audioService.isPlaying() && timeView != null)
                    timeView.postDelayed(progressUpdater, 1000);
            }
            else
                setTimeText("0:00");
            setPlayButtonState(audioService.isPlaying());
        }
    }
    
    private TextView timeView;
    
    private void setTimeText(String time)
    {
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(time);
    }
    
    
    /**
     * Runs every second while the service is playing: it copies the position into the seek bar and
     * time text, with -1 shown as "0:00", then posts itself again on the seek bar or, without one,
     * on the time view. The chain ends at the first run after playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    
                    // Execute again automatically if still playing
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                    return;
                }
                
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                
                // Execute again automatically if still playing
                if (audioService.isPlaying())
                    timeView.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
	/**
	 * Called by the lookup callbacks. The pending state is cleared at once, and the dialog work is
	 * posted to handler, which belongs to the main thread. That work removes the progress dialog,
	 * stores the texts for dialog 2, resets the scroll, shows the dialog and logs whether the
	 * stream's URI is marked as failed.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
	{
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        
                        String shoutcast = "";
                        String title = "";
                        // TrackInfo.empty() is the marker for no info and is treated like null.
                        if (trackInfo != null && trackInfo != TrackInfo.empty())
                        {
                            // With real info, the title becomes the track title, two platform line
                            // separators and the current song title; an empty song title leaves
                            // the track title alone. The shoutcast text lists online or offline
                            // status, current and unique listeners, peak, maximum and bitrate, one
                            // per line.
                            String eol = System.getProperty("line.separator");
                            title = trackInfo.getSongTitle().length() > 0 ? item.title + eol + eol + trackInfo.getSongTitle() : item.title;
                            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        }
                        else
                            title = item.title;
                        
                        String album = "";
                        String artist = "";
                        String year = "";
                        // Album, artist and year are stored empty, so only title, shoutcast and
                        // description can be visible in dialog 2.
                        String description = item.description;
                        
                        trackInfoTitle = title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = shoutcast;
                        trackInfoDescription = description;
                        trackInfoScrollY = 0;
                        
                        showingTrackInfo = true;
                        
                        showDialog(2);
                        
                        // The live-stream callback updates lastBadHtml before calling here, so the
                        // label reflects the result of this lookup.
                        String status = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                        Analytics.trackEvent("Radio", "Show Track Info", status);
                    }
                }
            );
        }
    }
    
    private void setRingtoneWithPermission(int ringtoneType, int index)
    {
        // Records the action and position first, so they are still known when the permission
        // result or rationale dialog comes back.
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType = index;
        // With storage permission already granted, the ringtone is set right away and the pending
        // state cleared. Otherwise a rationale dialog may be shown first, and the request uses the
        // same code, so onRequestPermissionsResult can pick the ringtone type from it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (ringtoneType)
            {
            case PERM_REQ_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERM_REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERM_REQ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
        else
        {
           if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                android.content.DialogInterface.OnClickListener okayCancelListener =
                    new android.content.DialogInterface.OnClickListener()
                    { public void onClick(final DialogInterface dlg, final int btn)
                        {
                            switch (btn)
                            {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                android.support.v4.app.ActivityCompat.requestPermissions(Radio19991.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    };
                android.content.DialogInterface.OnCancelListener onCancelListener =
                    new android.content.DialogInterface.OnCancelListener()
                    { public void onCancel(final DialogInterface dlg)
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                        }
                    };

                showPermissionDialog(message, okayCancelListener, onCancelListener);
            }
            else
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
        }
    }
    
    /**
     * On a grant, the position saved in pendingPermissionType is used to set the ringtone of the
     * matching type. Other request codes go to the superclass. Pending state is cleared after
     * every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case PERM_REQ_WRITE_EXTERNAL_STORAGE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            break;
        case PERM_REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case PERM_REQ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }


    /**
     * Requires mounted external storage and a valid playlist position. Live streams are refused,
     * and a phone ringtone is refused on devices without telephony. Otherwise SetRingtoneService
     * is started with the item, the playlist folder and the RingtoneManager type; its outcome
     * comes back to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    if (item.type.isLiveStream()) // live stream
                    {
                        String message;
                        String typeName = getRingtoneTypeName(ringtoneType);
                        message = getString(R.string.unable_to_set_live_stream, typeName);
                       
                        // 1 is the value of Toast.LENGTH_LONG, so these error toasts use the long
                        // duration.
                        final int errorSound = 1;
                        Toast.makeText(this, message, errorSound).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        final int errorSound = 1;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, errorSound).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    final int errorSound = 1;
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, errorSound).show();
                }
            }
            else
            {
                final int errorSound = 1;
                Toast.makeText(this, R.string.error_no_playlist, errorSound).show();
            }
        }
        else
        {
            String message;
            String typeName = getRingtoneTypeName(ringtoneType);
            message = getString(R.string.unable_to_set_no_external_storage, typeName);
            final int errorSound = 1;
            Toast.makeText(this, message, errorSound).show();
        }
    }
    
    
    /**
     * Maps a RingtoneManager type to its display name and throws for any other value;
     * setRingtone's callers only pass the three types in this switch.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int res = -1;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            res = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            res = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            res = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    /**
     * Explains the request, and on OK opens the system screen where the user grants write-settings
     * access to this package. The answer comes back in onActivityResult with code 50. The negative
     * button or a cancel clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;
        
        String message;
        message = getString(R.string.write_settings_permission_request);

        android.content.DialogInterface.OnClickListener okayCancelListener =
            new android.content.DialogInterface.OnClickListener()
            { public void onClick(final DialogInterface dlg, final int btn)
                {
                    switch (btn)
                    {
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
                        startActivityForResult(intent, PERM_REQ_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                }
            };
        android.content.DialogInterface.OnCancelListener onCancelListener =
            new android.content.DialogInterface.OnCancelListener()
            { public void onCancel(final DialogInterface dlg)
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
            };

        showPermissionDialog(message, okayCancelListener, onCancelListener);
    }
    
    /**
     * The same listener serves both buttons, so it switches on which button was pressed; cancel
     * listeners handle dismissal by back press or an outside tap.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okayCancelListener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okayCancelListener)
            .setNegativeButton(android.R.string.cancel, okayCancelListener)
            .setOnCancelListener(onCancelListener)
            .create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // After the user returns from the write-settings screen, access is checked again. If
        // granted, the saved action continues with the storage permission step; the pending codes
        // 1 to 3 double as the storage request codes.
        if (requestCode == PERM_REQ_WRITE_SETTINGS)
        {
            boolean canWriteSettings = true;
            canWriteSettings = canWriteSettings();
            if (canWriteSettings)
            {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionType);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, resultData);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Connects the bound audio service to this screen and reconciles playlists: a service with no
     * or an empty playlist gets the activity's list; a service already on the same list has its
     * instance adopted here, and the adapter is pointed at it so index and state are shared.
     * Pending auto-play requests run after that.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            
            // The UI is refreshed first, so title, time and play buttons reflect the service
            // before any playlist handover.
            refreshPlaybackUi();
            
            if (audioService != null && isPlayingCurrentPlaylist()) // Switching to audio activity from another activity
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }
            
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                
                // Same rule as in refreshPlaylistAdapter: play when stopped, or when paused on
                // another list; the request is consumed either way.
                if (autoPlayTrack >= 0)
                {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    // A pending plain auto-play starts track 0 here without checking the service
                    // state.
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Switches the cache service to the shared cache file name, then calls mergeAndDelete
            // with this activity's own cache file name, in that order.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio19991_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            loadTask = null;
        }
    };
    
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // The player type preference is reread on each start.
        streamMode = PodcastPreferences.getPlayerType(this);
        
        // Binding starts only when neither bound nor already binding; serviceBinding is reset
        // together with serviceBound in onStop.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true; // otherwise the lack of fast serviceBound updates may result in multiple service binds
            
            // The bind intent carries a START action and player type 3, the same type the play
            // intents use.
            Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so a start after a stop registers exactly one of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.Radio19991.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio19991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio19991.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio19991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio19991.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        
        // Refreshes from the service if it is already bound; a first bind refreshes again in
        // onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * Aligns a newly adopted playlist with the service. If the service holds a different playlist,
     * it is left alone. If it holds the same list in another state, the service's current track is
     * located in the new list and made current, and the playback state is copied; the service then
     * gets the new list. Both callers set the playlist field to newPlaylist first, so the equality
     * check below compares against the new list.
     */
    private void syncServiceAndActivityPlaylists(Playlist newPlaylist)
    {
        // Sync state as soon as the playlist and service are known to exist
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched for in the new list, first by item,
                    // then by URI. Example: the service plays X, new list has X at 5, so index 5
                    // becomes current; an index that is not valid leaves the current index
                    // unchanged.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null)
                        {
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(serviceTrack.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state even when the two lists were
                // already equal.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same container that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout); // get layout reference
        AdManager.loadContentAd(this, contentAdLayout);
    }
    
	@Override
    protected void onStop()
    {
        super.onStop();
        
        // The playlist is saved on stop only if the manager is not already saving or expanding.
        if (playlistExpandable && !Radio19991_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        
        // Cached views are dropped and later looked up again; stopping the spinner also clears any
        // recorded spinner request.
        titleView = null;
        progressBar = null;
        stopRefreshSpinner();
    }
    
	@Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Only expandable playlists resume here. EXPANDED status expands again, SAVED reloads with
        // a 24-hour maximum age, and any other status leaves things as they are.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio19991_PlaylistManager.getStatus(this);
            
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hours
                startLoadPlaylist(maxAgeMillis);
            }
        }   
    }
    
    private static final String DATA_FILE = "Radio19991_playlist.json";
    /**
     * Asks the playlist manager to load DATA_FILE with the given maximum age in milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startLoadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio19991.PlaylistManager.action.LOAD", null, this, Radio19991_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", DATA_FILE);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio19991.PlaylistManager.action.SAVE", null, this, Radio19991_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", DATA_FILE);
        // The manager's current playlist is set before the service starts, so the save writes this
        // activity's list.
        Radio19991_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    
    /**
     * Builds a playlist with the fixed path, source and modes and publishes it as the manager's
     * current playlist. The four resource ids are passed so the manager can fill it, with a
     * request to save after expanding. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio19991.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio19991_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio19991/radio_playlist_175220_130378_19991";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Radio19991_PlaylistManager.setCurrentPlaylist(playlist);

        final int audioFilesResId = R.array.Radio19991_track_files;
        final int titlesResId = R.array.Radio19991_track_titles;
        final int descriptionsResId = R.array.Radio19991_track_descriptions;
        final int trackTypesResId = R.array.Radio19991_track_types;
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", audioFilesResId);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", DATA_FILE);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }
    
    /**
     * Reconciles cache records with files on disk and with playback in the background. It returns
     * whether any record changed, and onPostExecute then redraws the list. The activity field must
     * be set before execute, because every step reads the activity's playlist and services.
     */
    final class SyncCacheTask extends AsyncTask<Object,Integer,Object>
    {
        Radio19991 activity;
        
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean anyChanges = false;
            
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                // When storage is not readable, no cached file counts as existing, so downloaded
                // records are cleared.
                boolean useCache = NetworkState.isStorageReadable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean playingActivityList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    boolean playingActivityItem;
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of a real current item.
                    AudioItem serviceItem = playingActivityList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        // Cancellation is checked before each track, so cancelling in onStop ends
                        // the loop early.
                        if (isCancelled())
                            break;
                        
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            playingActivityItem = item.matches(serviceItem);
    
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem libraryItem = activity.audioCacheService.getItem(uri);
                                // A record flagged downloaded whose file is gone loses the flag. A
                                // record in DOWNLOADED state without the flag gets the flag if the
                                // file exists, or is reset to NONE if it does not.
                                if (libraryItem.downloaded)
                                {
                                    boolean exists = useCache && activity.cachedFileExists(libraryItem.fileName);
                                    if (!exists)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        anyChanges = true;
                                    }
                                }
                                else if (libraryItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = useCache && activity.cachedFileExists(libraryItem.fileName);
                                    if (exists)
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    anyChanges = true;
                                }
                                
                                CacheItem.CacheState status = libraryItem.state;
                                // Queued items are enqueued for download only when downloads are
                                // allowed and the track is downloadable and not a live stream.
                                // Records still marked PLAYING or STREAMING for a track that is
                                // not the one playing are set to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) // on-demand stream
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingActivityList || !playingActivityItem))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }
                            // The track the service is playing from this list gets STREAMING or
                            // PLAYING, or PAUSED when paused.
                            if (playingActivityList && playingActivityItem)
                            {
                                if (activity.audioService.isPlaying())
                                {                                
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    anyChanges = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service, only the file-existence checks run; playback states
                    // are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled())
                            break;
                        
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
    
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem libraryItem = activity.audioCacheService.getItem(uri);
                                if (libraryItem.downloaded)
                                {
                                    boolean exists = useCache && activity.cachedFileExists(libraryItem.fileName);
                                    if (!exists)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        anyChanges = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState status = libraryItem.state;
                                    if (status == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean exists = useCache && activity.cachedFileExists(libraryItem.fileName);
                                        if (exists)
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        else
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        anyChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(anyChanges);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when something changed and the task was not cancelled.
            Boolean usedCache = (Boolean)result;
            if (!isCancelled())
            {
                if (usedCache && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;
        playTrack(position);
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio19991");
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Each menu item carries the playlist position as its id and the action as its group id,
        // matching the groups onCreateTrackMenu adds. An id of -1 goes to the superclass.
        final int position = item.getItemId(); // index of AudioItem in the playlist
        if (position == -1)
            return super.onContextItemSelected(item);
        
        final int RINGTONE = 1;
        final int NOTIFICATION_SOUND = 2;
        final int ALARM_SOUND = 3;
        final int SHARE = 4;
        final int SHOW_TRACK_INFO = 6;
        final int DOWNLOAD_PLAY = 11;
        final int DOWNLOAD = 12;
        final int DOWNLOAD_CANCEL = 13;
        final int PLAY = 14;
        final int PLAY_AGAIN = 15;
        final int CACHE_PAUSE = 16;
        final int CACHE_STOP = 17;
        final int CACHE_RESET_POSITION = 18;
        final int CACHE_DELETE_FILE = 19;
        
        boolean played = false;
        switch (item.getGroupId())
        {
        // The ringtone actions first need write-settings access, then storage permission; either
        // step may open a dialog and resume later through onActivityResult or
        // onRequestPermissionsResult.
        case RINGTONE:
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                    setRingtoneWithPermission(PERM_REQ_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                else
                    requestWriteSettingsPermission(PERM_REQ_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
            }
            break;
            
        case NOTIFICATION_SOUND:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                    setRingtoneWithPermission(PERM_REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
                else
                    requestWriteSettingsPermission(PERM_REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
            }
            break;
            
        case ALARM_SOUND:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                    setRingtoneWithPermission(PERM_REQ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
                else
                    requestWriteSettingsPermission(PERM_REQ_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
            }
            break;
            
        case SHARE:
            if (shareEnabled)
            {
                Intent intent = null;
                String message;

                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        message = buildNowPlayingText(selectedItem);
                        if (message.length() == 0)
                        	message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
        
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", message);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                
                if (intent != null)
                    startActivity(intent);
            }
            break;
            
        // Stores the item and shows dialog 3, whose onPrepareDialog starts the lookup for
        // pendingItem.
        case SHOW_TRACK_INFO:
            {
            	if (playlist != null)
            	{
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
            	}
            }
            break;
            
        case PLAY:
        case PLAY_AGAIN:
            playTrack(position);
            played = true;
            break;
            
        // Builds a play command for this track and playlist, wrapped in a PendingIntent that the
        // cache service runs after the download. It also carries a PendingIntent to reload the
        // playlist from DATA_FILENAME. Each PendingIntent gets its own RequestCodes.next() code,
        // so Android does not reuse an existing PendingIntent for an equal intent.
        case DOWNLOAD_PLAY: // Cache the track, then play it
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent serviceIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", position);
                    serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                        serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", currentPlaylist.id);
                    serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX", Radio19991_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);
                    Intent playlistLoadIntent = Radio19991_PlaylistManager.createLoadIntent(this, DATA_FILENAME);
                    serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                    PendingIntent servicePendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                    if (servicePendingIntent != null)
                    {
                        // With the cache service bound, the download is requested directly;
                        // otherwise the same request is sent to it as a start command with the
                        // auto-play intent attached.
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false, true, servicePendingIntent);
                        else
                        {
                            Intent cacheServiceIntent = new Intent(
                                "com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            cacheServiceIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                            cacheServiceIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", servicePendingIntent);
                            startService(cacheServiceIntent);
                        }
                        played = true;
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            break;
            
        // Caches the track without playing; live streams and non-downloadable tracks are skipped.
        case DOWNLOAD: // Cache the track without playing it
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                        audioCacheService.enqueueDownload(audioItem.uri);
                    else
                    {
                        Intent cacheServiceIntent = new Intent(
                            "com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                        );
                        cacheServiceIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                        cacheServiceIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                        startService(cacheServiceIntent);
                    }
                }
            }
            break;
            
        case DOWNLOAD_CANCEL:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                    audioCacheService.cancelDownload(audioItem.uri);
            }
            break;
            
        // Pause and stop act only when the service is playing this list and the position is the
        // current track.
        case CACHE_PAUSE:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
            
        case CACHE_STOP:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
            
        // For the current track of the playing list, the player is also sought to 0; for any other
        // track, only the cached progress is reset, and only when the cache service is bound.
        case CACHE_RESET_POSITION:
            if (audioService != null && playlist != null)
            {
                boolean invalidate = false;
                boolean playingActivityList = playlist.isSamePlaylist(audioService.getPlaylist());
    
                if (playingActivityList && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    invalidate = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    invalidate = true;
                }
                if (invalidate)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
            
        // Deletes the cached file directly through the bound cache service, or with a DELETE start
        // command when it is not bound.
        case CACHE_DELETE_FILE:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    else
                    {
                        Intent cacheServiceIntent = new Intent(
                            "com.mivorio.dev130378.app175220.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                        );
                        cacheServiceIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                        startService(cacheServiceIntent);
                    }
                }
            }
            break;
            
        default:
            return super.onContextItemSelected(item);
        }
        
        if (played)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio19991");
        }
        return true;
    }

    /**
     * Adds one item per enabled action, with the action as the group id and the position as the
     * item id, which onContextItemSelected reads back. An invalid position adds nothing. The track
     * info entry needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        final int RINGTONE = 1;
        final int NOTIFICATION_SOUND = 2;
        final int ALARM_SOUND = 3;
        final int SHARE = 4;
        final int SHOW_TRACK_INFO = 6;

        if (playlist == null)
            return;
        else if (!playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if (ringtoneEnabled && hasTelephony())
            menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
    }
    
    // Blinks the elapsed time while playback is paused
    private Blinker blinker = new Blinker(
        new Runnable()
        { public void run()
            {
                // Each tick applies the current visibility and then flips it, so the time
                // alternates between shown and hidden while paused; the Preparing, Playing and
                // Stopped cases set it visible again after stopping the blinker.
                if (timeView != null)
                {
                    timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        }
    );
    private boolean timeVisible;
    
    /**
     * Created when the activity is constructed on the main thread, so work posted from the lookup
     * callbacks runs on the UI thread.
     */
    private final Handler handler = new Handler();
}
