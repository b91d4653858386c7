/*
 * Runs a radio station list screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through AudioListAdapter, and steers playback by binding to AudioService and sending it play,
 * pause, stop, next and previous intents. Radio6356_PlaylistManager loads, expands and saves the
 * playlist in the background and sends its results back as local broadcasts to
 * PlaylistManagerReceiver, while AudioServiceReceiver copies the player's state, position and
 * title into the control bar. The playlist, audioService and audioCacheService fields are shared
 * by nearly every path and can be null, so most methods check them first.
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
 * Handles clicks on its own control buttons and also receives row clicks and row context-menu
 * creation from AudioListAdapter. That is why refreshTrackList passes this activity to the adapter
 * as both listeners.
 */
public class Radio6356 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    /**
     * Bundle keys written by onSaveInstanceState. onCreate reads them back only when it gets a
     * saved bundle, so a fresh start begins with every dialog and refresh flag false.
     */
    private static final String SHOW_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String fromNotification = "fromNotification";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * REPEAT_MODE and PLAYLIST_MODE live in the fixed-name audio preferences, while listIndex,
     * playerState and currentTrack live in this activity's own preferences file. Modes are stored
     * as enum names, and getPlaylistMode turns the shuffle one back into an enum with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    private static boolean firstRun = true;
    /**
     * Static, so one instance serves every Radio6356 instance. Only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityConfig compatHelper = new MivorioActivity.ActivityConfig();

    // Used both as permission request codes and as context menu group ids
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;

    // Context menu group ids
    private static final int SHARE_TRACK = 4;
    /**
     * Each context menu item uses one of these ids as its group, which picks the action, and the
     * track's row position as its item id, which onContextItemSelected reads back as the playlist
     * index.
     */
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD = 11;
    private static final int CACHE_FOR_OFFLINE = 12;
    private static final int REMOVE_FROM_CACHE = 13;
    private static final int PLAY_OFFLINE_FILE = 14;
    private static final int PLAY_ONLINE_FILE = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int PLAY_FROM_BEGINNING = 18;
    private static final int DELETE_FILE = 19;

    /**
     * Primary swatch colour from onToolbarSwatchReady, painted behind the music controls. It keeps
     * its default of 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under STATUS_TEXT so the title survives
     * recreation, and it is compared with the no_track string before the title is cleared on stop.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection. While it is null, the download, cache-for-offline and delete
     * actions start AudioCacheService with an intent instead of calling it directly, and
     * remove-from-cache does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync does not keep running after the screen is hidden.
     */
    private CacheSyncTask cacheTask;

	// Track info dialog content
	View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it
	 * while the dialog shows, onPrepareDialog reapplies it, and every newly loaded info resets it
	 * to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the info dialog (id 2). onPrepareDialog hides the heading, divider and text of any
	 * section whose string is null or empty, so setting one of these to "" hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Pending AudioItem while track info is being loaded
	AudioItem pendingAudioItem;
	// Task loading the track info
	TrackInfoTask trackInfoTask;
	// Stream URL compared against by isNewBadHtml()
	volatile String lastBadHtml;

	/**
	 * True when the track resources can be expanded into a saved playlist file. It decides whether
	 * onCreate loads the file or builds the list in memory, whether onStop saves it, and whether
	 * onRestart checks the manager status.
	 */
	private boolean playlistExpandable;
    /**
     * When set, the first track starts as soon as both playlist and service are available.
     * onCreate sets it false, so only code that sets it later can trigger this path.
     */
    private boolean autoPlayPending;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item from the options menu. It stays null until onCreateOptionsMenu runs with
	 * needRefreshAction set, and showRefreshAction checks it to decide whether to start the
	 * indicator now or later.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True only while a refresh indicator has been requested but no menu item exists yet.
	 * onCreateOptionsMenu sees it and starts the indicator once the item is there.
	 * hideRefreshAction clears it.
	 */
	private boolean progressStarted;
	/**
	 * Whether the options menu keeps its refresh item. It is set only for expandable playlists and
	 * is saved across recreation.
	 */
	private boolean needRefreshAction;
	// Displaying Track Info dialog
	boolean showingTrackInfo;
    private Playlist playlist;
    private CacheTask mediaTask;
	private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate looks up the app name resource. The share actions use that name as
     * fallback text when no track text is available.
     */
    int appNameResId = -1;
    /**
     * Sound type and row index waiting on a permission dialog or the write-settings screen. -1
     * means nothing is pending, and every path that ends such a request, whether granted, refused
     * or cancelled, resets both values.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast that showToast creates on first use and reuses for each later short message
	 * by changing its text.
	 */
	private Toast toast = null;
	private int toolbarThemeColor = -536870913;
	private int toolbarThemeColorAlt = -536870913;
    /**
     * serviceBinding stops onStart from asking for a second bind while one is already in flight.
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Blink phase flipped by blinkTask on each run. When true, the next run makes the time view
     * visible; when false, it hides the view.
     */
    private boolean trackInfoToggle = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run there and can safely remove and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. It stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, with -1 meaning none. Whichever of
     * onServiceConnected or refreshTrackList first sees both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. Once connected, it syncs the control bar, resumes blinking for a
	 * paused session, reconciles which playlist object the service and this screen share, and
	 * carries out any pending auto play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The later steps check audioService for null, since the reference taken from the
			// binder is not assumed to be present.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Update play/pause button and time indicator
			updateControls();

			// Check if indicator needs to blink
			if (audioService != null &&
					isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Pass playlist so that service has latest one immediately (instead of waiting for broadcast).
			if (playlist != null && audioService != null) {
                // If the service already holds a non-empty list of the same stations, this screen
                // adopts the service's object, so both share one instance and its current index. A
                // null or empty service list is replaced by ours. A non-empty list of other
                // stations is left in place.
                Playlist p = audioService.getPlaylist();

				if (p != null &&
						p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launch intent takes priority over autoPlayPending. It
				// starts only if the player is stopped, or paused on a different playlist, so a
				// paused session on this same list is left untouched. Both flags are cleared
				// whether or not playback started.
				if (autoPlayTrack >= 0) {
					boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// Without an explicit track, a pending auto play starts from row 0 whatever the
				// player is currently doing.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// From here on, the cache actions in onContextItemSelected call this bound service
			// directly instead of sending intents.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Switches to audio_cache.dat first and then merges this screen's own cache file, so
			// the merge runs with the shared file already selected.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio6356_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Only the flag and mediaTask are reset here. audioCacheService keeps its last
			// reference.
			mediaTask = null;
		}
	};

	/**
	 * Each run flips the time view between visible and hidden according to trackInfoToggle.
	 * stopBlinking stops the Blinker and then forces the view visible, so a blink never ends on
	 * the hidden phase.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Toggle the time view to make it blink
			if (timeCurrentView != null) {
				if (trackInfoToggle) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				trackInfoToggle = !trackInfoToggle;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself after 1000 ms only while the service reports
	 * playing, so the chain ends by itself after a pause or stop. A position of -1 is shown as
	 * 0:00, and the seek bar, if present, is given that -1.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// If still playing, re-run this after one second
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				// Without a seek bar only the time text is updated, and the repost goes through
				// timeCurrentView instead.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				// If still playing, re-run this after one second
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. For example, title "Song", album "A", genre "Pop" gives
	 * "Song (A, Pop)"; a remote track appends a space and its URI. Without a title the URI is used
	 * alone, and a null item gives the string resource filled with an empty title.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
			if (audioItem.title != null &&
					audioItem.title.length() > 0) {
				String album = audioItem.album;
				String albumDetails = audioItem.year;
				String genreText = audioItem.genre;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasAlbumDetails = (albumDetails != null && albumDetails.length() > 0);
				boolean hasGenre = (genreText != null && genreText.length() > 0);
				String title = audioItem.title;
				// Only the parts that are present get joined with ", ". Album "A" with year "1999"
				// and no genre gives " (A, 1999)". A year alone gives " (1999)". With none of the
				// three present, no brackets are added.
				if (hasAlbum || hasAlbumDetails || hasGenre) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasAlbumDetails) {
							title += ", " + albumDetails;
						}
						if (hasGenre) {
							title += ", " + genreText;
						}
					} else if (hasAlbumDetails) {
						title += albumDetails;
						if (hasGenre) {
							title += ", " + genreText;
						}
					} else if (hasGenre) {
						title += genreText;
					}

					title += ")";
				}
				if (audioItem.isRemote()) {
					// Remote tracks add their URI so the shared text lets the receiver open them.
					trackTitle = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					trackTitle = title;
				}
			} else {
				if (audioItem.uri != null &&
						audioItem.uri.length() > 0) {
					trackTitle = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Stores the request first, because the rationale dialog and the system permission callback
	 * finish the job later from pendingRequestCode and pendingTrackIndex. If
	 * WRITE_EXTERNAL_STORAGE is already granted, it starts the sound change at once. The request
	 * code doubles as the permission request code, so onRequestPermissionsResult can tell which
	 * sound type was asked for.
	 */
	private void applySetAsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		// See if we need to request the WRITE_EXTERNAL_STORAGE permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, the permission is requested.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingRequestCode, so the answer
										// arrives in onRequestPermissionsResult under the same
										// sound type that was chosen in the menu.
										ActivityCompat.requestPermissions(Radio6356.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// The negative button, and any other button, drops the
										// pending request so a stale row index is never used
										// later.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Maps the menu's sound ids to RingtoneManager types. Any other code starts nothing
			// but still clears the pending pair below.
			switch (requestCode) {
				case RINGTONE:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Finished with this request
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks Radio6356_PlaylistManager to read Radio6356_playlist.json, passing maxAgeMillis as its
	 * age limit. The answer comes back asynchronously as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio6356.PlaylistManager.action.LOAD",
				null, this, Radio6356_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio6356_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Can be called from a task callback or directly from onPrepareDialog. It clears the task and
	 * pending item at once, so a later prepare of dialog 3 does not treat the load as still
	 * running. It then posts the dialog swap to the main-thread handler: progress dialog 3 is
	 * removed, the fields are filled, and info dialog 2 is shown at the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo track) {
		this.trackInfoTask = null;
		this.pendingAudioItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyTrackInfo(item, track);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// Send to Analytics
					String message = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackEvent("Radio", "Show Track Info", message);
				}
			});
		}
	}

	/**
	 * With real metadata, the title becomes the item title, a line break, an empty line and the
	 * stream's song title, and the status block lists the online state, current and unique
	 * listeners, peak, maximum and bitrate on separate lines. For null or empty info, only the
	 * item title and description remain, and the empty status hides that section. Artist, album
	 * and year are cleared in both cases.
	 */
	private void applyTrackInfo(AudioItem item, TrackInfo track) {
		String status;
		if (track != null &&
				track != TrackInfo.empty()) {
			String systemLineSeparator = System.getProperty("line.separator");
			if (track.getSongTitle().length() > 0) {
				trackInfoTitle = item.title +
						systemLineSeparator + systemLineSeparator +
						track.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero status selects the online text and 0 selects the offline text. Each later
			// string resource is filled with the matching listener or bitrate value.
			status = getString(track.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + systemLineSeparator +
					getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) +
					systemLineSeparator + getString(R.string.metadata_peak_listeners, track.peakListeners) +
					systemLineSeparator + getString(R.string.metadata_max_listeners, track.maxListeners) +
					systemLineSeparator + getString(R.string.metadata_bitrate, track.bitrate);
		} else {
			// Report missing metadata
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
     * Writes the shuffle mode to both this screen's playlist and the service's playlist, which may
     * be a different object, and then stores it by enum name so getPlaylistMode reads it first
     * next time. A null or empty toast text shows nothing, which the options menu relies on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistOrder, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = playlistOrder;
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = playlistOrder;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistOrder.name());
                // commit writes synchronously on the calling thread, so the stored mode is in
                // place before this method returns.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service receives the mode through setRepeatMode rather than by editing its playlist
     * here. The mode is stored under REPEAT_MODE, and a null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument.
	 * Dismissing with back or by touching outside reaches the cancel listener instead, so both
	 * listeners must reset any pending state.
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
     * Shows the pause button only when the service is playing this screen's playlist. While
     * another playlist plays, this screen keeps showing play. The buttons are looked up only while
     * their fields are still null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show only the button matching the audio playing state
        boolean showPause = (isPlaying && isPlayingThisPlaylist());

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

	/**
	 * False while the cache service is unbound or the name is null or empty. Otherwise it checks
	 * whether a file exists at the path the cache service returns for that name. CacheSyncTask
	 * calls this from its background thread.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null &&
				fileName != null &&
				fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True when the url differs from the last stream whose status page returned no info, so the
	 * page is worth querying again. A null url is never new, and a null lastBadHtml makes any
	 * non-null url new.
	 */
	private boolean isNewBadHtml(String url) {
		boolean isNew = false;
		if (url != null &&
				url.equals(lastBadHtml) == false) {
			isNew = true;
		}
		return isNew;
	}

	/**
	 * Reached only on API 23 and up, since canWriteSettings returns true below that. It stores the
	 * pending request. OK opens this package's ACTION_MANAGE_WRITE_SETTINGS page with request code
	 * 50, and onActivityResult resumes through applySetAsPermission once the grant is present.
	 */
	private void requestSettingsPermission(final int setAs, int position) {
		this.pendingRequestCode = setAs;
		this.pendingTrackIndex = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int choice) {
						switch (choice) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected
	private void updateSelectionFor(Playlist current) {
		if (audioService != null && current != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist statics must be ready before isEqualTo() compares the playlists.
				Playlist.prepare();
				// When the service's list differs from this screen's, the current track is carried
				// across only if both lists hold the same stations. For a different set of
				// stations the method returns without handing over anything or copying state.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(current)) {
						return;
					}
					// The service list's own index is used only if it points at the item that is
					// actually playing. Otherwise the playing item is looked up in the new list,
					// first with indexOf and then by URI. Example: if the old index was 4 but the
					// new list holds that URI at 2, the new selection becomes 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = current.indexOf(currentItem);
							if (index == -1) {
								index = current.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new list's selection
					// unchanged.
					if (current.isValidIndex(index)) {
						current.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state onto the new list whenever the service holds
				// a list, including when the two lists were already equal.
				current.playbackState = audioService.getState();
			}
			// With a bound service, the new list is handed over even when the service had none
			// before.
			audioService.setPlaylist(current);
			audioService.playerType = 3;
		}
	}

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
	 * A themeColor of -1 means the text colour is derived from the toolbar theme attribute; if
	 * there is no such attribute, the previous colour stays. Any other value is used as given. The
	 * alternate colour starts as the main one and is replaced by the theme's accent when the
	 * attribute exists. Play, pause and stop icons are tinted with SRC_IN, and the title and time
	 * text are recoloured.
	 */
	private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
                toolbarThemeColor = themeColor;
            }
        } else {
            toolbarThemeColor = themeColor;
        }

        toolbarThemeColorAlt = toolbarThemeColor;
        int altThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (altThemeId != 0) {
            toolbarThemeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, altThemeId), toolbarThemeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarThemeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarThemeColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Checks in this order: external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and for ringtones the device has voice telephony. Each
	 * failure shows a long toast and stops. On success, SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void startSetRingtone(int id, int setItStream) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(id)) {
					audioItem = playlist.getItem(id);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(setItStream)),
								Toast.LENGTH_LONG
						).show();
					} else {
						// Only the ringtone type is refused on devices without voice telephony.
						// Notification and alarm sounds go ahead there.
						if (hasVoiceTelephony() == false && setItStream == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG
							).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", setItStream);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					)
							.show();
				}
			} else {
				// No playlist!
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(setItStream)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Selects the row in this screen's playlist, hands that list to the service and starts its
	 * play action with the row as TRACK_INDEX. The item is read from the adapter only to confirm
	 * the row exists, so nothing starts for an unknown row or without a service. recyclerView must
	 * already be set, since its adapter is read directly.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(
					audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
			// Start player with selected track
			startService(intent);

			// Clearing the cached title view makes the next updateControls write the service's
			// now-playing text again.
			trackTitleView = null;
			// If not yet bound, the play intent also serves as the bind intent, and
			// onServiceConnected refreshes the controls later.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * The view is looked up only while the cached field is null. onStop and playTrack clear it,
	 * which forces a fresh lookup.
	 */
	private void setTrackTitle(String trackTitle) {
        // Save a copy so it survives orientation change
        statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
	 * anything else, so callers must pass a RingtoneManager type and not a menu group id.
	 */
	private String getRingtoneTypeName(int setAs) {
		String typeName = null;
		switch (setAs) {
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + setAs);
		}
		return typeName;
	}

    /**
     * Lower-cases the category and appends a suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

	/**
	 * Asks the manager to rebuild the playlist from the Radio6356 track array resources. An
	 * expander with path, source, shuffle and repeat set, but no tracks added here, is published
	 * as the manager's current playlist first. The EXPAND intent carries the resource ids, the
	 * file name and a save-after-expanding flag. The refresh indicator stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING error hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio6356.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio6356_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio6356/radio_playlist_175220_130378_6356";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
        Radio6356_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6356_track_files);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6356_track_titles);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6356_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6356_track_types);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio6356_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and only swaps the playlist in later. It then restores
	 * the row saved by savePlaybackState and consumes any pending auto play. It returns at once if
	 * onCreate has not yet set up the RecyclerView.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new AudioListAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio6356
					)
			);
		} else {
			// Adapter is created, so update playlist
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list to last saved position
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			int position = sharedPreferences.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

        // Auto play needs both a playlist and a service. If either is missing, both flags stay set
        // for onServiceConnected to use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit row is dropped even when the player state blocked it, so it is
                // tried at most once.
                autoPlayTrack = -1;
            } else {
                // Nothing is pending, so the return leaves autoPlayPending false as it was.
                if (!autoPlayPending) {
                    return;
                }
                boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
	}

    /**
     * A fixed file name, so the modes stored here are not tied to this activity class, unlike the
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored preference, then the current playlist's mode, then the
     * service's mode, then SEQUENTIAL. A stored value that is not a ShuffleMode name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getAudioPreferences().getString(PLAYLIST_MODE, null);
        Playlist.ShuffleMode playlistOrder = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (playlistOrder == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistOrder;
    }

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, and refreshTrackList
	 * scrolls back to it. When a playlist exists, its playback state name and current index are
	 * stored too. Nothing is written before the layout manager exists.
	 */
	private void savePlaybackState() {
		// Save the current index in case we restart later.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Does nothing until the time view has been found. After stopping, it forces the view visible,
	 * because the blink may have stopped on the hidden phase.
	 */
	private void stopBlinking() {
		if (blinkTask != null && timeCurrentView != null) {
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Counts the device as having voice telephony when the TelephonyManager is unavailable. Only
	 * PHONE_TYPE_NONE counts as having none.
	 */
	private boolean hasVoiceTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view if the menu already exists. Otherwise it sets
	 * progressStarted so onCreateOptionsMenu starts the indicator later. After a direct start,
	 * progressStarted is false.
	 */
	private void showRefreshAction() {
		// Show the progress indicator, or start it once the menu item is available
		boolean startLater;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		} else {
			startLater = true;
		}
		progressStarted = startLater;
	}

	/**
	 * Clears the seek bar and shows 0:00 when the player stops. The seek bar is looked up only
	 * while its field is null.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void hideRefreshAction() {
		// Hide the progress indicator
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStarted = false;
	}

	/**
	 * Acts only when the service is playing this screen's playlist. It writes the title only when
	 * no title view is cached, shows the position (with -1 shown as 0:00), starts the
	 * progressUpdater chain while playing, and then updates the play and pause buttons.
	 */
	private void updateControls() {
		if (audioService != null &&
				isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

            updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The SAVE intent carries only the file name. The playlist itself goes to the manager through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio6356.PlaylistManager.action.SAVE", null,
				this, Radio6356_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio6356_playlist.json");
		Radio6356_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Negative positions are ignored. Any other row goes to playTrack, which starts nothing for a
	 * row the adapter does not know.
	 */
	@Override
	public final void onTrackClick(int position) {
        // Cannot click if position is not valid
        if (position < 0) {
            return;
        }

        playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio6356");
	}

	/**
	 * Uses the row position as each item's id, so onContextItemSelected knows which track was
	 * chosen. Track info needs a non-null item, and the ringtone entry also needs voice telephony.
	 * Sharing is on by default, while the three sound entries are off unless their flags are set.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasVoiceTelephony()) {
				menu.add(RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio6356_activity_title);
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
     * Returns parent class names from array resource
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Full-bleed content view used for this activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Can user navigate up to parent activity
     */
    @Override
    protected boolean isParentReachable() {
        return compatHelper.isReachable(this, "material");
    }

    /**
     * Primary toolbar and app bar layout used for this activity
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Request 50 is the write-settings screen opened by requestSettingsPermission. The result code
	 * is ignored and canWriteSettings is checked again. On success the stored request resumes and
	 * may still ask for storage permission; otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 &&
						pendingTrackIndex != -1) {
					applySetAsPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		// Do nothing if view is null
		if (view == null) {
			return;
		}

		int itemId = view.getId();

		// Play restarts the service at the playlist's current index, or 0 without a playlist, and
		// does nothing until the service is bound.
		if (itemId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
				// Start player with selected track
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio6356");
			}
		} else if (itemId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (itemId == R.id.prev) {
            // Prev and next go through the service only when it is playing this playlist.
            // Otherwise the local selection moves and the list redraws without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else if (itemId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else if (itemId == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
		} else if (itemId == R.id.indicator_repeat) {
            // Cycle the repeat mode
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateTrackMenu. An id of -1 is passed to the
		// superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Each sound type first needs the system write-settings grant. applySetAsPermission
			// then handles storage permission before the sound is changed.
			case RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						applySetAsPermission(RINGTONE, position);
					} else {
						requestSettingsPermission(RINGTONE, position);
					}
				}
				break;

			case NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						applySetAsPermission(NOTIFICATION_SOUND, position);
					} else {
						requestSettingsPermission(NOTIFICATION_SOUND, position);
					}
				}
				break;

			case ALARM_SOUND:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						applySetAsPermission(ALARM_SOUND, position);
					} else {
						requestSettingsPermission(ALARM_SOUND, position);
					}
				}
				break;

			case SHARE_TRACK: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String extra = buildNowPlayingText(audioItem);
							// If the built text is empty, the share text names the app instead of
							// a track.
							if (extra.length() == 0) {
								extra = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, extra);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
							)
									.show();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						)
								.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			case TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Storing the item before showDialog(3) matters, because onPrepareDialog
						// reads pendingAudioItem to start the load.
						pendingAudioItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			case DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null &&
							audioItem.isDownloadable() &&
							audioItem.type.isLiveStream() == false) {
						// Sets up playback for after the download: a PendingIntent to
						// AudioService's PLAY action carries the row, player type, playlist id,
						// manager prefix, title and a further PendingIntent that reloads the saved
						// playlist. Each PendingIntent gets its own RequestCodes value, so they
						// remain distinct PendingIntents rather than one replacing the other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent autoPlayIntent =
								new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY", null,
										this, AudioService.class);
						autoPlayIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", position);
						autoPlayIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							autoPlayIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						autoPlayIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX",
								Radio6356_PlaylistManager.getActionPrefix());
						if (title != null && title.isEmpty() == false) {
							autoPlayIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);
						}

						Intent loadIntent =
								Radio6356_PlaylistManager.buildLoadIntent(this, "Radio6356_playlist.json");
						autoPlayIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						// Plays the track once the download is complete
						PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this,
								requestCode, autoPlayIntent, 0);

						// A bound cache service gets the download directly. Otherwise the DOWNLOAD
						// intent starts the service with the same URI, AUTOPLAY set to true and
						// the auto-play PendingIntent.
						if (pendingAutoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingAutoPlayIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);

								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio6356");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case CACHE_FOR_OFFLINE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null &&
							audioItem.isDownloadable() &&
							audioItem.type.isLiveStream() == false) {
						// Same checks as the download action, but the item is only queued, with no
						// auto play.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}
				break;
			}

			case REMOVE_FROM_CACHE: {
				// Needs a bound cache service. Unlike download and delete, there is no intent
				// fallback here.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case PLAY_OFFLINE_FILE:
			case PLAY_ONLINE_FILE:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio6356");
				break;

			case PAUSE:
				// Pause and stop act only on the row the service is currently on in this same
				// playlist. Other rows are ignored.
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;

			case STOP:
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;

			case PLAY_FROM_BEGINNING: {
				if (audioService != null && playlist != null) {
					// If the row is the service's current track, the player seeks to 0 and its
					// cached progress is reset. For any other row, only the cached progress is
					// reset, which needs the cache service. The list redraws only when one of
					// these happened.
					boolean handled = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case DELETE_FILE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// A bound cache service deletes the file directly. Otherwise the DELETE
						// intent carries the URI to the service.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);

							startService(intent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when a check inside the case stopped the action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio6356_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub cannot be inflated a second time, so switch in new layout
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated view keep the id set in the radio_controls layout.
			stub.setInflatedId(View.NO_ID);
			// Inflate the stub
			View contentView = stub.inflate();
			// If stub failed to inflate, hide it
			if (contentView == null) {
				stub.setVisibility(View.GONE);
			}
		}

        // get the button resources in the main layout file
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // attach the listeners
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

		// Stream station list screen setup

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Allow optimizations since changes in content do not change layout size
        recyclerView.setHasFixedSize(true);
		// Set layout manager to position the items
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Looked up once and kept for the share fallbacks.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

		Playlist.PlaylistExpander expander;

		// Restores the dialog fields, the last stream with no info and the refresh flags. A
		// restored statusText is written straight to the title view.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingAudioItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
					savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			// Restore track title from bundle
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
                setTrackTitle(statusText);
			}
			progressStarted = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

        Intent intent = getIntent();
        // The auto-play row is read only on a fresh start, so a recreated activity does not start
        // the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(fromNotification, false);
        }
        autoPlayPending = false;

		// If the manager is still working for an earlier instance, this waits for its broadcast
		// instead of starting another load. The refresh indicator comes back only if that work is
		// an expansion.
		if (Radio6356_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio6356_track_types, R.array.Radio6356_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio6356_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// Try to load saved playlist, otherwise build it from resources
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio6356_track_types, R.array.Radio6356_track_files);
			// An expandable playlist arrives later through PLAYLIST_LOADED. A non-expandable one
			// is built here from the four track arrays and shown at once.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMs = DateUtils.DAY_IN_MILLIS;     // Default to 24 hours
				if (showingTrackInfo || pendingAudioItem != null) {
					// Set max age to zero while track info is shown or pending
					maxAgeMs = 0;
				}
				loadPlaylist(maxAgeMs);
			} else {
                expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio6356/radio_playlist_175220_130378_6356";
                expander = expander.addTracks(this, R.array.Radio6356_track_files, R.array.Radio6356_track_titles,
                        R.array.Radio6356_track_descriptions, R.array.Radio6356_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Preserve layout orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the colours from the theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 is the track info box, whose content view is kept in trackInfoView for
	 * onPrepareDialog to fill. Dialog 3 is the indeterminate progress shown while info loads.
	 * Closing dialog 2 by OK or by cancelling clears showingTrackInfo. Cancelling dialog 3 cancels
	 * a running task and drops the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				return trackInfoDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Without refresh support, the item is removed and refreshMenuItem is cleared, so
		// showRefreshAction falls back to deferring.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts the indicator that was requested before the menu existed.
			if (progressStarted) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info task so no dialog is shown for this instance after it is
		// destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// Saves the list position before the rebuild, so refreshTrackList can scroll back
				// to it when PLAYLIST_EXPANDED arrives.
				savePlaybackState();

				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio6356");
				Analytics.trackEvent("Radio", "Refresh", null);

				result = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
            // Uses the service's now-playing text unless it is empty or the no_track placeholder,
            // and appends the stream URL for remote items. Without a service track it describes
            // the playlist's current item, and with neither it names the app. Example: the text
            // "Song" on a remote item gives the listening_to text for "Song", a space, then the
            // uri.
            case R.id.share: {
                String extra = "";

                if (audioService != null &&
                        audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null &&
                            text.length() > 0 &&
                            text.equals(getString(R.string.no_track)) == false) {
                        // Add Title
                        extra = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.isRemote()) {
                        // Add URL
                        if (extra.length() > 0) {
                            extra += " ";
                        }
                        extra += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    extra = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (extra.length() == 0) {
                    extra = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(intent);
                result = true;
                break;
            }
			// result stays false for both shuffle items, so the superclass also receives them.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
			default:
				break;
		}

		// Not matched, so let super class handle this
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the list position and current track even if the process ends
		// while the screen is hidden.
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Refills dialog 2 from the trackInfo fields each time it is shown. For dialog 3 it starts a
	 * loader task chosen by the item type: live stream status page, asset file or remote file.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Skips filling when the flag is off or the dialog view was never inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackTitleView != null) {
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0) {
						trackTitleView.setText(trackInfoTitle);
					} else {
						trackTitleView.setText(R.string.track_has_no_title);
					}
				}

				// Artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// Album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				// Year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted, so it runs after the view has handled the new
						// description text rather than before.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Returns after setting up the scroll, because the description is the last
						// section.
						return;
					}

				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				// Because showDialog(3) follows removeDialog(3), each request for dialog 3 goes
				// through here again and starts one load for pendingAudioItem.
				AudioItem audioItem = pendingAudioItem;
				// If audioItem is missing, abort
				if (audioItem == null) {
					// A missing item closes the progress dialog through a posted runnable instead
					// of inside this prepare call.
					if (handler != null) {
						handler.post(new MissingItemHandler(this));
					}

					// Send to Analytics
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
					return;
				}

				final String url = audioItem.uri;
				// Live streams query their status page only when the URL is not the one recorded
				// as having no info. A known one goes straight to a title-only info dialog.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						// Save pending AudioItem
						pendingAudioItem = audioItem;
						StreamInfoListener listener = new StreamInfoListener(this, audioItem);

						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{url});
					} else {
						showTrackInfo(audioItem, TrackInfo.empty());
					}
				} else {
					// Save pending AudioItem
					pendingAudioItem = audioItem;

					AssetInfoListener listener = new AssetInfoListener(this, audioItem);
					// Assets open under the playlist folder. Example: folder "radio" and uri
					// "a.mp3" give "radio/a.mp3". If opening fails, the task and pending item are
					// cleared and the progress dialog is closed through the handler.
					if (audioItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String audioFile = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null &&
									"".equals(folder) == false) {
								audioFile = folder + "/" + audioFile;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFile)});
						} catch (IOException e) {
							e.printStackTrace();

							// Clear task
							trackInfoTask = null;
							pendingAudioItem = null;
							if (handler != null) {
								handler.post(new AssetInfoErrorHandler(this, audioItem));
							}
						}
					} else {
						// Items that are neither live streams nor assets are read from their URI
						// by RemoteTrackInfoTask.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{url});
					}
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
	                                       String permissions[], int[] grantResults) {
		// The request codes are the sound types passed to requestPermissions. Only the first
		// result is checked, since exactly one permission is asked for.
		switch (requestCode) {
			case RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, so set as ringtone
					startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, so set as notification sound
					startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, so set as alarm sound
					startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared whatever the answer, including for codes handled by the
		// superclass.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are checked. A status of EXPANDED rebuilds from resources,
		// SAVED reloads with a one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio6356_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload playlist if it is too old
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change. onPause sets the flag back to false.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes every field that onCreate restores.
		super.onSaveInstanceState(outState);

		// Save pending item
		if (pendingAudioItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingAudioItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		// Save showing track info
		outState.putBoolean(SHOW_TRACK_INFO, showingTrackInfo);

		// Save current scroll position from dialog (only if showing)
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		// Save track info
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStarted);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds to AudioService with a START intent unless a bind already exists or is in flight. It
	 * then registers three local receivers, each only if not already registered; onStop removes
	 * all three. updateControls refreshes the bar from whatever service reference is held at this
	 * point.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound &&
				!serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for Audio Service broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			// Register Broadcast Receiver using local broadcast manager
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Listen for Set Ringtone broadcasts
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Listen for Playlist Manager broadcasts
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.Radio6356.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app175220.Radio6356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app175220.Radio6356.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app175220.Radio6356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app175220.Radio6356.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving one, so two saves of
		// the same file do not overlap.
		if (playlistExpandable && Radio6356_PlaylistManager.isSaving(this) == false) {
			savePlaylist();
		}

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only if the connection completed. Both flags are reset, so the next onStart
        // binds again.
        if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// The title view and seek bar are looked up again on next use.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A primary of -1 leaves the control bar background unchanged. The theme colour is passed on
	 * to applyToolbarTheme, where -1 again means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int themeColor) {
		// Apply primary color to music controls layout
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply Light or Dark theme using theme color attribute
        applyToolbarTheme(themeColor);
	}

	/**
	 * The body is empty, so the superclass's handling of this callback does not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
	 * Applies manager results. A loaded or expanded list replaces playlist, gets repeat OFF and
	 * the stored shuffle mode, keeps the service's current track through updateSelectionFor, and
	 * is redrawn. A failed load falls back to expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app175220.Radio6356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service against the old
				// list. A service with no list counts as playing this one.
				boolean playingThisPlaylist =
						(audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistOrder = getPlaylistMode();
				Playlist newPlaylist = Radio6356_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistOrder;
					updateSelectionFor(playlist);
					refreshTrackList();
					// A freshly loaded list is saved straight back to Radio6356_playlist.json.
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateControls();

					// Resumes blinking when the service is paused on this list, as
					// onServiceConnected does.
					if (audioService != null &&
							isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
                }
			} else if ("com.mivorio.dev130378.app175220.Radio6356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Load of playlist failed, so expand playlist from XML resources
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app175220.Radio6356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as for a loaded list, taken before playlist is replaced.
				boolean playingThisPlaylist =
						(audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist)));

				// Update playlist settings
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistOrder = getPlaylistMode();

                Playlist newPlaylist = Radio6356_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;
                    updateSelectionFor(playlist);
                    refreshTrackList();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
				// Hides the indicator even when the manager returned no playlist.
				hideRefreshAction();
			} else if ("com.mivorio.dev130378.app175220.Radio6356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app175220.Radio6356.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus. Of the listed statuses, only ERROR_EXPANDING has an effect
					// here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts if player is not controlling this playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// Preparing and Playing show the pause button and stop blinking. Paused shows play
				// and starts blinking. Stopped resets the time, shows play and clears the title
				// unless it is no_track.
				switch (state) {
					case Preparing:
						// Set new title in Title view
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
						stopBlinking();

						// Set seek position to zero for now
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
                        updatePlayPauseButtons(false);
						stopBlinking();
						// Clear the title, unless it is No Track
						if (statusText != null &&
								statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// Update play/pause icon and time indicators
                        updateControls();
                        updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
                        updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Redraws every row after any state change, so each row can reflect the new player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// Without a seek bar only the text is updated. A missing SEEK_POSITION extra shows the
			// time for 0.
			if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text becomes no_track. A non-empty text is blanked while the
				// player is stopped, unless the title already reads no_track.
				String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					// Only a stopped player clears the title
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
				return;
			}

			if ("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			// Error messages from the player replace the title. A null message leaves the title as
			// it is.
			if ("com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

    // Brings the cache state of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads it without a check.
         */
        Radio6356 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean canReadCache = NetworkState.isStorageReadable();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // For a different playlist, rows are compared with AudioItem.empty(), so no
                    // row counts as current.
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uniqueUrl = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.matches(currentAudioItem);

                            if (activity.audioCacheService.hasItem(uniqueUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uniqueUrl);
                                // A downloaded entry whose file cannot be read or no longer exists
                                // is cleared for a new download. An entry in DOWNLOADED state that
                                // is not yet flagged is confirmed, or reset to NONE, depending on
                                // whether its file exists.
                                if (cacheItem.downloaded) {
                                    if (!(canReadCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        // File cannot be found, so clear it to download it again
                                        activity.audioCacheService.setDownloaded(uniqueUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canReadCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uniqueUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uniqueUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items resume downloading when downloads are allowed. A
                                // PLAYING or STREAMING mark on a row that is not the player's
                                // current item becomes STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (isPlaylist == false || isCurrentAudioItem == false)) {
                                    activity.audioCacheService.setStatus(uniqueUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Show the player state for the current Audio Item
                            if (isPlaylist && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uniqueUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uniqueUrl, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache state, and continue leaves the result flag unchanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uniqueUrl, CacheItem.CacheState.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uniqueUrl = audioItem.uri;

                            if (activity.audioCacheService.hasItem(uniqueUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uniqueUrl);
                                if (cacheItem.downloaded) {
                                    // Without a player, only file presence is reconciled. Rows
                                    // whose files check out are skipped.
                                    if (canReadCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uniqueUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canReadCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uniqueUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uniqueUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isModified = (Boolean) result;

            // Redraws only for a completed run that changed something, and only while the list
            // exists.
            if (!isCancelled() && isModified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	// Shows the 7.html metadata of a live stream once it has been loaded
	private class StreamInfoListener implements TrackInfoTask.Callback {
		Radio6356 activity;
		AudioItem audioItem;

		StreamInfoListener(Radio6356 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			// A stream whose status page gave no info is recorded as bad, so it is not queried
			// again.
			if (info == null || info == TrackInfo.empty()) {
				// Then shows whatever came back. applyTrackInfo turns null or empty info into a
				// title-and-description dialog.
				activity.lastBadHtml = audioItem.uri;
			}
			activity.showTrackInfo(audioItem, info);
		}
	}

	// Shows the tags read from an asset or remote file once they have been loaded
	private class AssetInfoListener implements TrackInfoTask.Callback {
		Radio6356 activity;
		AudioItem audioItem;

		AssetInfoListener(Radio6356 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		/**
		 * Runs on the main thread after loading; the file's tags come as the info's song title, and
		 * a missing or empty one falls back to the playlist item's title. Clearing the task and
		 * pending item before showing the dialog stops onPrepareDialog from treating the load as
		 * still running.
		 */
		@Override
		public void onTrackInfo(TrackInfo info) {
			String title = (info != null) ? info.getSongTitle() : null;
			activity.trackInfoTask = null;
			activity.pendingAudioItem = null;
			activity.removeDialog(3);
			activity.trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = audioItem.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Posted after openFd failed. It closes the progress dialog and records the error in
	 * analytics.
	 */
	private class AssetInfoErrorHandler implements Runnable {
		AudioItem item;
		Radio6356 activity;

		AssetInfoErrorHandler(Radio6356 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(3);

			// Send message to Analytics
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Posted when dialog 3 is prepared without a pending item. It closes the progress dialog.
	 */
	private class MissingItemHandler implements Runnable {
		Radio6356 activity;

		MissingItemHandler(Radio6356 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}
}
