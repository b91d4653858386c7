/*
 * Shows the radio playlist in a RecyclerView and controls a bound AudioService from it, mostly by
 * sending it start-service intents. onCreate either builds the list straight from resource arrays
 * or asks Radio6350_PlaylistManager to load or expand it. The manager's results come back as local
 * broadcasts to PlaylistManagerReceiver, which hands the list to the service through
 * applyPlaylistToService and redraws the rows. onStart binds the service and registers three
 * receivers, and onStop unbinds and unregisters them. AudioServiceReceiver keeps the title,
 * elapsed time and play/pause buttons current, but only while the service plays this same
 * playlist. Context-menu entries set ringtones after permission checks, share text, open a
 * track-info dialog fed by background tasks, and drive the audio cache.
 */
package com.mivorio.dev130378.app175220;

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
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu callback for the adapter, so each of those events ends in a method of this
 * class.
 */
public class Radio6350 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
	/**
	 * Returned by getHandleCustomWindowColor, so the base activity is told not to manage the
	 * window colour for this screen.
	 */
	static private final boolean HANDLE_CUSTOM_WINDOW_COLOR=false;
	/**
	 * Static, so every instance shares the one checker that isParentReachable queries with the
	 * "material" key.
	 */
	static private MivorioActivity.ActivityConfig parentChecker= new MivorioActivity.ActivityConfig();
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio6350_activity_title);
	}
	/**
	 * Set only in onToolbarSwatchReady, and only when the swatch reports a background other than
	 * -1; that value is also painted onto the music controls bar.
	 */
	int toolbarColor;
	@Override
	protected boolean getHandleCustomWindowColor() {
	return HANDLE_CUSTOM_WINDOW_COLOR;
	}
	@Override
	protected	boolean isToolbarEnabled () {
	return true;
	}
	@Override
	protected boolean isDetailActivity() { 
	return false;
	}
	@Override
	protected boolean isParentReachable() { 
	return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the two sides must use
     * the same constants or the dialog and title state is lost on rotation.
     */
    private final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Keeps lastBadHtml across a restart, so a stream address that already returned no info is not
     * fetched again after rotation.
     */
    private final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Holds refreshAnimating, so a spinner that was running or requested before a restart is
     * started again once the options menu exists.
     */
    private final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Last text sent to the title view by setTrackTitle, kept even when the view is missing. The
     * Stopped branch and the now-playing branch compare it with the no_track string to decide
     * whether to blank the title, and it is saved across restarts.
     */
    private String statusText;
    /**
     * Keys in the activity's own getPreferences(0) file. savePlaybackState writes all three;
     * refreshPlaylistView reads only the list index to restore the scroll position.
     */
    private final String PREF_LIST_INDEX = "listIndex";
    private final String PREF_PLAYER_STATE = "playerState";
    private final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog. The
     * progress dialog is shown first while info is fetched, and showTrackInfo then swaps it for
     * the track-info dialog.
     */
    private final int DIALOG_TRACK_INFO = 2;
    private final int DIALOG_PROGRESS = 3;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onCreate uses it to choose a playlist max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info description. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog restores it with a posted scrollTo; showTrackInfo resets it to 0
     * for each new item.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The details menu entry sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the fetch, and showTrackInfo, a cancelled progress
     * dialog or onDestroy clear it. It is parcelled into saved state, so a restart resumes the
     * fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch currently running, or null. Cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo drops it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address of the last live stream whose page gave no info; volatile, so a write from one
     * thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Feature flags. onCreateTrackMenu adds a menu entry only when its flag is set, and
     * onContextItemSelected checks the same flag again before acting. With the values given here
     * only sharing is offered, and nothing in this class changes them.
     */
    private boolean shareAllowed = true;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action as an always-visible toolbar icon
     * or removes it.
     */
    private boolean shareVisible = true;
    /**
     * Service instance taken from the binder in playerConnection. It is null until the first
     * connection and again after onDestroy, so every use here checks it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connection. bindRequested is set before each bindService call,
     * so onStart and playTrack do not bind a second time while a connection is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * it is set.
     */
    private boolean needRefresh;
	/**
	 * Resolved once in onCreate. The share paths use it to name the app when there is no track
	 * text to share.
	 */
	int appNameResId = -1;
    private int rotation = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private CacheTask pendingTask;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
     * once, by refreshPlaylistView or onServiceConnected, whichever first has both a playlist and
     * a service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and list position held while a permission
     * dialog or the system settings screen is open. A value of -1 means nothing is pending, and
     * every outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType preferredPlayerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing behind the last one.
     */
    private Toast toast = null;
    // Text colour used for the playback controls; themeTint is the theme-adjusted variant
    private int toolbarTextColor = -536870913;
    /**
     * Starts equal to toolbarTextColor. applyToolbarColors replaces it with an accent derived from
     * the toolbar theme when one is found.
     */
    private int themeTint = -536870913;
	protected LinearLayoutManager layoutManager;
    /**
     * Set false in onCreate. When true, track 0 starts once both the playlist and the service are
     * available, and the flag is then cleared.
     */
    private boolean autoPlayFirst;
    /**
     * Means the refresh spinner should be running. If the menu item does not exist yet,
     * startRefreshSpinner leaves this true so onCreateOptionsMenu can start the spinner later;
     * once the spinner is expanded it goes back to false.
     */
    private boolean refreshAnimating;
    /**
     * Result of Playlist.isExpandable over the track arrays. When true, the list is loaded and
     * expanded through the manager service, reloaded in onRestart and saved in onStop; when false,
     * onCreate builds it directly.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * List shown in the rows. onServiceConnected may replace it with the service's own instance
     * when both are the same playlist, so the current index and state are shared between them.
     */
    private Playlist playlist;
	protected RecyclerView trackList;
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. When cacheService is null, the download, enqueue and delete menu
     * actions fall back to startService intents aimed at AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * onReceive has an empty body, so any broadcast delivered to this receiver is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    /**
     * Registered in onStart for the state, position, now-playing text, track and error broadcasts,
     * and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
			// The service reports on whatever it is playing. Broadcasts are ignored unless its
			// playlist is this activity's playlist, so playback started from another list cannot
			// change these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
            if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // While a track is preparing, the pause button is shown, blinking stops with
                    // the time left visible, and the time resets to 0:00.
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
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop clears the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
						// Blanks the title unless it already shows the no_track message, so
						// stopping clears the now-playing text but keeps an explicit "no track"
						// notice. A null statusText leaves the title unchanged.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
                        break;
                    case Playing:
                        // refreshPlaybackUi reads the position and schedules progressUpdater, so
                        // the clock keeps ticking without waiting for a position broadcast.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The blinker toggles the time view's visibility, so the paused position
                    // flashes until a Playing, Preparing or Stopped state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
				// Every state change rebinds all rows, so the list can show the new playing or
				// paused marker.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. The seek bar progress and the time text use
                // the same value, so the bar's maximum must share its units.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string. A real text is blanked
				// when the service is already stopped and the title is not no_track, matching what
				// the Stopped branch does.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a null message leaves the title unchanged.
                final String message = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Registered for the ringtone-set and error actions. Both branches are empty, so neither
     * outcome changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Handles the manager service's replies. Loaded and expanded lists are applied, a failed load
     * starts an expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playNow must be computed before playlist is replaced below, because isSamePlaylist
				// compares against the old list.
				boolean playNow = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // A loaded list always starts with repeat off, and its shuffle mode comes from
                // getPlaylistMode, which prefers the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager passes the list through its static current-playlist slot, not
				// through the intent. A null slot means nothing is applied.
				final Playlist newList = Radio6350_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyPlaylistToService runs first so the service's current index and state
					// carry over; then the rows are redrawn, and savePlaylist writes the list back
					// through the manager.
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					savePlaylist();
					// When the service had no list or the old same list, it is pointed at the new
					// one again with player type 3, even when applyPlaylistToService returned
					// early.
					if (playNow) {
						audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// A swapped list does not restart the blinker by itself, so a paused display
					// flashes again only through this check.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
            } else if ("com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager could not load a usable saved list, so one is rebuilt from the
				// resource arrays and the spinner starts.
				expandPlaylist();
            } else if ("com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, except there is no savePlaylist call (the
				// expand request already asked the manager to save) and no playback UI refresh.
				// The spinner stops whether or not a list arrived.
				boolean playNow = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newList = Radio6350_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					if (playNow) {
						audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
            } else if ("com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for an unknown name. Only ERROR_EXPANDING has an
                // effect, stopping the spinner; loading and saving errors change nothing.
                final String value = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
				if (value != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							return;
					}
				}
            }
        }
    }
	// Hands a freshly loaded playlist to the audio service, keeping the current track position when it is the same list
	private void applyPlaylistToService(final Playlist newList) {
		// Does nothing until the service is bound and a list exists. If the service has no list,
		// it simply receives the new one.
		if (audioService != null && newList != null) {
			final Playlist old = audioService.getPlaylist();
			if (old != null) {
				Playlist.prepare();
				// playlist was already replaced by newList in the receiver, so this compares the
				// old list with the new one. When they are equal, no index is remapped. Otherwise
				// only a list with the same identity is handed over; for any other list the method
				// returns and the service keeps its own list.
				if (!old.isEqualTo(playlist)) {
					if (!old.isSamePlaylist(newList)) {
						return;
					}
					// Example: the old index is 4 and the service's current item equals old item
					// 4, so position 4 is kept. If that item moved, it is looked up by item and
					// then by uri in the new list. If it is not found, pos is -1, isValidIndex
					// rejects it, and the new list keeps its own index.
					int pos = old.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(old.getItem(pos), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							pos = newList.indexOf(item);
							if (pos == -1) {
								pos = newList.indexOfUri(item.uri);
							}
						} else {
							pos = -1;
						}
					}
					if (newList.isValidIndex(pos)) {
						newList.setCurrentIndex(pos);
					}
				}
				// The new list takes the service's playback state, so a list swapped in
				// mid-playback still reports Playing or Paused.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}
	/**
	 * Negative positions, such as the -1 RecyclerView uses for a row with no position, are
	 * ignored. Every other click plays that row and logs a Play analytics event.
	 */
	@Override
	public final void onTrackClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio6350");
	}
	/**
	 * Group ids 1 to 4 and 6 match the cases in onContextItemSelected, and the item id carries the
	 * row position. Entries are added only for a valid index. The details entry needs a non-null
	 * item, but the sound and share entries are added even when the item is null.
	 */
	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
                menu.add(6 /* DETAILS GROUP */, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            // A ringtone entry is offered only on a device with a phone radio, as hasPhoneService
            // reports.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1 /* RINGTONE GROUP */, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2 /* NOTIFICATION_SOUND GROUP */, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3 /* ALARM_SOUND GROUP */, position, 0, R.string.audio_context_menu_alarm_sound);
            }
			if (shareAllowed) {
				menu.add(4 /* SHARE GROUP */, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Always returns "radio_event"; the lower-casing is applied to a constant.
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}
	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; album "B"
	 * with year "1999" gives "Song (B, 1999)"; year alone gives "Song (1999)". Remote items then
	 * get a space and their uri appended. With no title, the uri alone is used. The text always
	 * goes through the listening_to format, even when it is empty.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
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
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	/**
	 * Records the request, then checks storage write permission. If it is missing, either a
	 * rationale dialog or a direct permission request follows, and onRequestPermissionsResult
	 * finishes the job. If it is granted, request codes 1, 2 and 3 become sound types 1, 2 and 4,
	 * the only types getSoundTypeName accepts.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRequestArg = position;
		// 0 is PackageManager.PERMISSION_GRANTED.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code is reused, so
								// onRequestPermissionsResult's switch on 1, 2 and 3 can tell which
								// sound was asked for.
								ActivityCompat.requestPermissions(Radio6350.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		switch (requestCode) {
			case 1:
				setRingtone(position, 1);
				break;
			case 2:
				setRingtone(position, 2);
				break;
			case 3:
				setRingtone(position, 4);
				break;
			default:
				break;
		}
		// Cleared after acting, so a later settings-screen result does not repeat the request.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}
	/**
	 * maxAgeMillisecs is passed through to the playlist manager; onCreate uses 0 while the
	 * track-info dialog is up and one day otherwise.
	 */
	private void requestPlaylistLoad(final long maxAgeMillisecs) {
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver handles; the file name must match the one used for saving and
		// expanding.
		final Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.action.LOAD", null, this, Radio6350_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio6350_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	/**
	 * Clears the task and pending item at once, so a progress-dialog cancel arriving after this
	 * finds no task to cancel. The dialog work is posted to the handler, which belongs to the
	 * thread that built the activity.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// Logs "Valid 7.html" when the uri is not the one recorded as bad. The
					// live-stream callback records the uri before calling here when the info is
					// empty, so such a fetch logs "Invalid 7.html".
					Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}
	/**
	 * Empty info is detected by identity with TrackInfo.empty(), so only that shared instance
	 * counts as no info. Example: item "Station" with song "Tune" gives a title of "Station", two
	 * line breaks, then "Tune". Stats are five lines: online or offline, current and unique
	 * listeners, peak, max and bitrate. Artist, album and year are always cleared, so
	 * onPrepareDialog hides their rows.
	 */
	private void fillTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		String status;
		if (trackInfo != null && trackInfo != TrackInfo.empty()) {
			final String newLine = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newLine + newLine + trackInfo.getSongTitle() : item.title;
			status = new StringBuilder()
					.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(newLine)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(newLine)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(newLine)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			status = "";
		}
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/**
	 * Applies the mode to both the local list and the service's list, saves it under PLAYLIST_MODE
	 * where getPlaylistMode reads it first, then shows the message. The menu callers pass null,
	 * which skips the toast.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		final Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the saved mode is on disk before the method
				// returns.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Sets the service first, then the local list, and saves under REPEAT_MODE. The list-building
	 * paths in this class set repeat to OFF rather than reading this key.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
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
	 * Both buttons share one listener, so callers branch on the which argument.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service is
	 * on this playlist, play otherwise. Both views are looked up lazily.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && isPlayingThisPlaylist();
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
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * True for a non-null address that differs from the last one recorded as giving no info; a
	 * null address returns false.
	 */
	private boolean isNewBadHtml(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	/**
	 * Opens the system write-settings screen for this package. Its result reaches onActivityResult
	 * with code 50, which calls setRingtoneWithPermission again with the stored request code and
	 * position. A negative answer or a cancel clears both.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRequestArg = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						{
							final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
							startActivityForResult(intent, 50);
							return;
						}
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}
	/**
	 * Null or empty messages are ignored. The toast is created once with empty text, and later
	 * calls only replace its text.
	 */
	private void showToast(final String message) {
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
	 * Checks run in this order: storage mounted, a playlist present, a valid item, not a live
	 * stream, and a phone radio for type 1. Each failure shows a long toast and stops. On success,
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(final int position, final int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}
	/**
	 * The view is looked up lazily, and the text is dropped if the layout has no time view.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	/**
	 * Moves the local list to index even when nothing plays. Playing needs an adapter row at index
	 * and a bound service. titleView is set to null so refreshPlaybackUi looks it up again and
	 * writes the now-playing title, which it does only when the view reference is null.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The adapter is always the AudioListAdapter installed by refreshPlaylistView, and
		// trackList is set in onCreate before any row can be clicked.
		final AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			// If the service is not bound yet, it is bound with the same play intent, and the UI
			// refresh is left to onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	/**
	 * statusText is recorded even when the view cannot be found, so saved state and the Stopped
	 * checks still see the latest text.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	/**
	 * Accepts only 1, 2 and 4; any other type throws IllegalArgumentException, so callers must
	 * pass an already-mapped type, not a request code.
	 */
	private String getSoundTypeName(final int type) {
		final int resId;
		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	/**
	 * Builds an empty list carrying the path, source, modes and owner, and puts it in the
	 * manager's static slot. It then asks the manager to fill it from the four resource arrays and
	 * save it to the json file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio6350_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio6350/radio_playlist_175220_130378_6350";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The built list is handed over through the same static current-playlist slot that
		// PlaylistManagerReceiver later reads results from.
		Radio6350_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6350_track_files);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6350_track_titles);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6350_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6350_track_types);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio6350_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}
	/**
	 * Creates the adapter once and afterwards only swaps its list, then scrolls to the saved list
	 * index (0 by default). An autoplay request is honoured only when the service is stopped, or
	 * paused on a different list. For example, with the service paused on this same list nothing
	 * starts, and with it playing anything nothing changes.
	 */
	private void refreshPlaylistView() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio6350));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			final int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Precedence makes this isStopped() || (isPaused() && !sameList).
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a first-track request there is nothing to play or clear, so the method
				// ends here.
				if (!autoPlayFirst) {
					return;
				}
				final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}
	/**
	 * A named, private preferences file, separate from the activity's getPreferences(0) file,
	 * holding the shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", 0);
	}
	/**
	 * The mode saved under PLAYLIST_MODE comes first; the fallback branch runs only when none is
	 * saved.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// ShuffleMode.valueOf throws if the stored name is not a constant. With nothing saved, the
		// fallback order is the current list's mode, then the service's, then SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		final String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (saved != null) {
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
	/**
	 * Stores the first fully visible row (0 when none is, which
	 * findFirstCompletelyVisibleItemPosition reports as -1), plus the list's playback state and
	 * current index. It runs on pause and before a manual refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						// playlist.playbackState must not be null here, since name() is called on
						// it.
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * False whenever the service or the local list is missing; otherwise the result of the
	 * list-identity test, not an object-equality test.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Before API 23 no special permission is needed, so the result is always true; from 23 the
	 * system is asked.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * 0 is TelephonyManager.PHONE_TYPE_NONE. A missing telephony service counts as having a phone.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}
	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it records the
	 * request in refreshAnimating, so onCreateOptionsMenu starts the spinner once the item is
	 * created.
	 */
	private void startRefreshSpinner() {
		final boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshAnimating = pending;
	}
	/**
	 * Always clears the pending flag, even when there is no menu item to collapse.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}
	/**
	 * Acts only when the service plays this playlist. The title is written only when titleView is
	 * null, as it is after playTrack or onStop. A position of -1 shows 0:00. While playing,
	 * progressUpdater is scheduled one second later.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	/**
	 * The list is put in the manager's static slot before the SAVE request, since that slot is
	 * where the saved list comes from.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.action.SAVE", null, this, Radio6350_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio6350_playlist.json");
		Radio6350_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * 50 is the code used when opening the write-settings screen. If writing is now allowed and a
	 * request is pending, the ringtone flow resumes; otherwise the pending values are cleared.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * The item id carries the row position and the group id the action; an id of -1 or an unknown
	 * group goes to the superclass. Every handled group returns true, even when its preconditions
	 * fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item){
		final int position = item.getItemId();
		if (position != -1) {
			final int id = item.getGroupId();
			final Intent intent;
			switch (id) {
				// Each sound group checks its feature flag, then write-settings access, then
				// storage permission inside setRingtoneWithPermission. The request codes 1, 2 and
				// 3 are mapped later to sound types 1, 2 and 4.
				case 1: /* RINGTONE GROUP */
                    if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1 /* RINGTONE_TYPE */, position);
						} else {
                            requestWriteSettingsPermission(1 /* RINGTONE_TYPE */, position);
						}
					}
                    return true;
				case 2: /* NOTIFICATION_SOUND GROUP */
                    if (notificationAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2 /* NOTIFICATION_TYPE */, position);
						} else {
                            requestWriteSettingsPermission(2 /* NOTIFICATION_TYPE */, position);
						}
					}
                    return true;
				case 3: /* ALARM_SOUND GROUP */
                    if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3 /* ALARM_TYPE */, position);
						} else {
                            requestWriteSettingsPermission(3 /* ALARM_TYPE */, position);
						}
					}
                    return true;
                case 4: /* SHARE GROUP */
                    if (shareAllowed) {
						// The share text is built from the selected row's item, not from what is
						// playing; a zero-length result falls back to the app name.
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String share = buildNowPlayingText(audioItem);
								if (share.length() == 0) {
									final String appName = com.mivorio.dev130378.app175220.AppInfo.getAppName(this, appNameResId);
									share = getString(R.string.listening_to, appName);
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain"); // mime type
								intent.putExtra("android.intent.extra.TEXT", share);
							} else {
								intent = null;
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							intent = null;
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;
                // Only stores the item and opens the progress dialog; onPrepareDialog then chooses
                // and starts the fetch.
                case 6: /* DETAILS GROUP */
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
                    return true;
                // Only downloadable items that are not live streams qualify. The play intent
                // carries the position, player type 3, the playlist id, the manager prefix, the
                // title and a nested PendingIntent that reloads the playlist json. It is handed to
                // the cache service as its autoplay intent.
                case 11: /* DOWNLOAD */
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes keep the play and reload PendingIntents
                            // distinct, since PendingIntents with the same code and equal intents
                            // are treated as one.
                            final int code = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3 /* EXTERNAL_FILES */);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX", Radio6350_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);
							}
                            final Intent loadIntent = Radio6350_PlaylistManager.createLoadIntent(this, "Radio6350_playlist.json");
                            playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent serviceIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio6350");
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Same eligibility as a download, but with no autoplay intent attached.
                case 12: /* ENQUEUE */
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                final Intent serviceIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                // Needs a bound cache service; unlike download and delete, there is no
                // startService fallback.
                case 13: /* CANCEL DOWNLOAD */
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case 14: /* PLAY_POSITION GROUP */
                case 15: /* PLAY_ITEM GROUP */
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio6350");
                    return true;
                // Pause and stop act only when the chosen row is the service's current track on
                // this playlist.
                case 16: /* PAUSE GROUP */
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    return true;
                case 17: /* STOP GROUP */
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    return true;
                // For the row now playing, the player seeks to 0 and the cached progress resets.
                // For other rows, only the cached progress resets, and only with a bound cache.
                // The list is redrawn only if something changed.
                case 18: /* PLAY_BEGINNING GROUP */
                    if (audioService != null && playlist != null) {
						boolean updated = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							updated = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							updated = true;
						}
						if (updated) {
							final RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
                    return true;
                case 19: /* DELETE */
                    if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent serviceIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
		}
	}
	/**
	 * View references are looked up lazily. onStop clears titleView and seekBar, and playTrack
	 * clears titleView, which forces a fresh lookup.
	 */
	private	TextView	currentTimeView;
	private	TextView	titleView;
	private	ImageButton	playButton;
	private	ImageButton	pauseButton;
	private	ImageButton	stopButton;
	private	SeekBar seekBar;
	/**
	 * Flipped by the blinker on each tick to alternate the time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Inflates the control bar, wires the buttons, restores saved dialog and title state, then
	 * starts or builds the playlist. Ad loading, display rotation and toolbar colours follow.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio6350_activity_title);
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep the id given in radio_controls instead of taking
			// one from the stub.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			final View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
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
		// The layout must contain the recycler, since it is used immediately without a null check.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
        // -1 marks the app name resource as not yet resolved.
        if (appNameResId == -1) {
            appNameResId = com.mivorio.dev130378.app175220.AppInfo.getAppNameResId(this);
        }
		// Also true when a fetch was still pending at save time, so the load below uses a max age
		// of 0 in that case as well.
		boolean showingInfo;
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		} else {
			showingInfo = false;
		}
		final Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was asked for.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
        // If the manager is idle, an expandable list is requested, and otherwise the list is built
        // from the resource arrays and shown at once. If the manager is already busy, for example
        // after a rotation, no new request is made. The flags are recomputed only on a fresh
        // start, and the spinner resumes if an expansion is running.
        if (!Radio6350_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio6350_track_types, R.array.Radio6350_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                final long maxAgeMillisecs;
                if (!showingTrackInfo && !showingInfo) {
                    maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMillisecs = 0L;
                }
                requestPlaylistLoad(maxAgeMillisecs);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio6350/radio_playlist_175220_130378_6350";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio6350_track_files, R.array.Radio6350_track_titles, R.array.Radio6350_track_descriptions, R.array.Radio6350_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio6350_track_types, R.array.Radio6350_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio6350_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(Radio6350.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
		// -1 tells applyToolbarColors to derive the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}
	/**
	 * An argument of -1 always means derive from the theme, so opaque white, whose int value is
	 * -1, cannot be passed directly. With no toolbar theme found, the previous toolbarTextColor
	 * stays. Play, pause and stop icons are tinted with SRC_IN, and the title and time text take
	 * the same colour.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int activityTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (activityTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, activityTheme));
				toolbarTextColor = textColor;
			}
		} else {
			toolbarTextColor = textColor;
		}
		themeTint = toolbarTextColor;
		int activityTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (activityTheme != 0) {
			themeTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, activityTheme), toolbarTextColor);
		}
		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarTextColor);
		}
		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarTextColor);
		}
		final ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Play sends the current index (0 without a list) with player type 3. Pause and stop only send
	 * their actions. Previous and next go to the service when it plays this list; otherwise they
	 * move the local list and redraw it, or show a toast when there is no list.
	 */
	@Override
	public void onClick(final View source) {
		if (source == null) {
			return;
		}
        int id = source.getId();
        if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3 /* EXTERNAL_FILES */);
                startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio6350");
			}
        } else if (id == R.id.pause) {
			if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
			}
        } else if (id == R.id.stop) {
			if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
			}
        } else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else if (id == R.id.indicator_shuffle) {
			// getPlaylistMode gives the saved mode, so each tap switches shuffle on or off.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
        } else if (id == R.id.indicator_repeat) {
			// Each tap moves the playlist's repeat mode on to the next one.
			final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// each new mode.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	/**
	 * The track-info view is inflated fresh and kept in trackInfoView for onPrepareDialog; both OK
	 * and cancel clear showingTrackInfo. Cancelling the progress dialog cancels the running fetch,
	 * but does nothing once showTrackInfo has cleared the task.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case DIALOG_PROGRESS:
				{
					final ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_PROGRESS);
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
	 * The share item is either forced into the toolbar or removed. The refresh item is kept only
	 * when needRefresh is set, and a spin requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu){
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
        if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(Radio6350.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * Cancels any running fetch and drops the service reference, so later callbacks see a null
	 * service.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Items left unhandled go to the superclass, including the two shuffle items, which set the
	 * mode but never mark handled. The repeat items count as handled only when a list exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item){
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				{
					// The scroll position and playback state are saved before the expansion
					// replaces the list.
					savePlaybackState();
					expandPlaylist();
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Refresh", "Radio6350");
					Analytics.trackEvent("Radio", "Refresh", null);
				}
				handled = true;
				break;
            case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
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
			case R.id.share:
				{
					// The share text prefers the service's now-playing text, skipping the no_track
					// string, plus the uri of a remote item. Without a track it uses the current
					// list item, and if still empty the app name.
					String share = "";
					if (audioService != null && audioService.hasTrack()) {
						final String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !(title.equals(getString(R.string.no_track)))) {
							share = getString(R.string.listening_to, title);
						}
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote()) {
							if (share.length() > 0) {
								share += " ";
							}
							share += currentItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						share = buildNowPlayingText(playlist.getCurrentItem());
					}
					if (share.length() == 0) {
						final String appName = com.mivorio.dev130378.app175220.AppInfo.getAppName(this, appNameResId);
						share = getString(R.string.listening_to, appName);
					}
					final Intent intent = new Intent("android.intent.action.SEND");
					intent.setType("text/plain"); // mime type
					intent.putExtra("android.intent.extra.TEXT", share);
					startActivity(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
					{
						if (audioService != null) {
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
						}
					}
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}
	private	View	trackInfoView;
	/**
	 * Each tick shows or hides the time view and flips blinkVisible. The audio broadcasts and the
	 * service connection start and stop it.
	 */
	private	Blinker	blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Shows the service position once. With a seek bar it updates both views and reposts on the
	 * bar; without one, only the time text and reposts on the time view. Rescheduling stops once
	 * the service is no longer playing. A position of -1 shows 0:00, and the progress bar clamps
	 * -1 to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				final int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	/**
	 * Created with the activity object, so posted runnables run on the thread that built it.
	 */
	private final Handler	handler = new Handler();
    /**
     * For the info dialog, each optional section shows its heading, divider and text only when
     * non-empty, and the title falls back to track_has_no_title. For the progress dialog it picks
     * a fetch: live streams use StreamInfoTask unless already marked bad, assets use
     * AssetTrackInfoTask on an opened descriptor, and everything else uses RemoteTrackInfoTask.
     * Every path ends in showTrackInfo or an error toast.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineTextView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineTextView != null) {
                        artistLineTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineTextView != null) {
                        artistLineTextView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                final View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineTextView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineTextView != null) {
                        albumLineTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }
                    if (albumLineTextView != null) {
                        albumLineTextView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                final View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineTextView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineTextView != null) {
                        yearLineTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }
                    if (yearLineTextView != null) {
                        yearLineTextView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineTextView != null) {
                        shoutcastLineTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineTextView != null) {
                        shoutcastLineTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineTextView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineTextView != null) {
                        descriptionLineTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling immediately would have no content height to use.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }
                    if (descriptionLineTextView != null) {
                        descriptionLineTextView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        final TrackInfoTask.Callback shoutcastUpdater = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                // A page that gave no info is stored as bad, so it is not fetched again.
                                if (trackInfo == TrackInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        final StreamInfoTask streamTask = new StreamInfoTask(shoutcastUpdater);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                        return;
                    }
                    // An address already recorded as bad is not fetched again, and the dialog
                    // opens with empty info.
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                final TrackInfoTask.Callback trackInfoUpdater = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        showTrackInfo(item, trackInfo);
                    }
                };
                if (item.isAsset()) {
                    final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoUpdater);
                    trackInfoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or
                        // empty folder opens "a.mp3" from the asset root.
                        final String file = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(file)});
                        return;
                    } catch(final IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    showTrackInfo(item, TrackInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoUpdater);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {item.uri});
                return;
            }
            // A null pending item ends with an error toast and an analytics event instead of a
            // dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                        Toast.makeText(Radio6350.this, R.string.error_unable_to_show_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * A first result of 0 (granted) sets request codes 1, 2 and 3 as sound types 1, 2 and 4. Other
	 * codes go to the superclass. Pending values are cleared afterwards whether or not permission
	 * was granted.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingRequestArg, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingRequestArg, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtone(pendingRequestArg, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}
	/**
	 * Runs only for expandable lists. After an expansion the list is expanded again; after a save
	 * it is reloaded. Any other manager status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
            AdManager.refresh();
			PlaylistStatus status = Radio6350_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			} else if (status == PlaylistStatus.SAVED) {
				// One day, the same age used in onCreate.
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Writes every key onCreate reads. The description scroll is read from the live view only
	 * while the info dialog is showing; otherwise no scroll key is written, and onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}
	/**
	 * Binds once with the START action and player type 3, unless a bind is already done or
	 * pending. Each receiver is registered only when its field is null, matching the
	 * unregister-and-null in onStop. The UI is refreshed at the end for a service that is already
	 * bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
        preferredPlayerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3 /* EXTERNAL_FILES */);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        refreshPlaybackUi();
	}
	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache task,
	 * unbinds, and unregisters all three receivers. It then drops cached views, which are looked
	 * up again later, and stops the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
        if (playlistExpandable && !Radio6350_PlaylistManager.isSaving(this)) {
			savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}
	/**
	 * A background of -1 leaves the controls bar uncoloured; the text colour is passed through, so
	 * -1 there means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarBackground, final int toolbarText) {
		if (toolbarBackground != -1) {
			toolbarColor = toolbarBackground;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(toolbarText);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Reconciles cache records for every playlist item with the files on disk and with the
	 * service's playback, in the background, and reports whether any record changed. The activity
	 * field must be set before execute, since doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio6350 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Object doInBackground(Object[] params) {
			int i;
			int count;
			String uri;
			boolean needsSave = false;
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean isOnWifi = (NetworkState.isUnmetered());
				final boolean isOnline = (NetworkState.isConnected());
				if (activity.audioService != null) {
					final boolean currentIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another list, an empty item is used, so no row
					// matches as current.
					final AudioItem currentItem = currentIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					needsSave = false;
					for (i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							final boolean currentIsThis= item.matches(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A record marked downloaded is cleared unless its file is
								// confirmed present; the disk check runs only on an unmetered
								// network, and fileExists stays false otherwise.
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (isOnWifi) {
										if (activity.cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												final File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
												fileExists = file.exists();
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setDownloaded(uri, false);
										needsSave = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (isOnWifi) {
										if (activity.cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												final File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
												fileExists = file.exists();
											}
										}
									}
									if (fileExists) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needsSave = true;
								}
                                CacheItem.CacheState state = cacheItem.state;
								// When online, queued items are enqueued again, provided they are
								// still downloadable and not live streams.
								if (isOnline && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.enqueueDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!currentIsCurrent || !currentIsThis) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										needsSave = true;
									}
								}
							}
							// The current track's record takes its state from the service:
							// STREAMING or PLAYING while playing, PAUSED when paused.
							if (currentIsCurrent && currentIsThis) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										needsSave = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										needsSave = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needsSave = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file reconciliation runs; playback states are
					// left as they are.
					count = activity.playlist.size();
					needsSave = false;
					for (i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (isOnWifi) {
										if (activity.cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												final File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
												fileExists = file.exists();
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setDownloaded(uri, false);
										needsSave = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (isOnWifi) {
										if (activity.cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												final File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
												fileExists = file.exists();
											}
										}
									}
									if (fileExists) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needsSave = true;
								}
							}
						}
					}
				}
			}
			return (new Boolean(needsSave));
		}
		/**
		 * The list is redrawn only when the task was not cancelled and some record changed.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean value = (Boolean) result;
			if (!isCancelled()) {
				if (value) {
					if (activity.trackList != null) {
						RecyclerView.Adapter adapter = activity.trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	private	ServiceConnection playerConnection = new ServiceConnection() {
		// Takes the service from the binder, refreshes the controls and restarts the blinker if
		// paused on this list. An empty service receives this list, and a service already on the
		// same list has its instance adopted and passed to the adapter; a different non-empty list
		// is left alone. A pending autoplay then runs.
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist newList = audioService.getPlaylist();
				if (newList == null || newList.size() == 0) {
					audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(newList)) {
					playlist = newList;
                    audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newList);
					}
				}
				// A specific track plays only if the service is stopped or paused on another list;
				// a first-track request plays track 0 without that check.
				if (autoPlayTrack >= 0) {
					final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !sameList) {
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
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
    private	ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the cache service from the binder, then calls switchFile with "audio_cache.dat"
        // followed by mergeAndDelete with this screen's "Radio6350_cache.dat", in that order.
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio6350_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the connection also drops the pending cache task.
            cacheBound = false;
			pendingTask = null;
        }
    };
}
