/*
 * Runs a radio-style audio screen that shows a fixed track list in a RecyclerView and drives
 * playback through a bound AudioService, both by calling it directly and by starting it with
 * action intents. The playlist is either built at once from resource arrays or loaded and expanded
 * by Radio71078_PlaylistManager. Results from that service come back as local broadcasts to
 * PlaylistManagerReceiver, which installs the playlist into the adapter and the audio service.
 * AudioServiceReceiver turns playback broadcasts into updates of the title, time text, seek bar,
 * play/pause buttons and a blinking time display. A per-track context menu starts track-info
 * lookups (dialog ids 2 and 3), ringtone setting behind permission prompts, sharing and cache
 * downloads. Binding and receiver registration happen in onStart and are undone in onStop, and
 * fields such as playlist, audioService and the pending permission pair are shared by all these
 * callbacks.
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

public class Radio71078 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
	/**
	 * -1 is a sentinel for "not looked up yet"; onCreate fills it once from AppInfo, and the share
	 * paths pass it to AppInfo.getAppName as the last-resort text.
	 */
	int appNameResId = -1; // the app label's string resource

	// Variables for permission requests
	private int pendingPermissionCode = -1;
	/**
	 * Together with pendingPermissionCode this holds a ringtone request while permission prompts
	 * are open: the code is 1 (ringtone), 2 (notification) or 3 (alarm) and the target is the
	 * playlist index. Both are -1 when nothing is pending, and onActivityResult resumes only when
	 * both differ from -1.
	 */
	private int pendingPermissionTarget = -1;

	/**
	 * Replaced from PodcastPreferences.getPlayerType on every onStart, so the STREAM default only
	 * holds before the first start.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null; // our single toast, to avoid creating multiple ones

	protected RecyclerView recyclerView;
	/**
	 * Besides laying out rows, the layout manager supplies the first fully visible position that
	 * savePlaybackState stores as "listIndex" and setupAdapter scrolls back to.
	 */
	protected LinearLayoutManager layoutManager;

	// For title and time text
	private TextView titleView;
	/**
	 * Looked up lazily by setTimeText; the blink runnable toggles its visibility and the progress
	 * loop posts on it when no seek bar is known.
	 */
	private TextView currentTimeView;
	/**
	 * Found only in the Stopped branch of AudioServiceReceiver and set to null in onStop, so each
	 * path that writes progress checks it for null first.
	 */
	private SeekBar seekBar;
	/**
	 * The play and pause buttons are looked up lazily; updateControls keeps exactly one of them
	 * visible when both exist.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Last text passed to setTitleText. It is saved in the instance state and compared with
	 * R.string.no_track to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * Blink phase: each blinker tick applies the current value and then flips it, so successive
	 * ticks alternate between shown and hidden.
	 */
	private boolean timeVisible = false;
	/**
	 * Filled by onToolbarSwatchReady; the text and highlight colours start as a partly transparent
	 * white until applyToolbarColors replaces them from the theme or the swatch.
	 */
	private int toolbarColor;
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarHighlightColor = 0xdfffffff;

	/**
	 * Share is on by default; shareVisible decides whether the share action is pinned in the
	 * toolbar or removed from the menu.
	 */
	private boolean shareEnabled = true;  // default value
	private boolean shareVisible = true;  // default value

	/**
	 * With these three off, onCreateTrackMenu adds no ringtone, notification or alarm entries, and
	 * the matching context-menu groups do nothing.
	 */
	private boolean ringtoneEnabled = false; // default value
	private boolean notificationEnabled = false; // default value
	private boolean alarmEnabled = false; // default value

	// For displaying track info
	boolean showingTrackInfo;
	/**
	 * These track-info strings are filled by showTrackInfo or restored from the saved state, and
	 * onPrepareDialog(2) reads them to fill the dialog, hiding each section whose string is empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated in onCreateDialog(2) and queried both by onPrepareDialog and by onSaveInstanceState
	 * to read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The item whose info is being fetched. It is set before showDialog(3), saved as the
	 * parcelable "GettingTrackInfo" so a rebuilt activity can restart the fetch, and cleared when
	 * the task ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Cancelled and cleared both in onDestroy and when the progress dialog is cancelled.
	 */
	TrackInfoTask runningTask; // track info retrieval task (in background)
	/**
	 * URI of the last live stream whose info lookup came back empty; isNewTrackInfo compares
	 * against it to skip a repeat fetch. The volatile keyword makes writes from the result
	 * callback visible to other threads.
	 */
	volatile String lastBadHtml;

	// For managing playlist
	private Playlist playlist;
	/**
	 * True when the track resources need expansion; the load, save, restart and refresh paths then
	 * go through the playlist manager instead of building the list locally.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, setupAdapter or the service connection plays track 0 once and then clears it.
	 */
	private boolean autoPlayPending;

	private MenuItem refreshMenuItem;
	/**
	 * Lets updateRefreshAction be called before onCreateOptionsMenu has created the refresh item;
	 * the menu code starts the progress later and clears the flag.
	 */
	private boolean startProgressWhenReady; // whether to start refresh progress when menu item ready
	private boolean needRefreshAction; // whether we should show refresh or not

	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	// Service receivers and state
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBinding stops onStart from calling bindService a second time while a bind is still in
	 * flight; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set and cleared by cacheConnection; audioCacheService stays null until that connection is
	 * made.
	 */
	private boolean cacheBound;
	private CacheTask cacheListener;
	/**
	 * Each receiver is non-null only while registered: onStart creates and registers any that are
	 * null, and onStop unregisters and nulls them, so every start registers each one once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so its background loop stops at the next item check.
	 */
	private CacheSyncTask cacheSyncTask;

	// Starts auto-playing this track when playlist loads, if supplied via intent
	private int autoPlayTrack = -1;

	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int rotation = -1; // current screen rotation
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static MivorioActivity.ActivityConfig sharedParentChecker = new MivorioActivity.ActivityConfig();
	private static boolean enabled = true;

	/**
	 * Connection to AudioService: on connect it stores the service, refreshes the controls, gives
	 * the service this playlist when the service has none, or adopts the service's copy when both
	 * are the same list, and then settles any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is expected to be a ServiceBinder; serviceRef.get() may still give null,
			// which is why each later step checks audioService.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Runs after audioService is assigned because refreshPlaybackUi reads the service
			// state; it does nothing unless the service already holds this playlist.
			refreshPlaybackUi();

			// A paused service makes the time display blink, so the pause shows even when the
			// buttons are off screen.
			if (audioService != null && isPlayingPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// An empty or missing service playlist is replaced with this one, with player type 3
			// and auto-play off, so binding alone only installs the list.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// The intent's track is cleared whether or not it played, so a later reconnection
				// does not start it again.
				if (autoPlayTrack >= 0) {
					boolean gettingNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && gettingNewPlaylist)) {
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
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared; the audioService reference is left as it is, and
			// onDestroy nulls it.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService: on connect it points the service at the shared cache file
	 * and then hands it the activity-specific cache file name through mergeAndDelete, in that
	 * order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio71078_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Dropping cacheListener on disconnect keeps no listener tied to a service that is
			// gone.
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Each blinker tick shows or hides the current-time view according to timeVisible and then
	 * flips the flag. Callers that stop the blinker set the view back to VISIBLE, because the last
	 * tick may have left it hidden.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	}
	);

	// This handles updating the seek bar and time text
	private final Handler handler = new Handler();
	/**
	 * Polls the service position once a second. It reschedules itself only while the service
	 * reports playing, so a pause or stop ends the loop without an explicit cancel. The seek bar
	 * is used as the poster when it exists, otherwise the time view.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();

					// getPosition returns -1 when there is no position; the time text then shows
					// "0:00" instead of a formatted value.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					// postDelayed on the view ties the next tick to the main thread's queue; no
					// tick is queued once playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	}
			;

	/**
	 * This describes the current track, given an AudioItem
	 * @param track The AudioItem object that has metadata
	 * @return A String description of this track
	 */
	private String describeTrack(AudioItem track) {
		String trackDescription = "";
		if (track != null && track.title != null && track.title.length() > 0) {
			String album = track.album;
			String artist = track.artist;
			String year = track.year;
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			trackDescription = track.title;

			if (hasAlbum || hasArtist || hasYear) {
				trackDescription += " (";

				if (hasAlbum) {
					trackDescription += album;
					if (hasArtist) {
						trackDescription += ", " + artist;
					}
					if (hasYear) {
						trackDescription += ", " + year;
					}
				}
				else if (hasArtist) {
					trackDescription += artist;
					if (hasYear) {
						trackDescription += ", " + year;
					}
				}
				else if (hasYear) {
					trackDescription += year;
				}

				trackDescription += ")";
			}
			if (track.isRemote()) {
				if (trackDescription.length() > 0) {
					trackDescription += " ";
				}
				trackDescription += track.uri;
			}
		}
		else if (track != null && track.uri != null && track.uri.length() > 0) {
			trackDescription = track.uri;
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Records the request code and index first so the dialog buttons and
	 * onRequestPermissionsResult can reach them. If storage permission is missing it shows a
	 * rationale dialog or asks the system directly, and the result arrives in
	 * onRequestPermissionsResult. If permission is already granted it calls setRingtone at once
	 * and clears the pending pair.
	 */
	private void requestStoragePermission(int requestCode, final int id) {
		pendingPermissionCode = requestCode;
		pendingPermissionTarget = id;

		// Check if we have permission to write to external storage
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: // OK
								// Show the system permission request dialog
								ActivityCompat.requestPermissions(Radio71078.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE: // Cancel
								pendingPermissionCode = -1;
								pendingPermissionTarget = -1;
								break;

							default:
								pendingPermissionCode = -1;
								pendingPermissionTarget = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingPermissionTarget = -1;
					}
				}
				);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Radio71078.this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else { // permission granted
			// Codes 1, 2 and 3 map to the RingtoneManager types; any other code sets nothing but
			// still clears the pending pair below.
			switch (requestCode) {
				case 1: { // ringtone
					setRingtone(id, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				case 2: { // notification sound
					setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				case 3: { // alarm
					setRingtone(id, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			pendingPermissionCode = -1;
			pendingPermissionTarget = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist with the given age limit.
	 * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev130378.app175220.Radio71078.PlaylistManager.action.LOAD",
				null, this, Radio71078_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME",
				"Radio71078_playlist.json");
		// onCreate passes one day, or 0 when a track-info dialog is open or was being fetched.
		loadIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Finishes a track-info lookup: clears the task fields at once, then posts the UI work to the
	 * main handler. That work closes progress dialog 3, builds the dialog strings, sets
	 * showingTrackInfo and calls showDialog(2), whose onPrepareDialog fills the views.
	 */
	private void showTrackInfo(final AudioItem track, final TrackInfo info) {
		runningTask = null; // we're done with the task object now
		pendingItem = null; // ... and the item as well

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3); // this kills the progress indicator dialog

					// Show info in a dialog
					String shoutcast = "";
					String title;
					String artist = "";
					String album = "";
					String year = "";

					// TrackInfo.empty() is compared by identity; it marks an empty result and
					// produces a title-only dialog.
					if (info != null && info != TrackInfo.empty()) {
						// With a song title the dialog title becomes the track title, two line
						// separators, then the song title. The listener figures are joined one per
						// line.
						String sep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							title = track.title + sep + sep + info.getSongTitle();
						}
						else {
							title = track.title;
						}
						// A non-zero status selects the online string and zero selects offline.
						shoutcast = getString(info.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) +
								sep +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								sep +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								sep +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								sep +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						title = track.title;
					}

					// Artist, album and year are always empty strings on this path, so
					// onPrepareDialog hides those three sections.
					trackInfoTitle = title;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// The event label records whether the URI differs from the last one that gave
					// no info.
					Analytics.trackEvent("Radio",
							"Show Track Info", isNewTrackInfo(track.uri) ?
							"Valid 7.html" : "Invalid 7.html");
				}
			}
			);
		}
	}

	/**
	 * Precedence is the saved PLAYLIST_MODE preference, then the activity's playlist, then the
	 * service, then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a saved name that
	 * no mode has.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (saved != null) {
			mode = Playlist.ShuffleMode.valueOf(saved);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Background reconciliation of cache-service entries with the files on disk and with the
	 * service's playback state. It returns whether anything changed, and onPostExecute then
	 * refreshes the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The task reads the activity's playlist and services through this reference from its
		 * worker thread.
		 */
		Radio71078 radio = Radio71078.this;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Any change to a cache entry sets this flag, which becomes the task result.
			boolean needToRefreshAdapter = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				// The file-existence checks below run only when wifi is true; in every other case
				// fileExists stays false and the code treats the file as missing.
				boolean wifi = NetworkState.isUnmetered();
				boolean isOnline = NetworkState.isConnected();
				AudioItem currentTrack = null;
				if (radio.audioService != null) {
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current track so matches() holds for no item in this list.
					boolean currentTrackMatchesPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// The current item is used only when the service holds this same list;
					// otherwise AudioItem.empty() stands in, as the comment above explains.
					if (currentTrackMatchesPlaylist) {
						currentTrack = radio.audioService.getCurrentItem();
					}
					else {
						currentTrack = AudioItem.empty();
					}
					int numTracks = radio.playlist.size();
					// isCancelled is checked per item, so cancelling from onStop ends the loop at
					// the next track.
					for (int i = 0; i < numTracks; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue; // just to be safe
						}
						String trackUri = item.uri;
						boolean sameTrack = item.matches(currentTrack);
						// Two repairs are made: an entry flagged downloaded whose file is not
						// confirmed is reset to not downloaded; an entry in state DOWNLOADED
						// without the flag gets the flag if its file exists, and otherwise drops
						// back to state NONE.
						if (radio.audioCacheService.hasItem(trackUri)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(trackUri);
							boolean fileExists = false;
							if (cacheItem.downloaded) {
								if (wifi && radio.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
									File file = new File(radio.audioCacheService.getFilePath(
											cacheItem.fileName));
									fileExists = file.exists();
								}
								if (!fileExists) {
									radio.audioCacheService.setDownloaded(trackUri,false);
									needToRefreshAdapter = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// This branch always asks for a list refresh, because either the
								// flag or the state changes.
								if (wifi && radio.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
									File file = new File(radio.audioCacheService.getFilePath(
											cacheItem.fileName));
									fileExists = file.exists();
								}
								if (fileExists) {
									radio.audioCacheService.setDownloaded(trackUri, true);
								}
								else {
									radio.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
								}
								needToRefreshAdapter = true;
							}

							// The state read here comes from the entry fetched at the top of this
							// iteration.
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries are handed back to the download queue only when
							// online and only for downloadable items that are not live streams.
							if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									radio.audioCacheService.enqueueDownload(item.uri);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
								// An entry left in PLAYING or STREAMING that is not the service's
								// current track is moved to STOPPED.
								if (!currentTrackMatchesPlaylist || !sameTrack) {
									radio.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									needToRefreshAdapter = true;
								}
							}
						}
						// The current track's entry mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; any other state leaves it unchanged.
						if (currentTrackMatchesPlaylist && sameTrack) { // if this is the current track
							if (radio.audioService.isPlaying()) {
								radio.audioCacheService.setStatus(trackUri,
										radio.audioService.isStreaming() ?
												CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING
								);
								needToRefreshAdapter = true;
							}
							else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
								needToRefreshAdapter = true;
							}
						}
					}
				}
				else { // no audio service
					// Without an audio service only the file and flag repairs run; playback states
					// are left untouched.
					int numTracks = radio.playlist.size();
					for (int i = 0; i < numTracks; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue; // just to be safe
						}
						String trackUri = item.uri;
						if (radio.audioCacheService.hasItem(trackUri)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(trackUri);
							boolean fileExists = false;
							if (cacheItem.downloaded) {
								if (wifi && radio.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
									File file = new File(radio.audioCacheService.getFilePath(
											cacheItem.fileName));
									fileExists = file.exists();
								}

								if (!fileExists) {
									radio.audioCacheService.setDownloaded(trackUri, false);
									needToRefreshAdapter = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifi && radio.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
									File file = new File(radio.audioCacheService.getFilePath(
											cacheItem.fileName));
									fileExists = file.exists();
								}
								if (fileExists) {
									radio.audioCacheService.setDownloaded(trackUri, true);
								}
								else {
									radio.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
								}
								needToRefreshAdapter = true;
							}
						}
					}
				}
			}
			// Boxed because the task is a raw AsyncTask whose result type is Object.
			return Boolean.valueOf(needToRefreshAdapter);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground's only return is a Boolean, so this cast and unboxing hold whenever
			// onPostExecute runs.
			boolean needToRefreshAdapter = (Boolean) result;
			if (!isCancelled() && needToRefreshAdapter) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * A private preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * per-activity getPreferences file that holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the order to both the activity's and the service's playlist, which may be one
	 * object, persists it with a synchronous commit, and shows the message when it is non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode order, String message) {
		if (playlist != null) {
			playlist.shuffleMode = order;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service's playlist is updated separately because it can be a different list from
		// this activity's.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = order;
		}

		// Persist the new setting
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Sets the mode on the service and the local playlist, persists it under REPEAT_MODE and shows
	 * the message when it is non-empty; the menu paths pass null and so show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Persist the new setting
		SharedPreferences prefs = getAudioPreferences();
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
	 * The same click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back-press and outside taps, which click neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener,
	DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Shows pause and hides play only when clickEnabled is true and the service holds this
	 * playlist; in every other case play is shown. Buttons missing from the layout are skipped.
	 */
	private void updateControls(boolean clickEnabled) {
		// Callers pass the service's isPlaying result or an explicit state from a broadcast.
		boolean isPlaying = (clickEnabled && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewTrackInfo(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/*
	 * Class that handles track info results
	 */
	private class TrackInfoResultHandler implements TrackInfoTask.Callback {
		/**
		 * The item whose info was requested; the callback needs it to build the dialog and the
		 * error toast.
		 */
		private AudioItem item;

		public TrackInfoResultHandler(AudioItem item) {
			this.item = item;
		}

		/**
		 * An empty or null result is treated as an error, and for live streams the URI is
		 * remembered in lastBadHtml, as the comment below explains.
		 */
		@Override
		public void onTrackInfo(TrackInfo info) {
			// No info is an error; a stream whose status page gave none is kept as bad, so that page
			// is not fetched again.
			if (info == null || info == TrackInfo.empty()) {
				if (item.type.isLiveStream()) {
					lastBadHtml = item.uri;
				}
				onError(R.string.unable_to_get_track_info);
				return;
			}
			showTrackInfo(item, info);
		}

		/**
		 * Clears the task fields and closes the progress dialog, then posts a toast showing the
		 * item title, the message and the URI on separate lines.
		 */
		private void onError(int errorID) {
			runningTask = null;
			pendingItem = null;
			removeDialog(3); // this kills the progress indicator dialog

			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						String message = getString(errorID);
						// An empty message resource leaves just the title, with the URI appended
						// below when present.
						if (message == null || message.length() == 0) {
							message = item.title;
						}
						else {
							message = item.title + System.getProperty("line.separator")
									+ message;
						}
						if (item != null && item.uri != null && item.uri.length() > 0) {
							message += System.getProperty("line.separator") +
									item.uri;
						}
						Toast.makeText(Radio71078.this, message, Toast.LENGTH_SHORT).show();
					}
				}
				);
			}
		}
	}

	/**
	 * Stores the pending request, then asks the user to allow write-settings. OK opens the system
	 * settings screen for this package with request code 50, and onActivityResult continues with
	 * requestStoragePermission once writing is allowed. Cancel or dismiss clears the pending pair.
	 */
	private void requestSettingsPermission(int requestCode, final int id) {
		pendingPermissionCode = requestCode;
		pendingPermissionTarget = id;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: // OK
						// Show the system settings screen for this app
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
						// Request code 50 is the one onActivityResult checks.
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE: // Cancel
						pendingPermissionCode = -1;
						pendingPermissionTarget = -1;
						break;

					default:
						pendingPermissionCode = -1;
						pendingPermissionTarget = -1;
				}
			}
		}

				, new DialogInterface.OnCancelListener()

				{
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingPermissionTarget = -1;
					}
				}

		);
	}

	/*
	 * Passes the loaded playlist to the audio service, keeping the service's current track selected
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// A null service or null new playlist leaves the service unchanged. With no service
		// playlist the new list is installed directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list is not this activity's current list and not the same
				// list as the new one, the method returns without replacing it, so another
				// screen's playback keeps its list.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is kept if it still points at the service's
					// current item. Otherwise the new list is searched by item and then by URI;
					// example: the current item's URI is third in the new list, so index 2 becomes
					// current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the state lets the new list report the same playback state as the
				// service before it is handed over.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Only request code 50 (write-settings) is handled; super is always called afterwards as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					// Both parts of the pending pair must still be set, since a cancel in the
					// dialog flow resets them to -1.
					if (pendingPermissionCode != -1 && pendingPermissionTarget != -1) {
						requestStoragePermission(pendingPermissionCode,
								pendingPermissionTarget);
					}
				}
				else {
					pendingPermissionCode = -1;
					pendingPermissionTarget = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true; // prior to Android 6.0
	}

	/**
	 * Reuses one Toast so rapid toggles replace the text instead of queueing several toasts; empty
	 * or null messages are ignored.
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts it at the current index, or at 0 when
	 * there is no playlist. Pause and stop send service actions. Previous and next go to the
	 * service only when it holds this list; otherwise they move the local cursor and redraw the
	 * list. The shuffle toggle flips between two modes, and repeat cycles through three.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
					startService(intent);

					// track play event
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio",
							"Play", "Radio71078");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// isPlayingPlaylist has already checked that audioService is non-null here.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// Without service playback only the local current index moves, and
					// notifyDataSetChanged redraws the highlighted row.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// getPlaylistMode reads the saved preference first, so the toggle flips the
				// persisted value rather than a stale in-memory one.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
				// cycle starts from OFF.
				Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat) {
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
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio71078_activity_title);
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
	 * The parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Sets up the controls, list and playlist source. The controls stub is inflated before the
	 * buttons are looked up, since they live in the inflated layout. Saved state is restored
	 * before the playlist is chosen, because the restored info-dialog state picks the load age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get an instance of the broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio71078_activity_title);

		// A layout without the stub simply has no transport controls; the lookups below then
		// return null and are skipped.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// ViewStub.inflate assigns the inflated id only when it is not View.NO_ID (-1), so
			// here the inflated root keeps the id from the radio_controls layout.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set our click listeners once the views have been inflated
		if (playButton == null) {
			// The buttons are normally null on a new instance, so these lookups find the views
			// that were just inflated.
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

		// The layout must contain R.id.recycler; the calls below do not check for null.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only while the sentinel -1 is still in place.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// Restore from the state bundle
		boolean showingInfo;
		// The local showingInfo is true when the info dialog was showing or a fetch was pending,
		// and it decides the load age below.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingInfo = true;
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
				setTitleText(statusText);
			}

			// Refresh status vars when action that was hidden restored
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			showingInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play; a value of 0 or more is played when the service connects or
			// the adapter is set up.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared here so only the paths that explicitly set it can start track 0.
		autoPlayPending = false; // clear by default
		// When the manager is idle: an expandable list is loaded through the manager (a one-day
		// limit, or 0 when an info dialog is involved), otherwise the list is built at once from
		// resource arrays and the adapter is attached. When the manager is busy, its broadcast
		// will deliver the list.
		if (!Radio71078_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio71078_track_types, R.array.Radio71078_track_files);
			if (playlistExpandable) {
				// needRefreshAction makes onCreateOptionsMenu keep the refresh item.
				needRefreshAction = true;

				// We don't know about the service yet,
				// so always use the playlist manager
				loadPlaylist(!showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// We know that we have the full playlist,
				// so just set up the adapter
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The expander combines the file, title, description and type arrays with this
				// asset path into the playlist, using the saved shuffle mode and repeat OFF.
				expander.path = "Radio71078/radio_playlist_175220_130378_71078";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
						R.array.Radio71078_track_files,
						R.array.Radio71078_track_titles,
						R.array.Radio71078_track_descriptions,
						R.array.Radio71078_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getPlaylistMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				setupAdapter();
			}
		}
		else {
			// After a restore playlistExpandable and needRefreshAction were read from the bundle,
			// so they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio71078_track_types, R.array.Radio71078_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already running shows the refresh progress now, or as soon as the menu
			// item exists.
			if (Radio71078_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		// Get the screen rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// -1 for the text colour in applyToolbarColors below means "read it from the toolbar
		// theme".
		if (display != null) {
			rotation = display.getRotation();
		}

		// Initialize the colors
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 is built once and filled on every show by onPrepareDialog; both its OK button and
	 * cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
	 * onPrepareDialog starts the actual fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: { // for track info
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// inflated views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
						)
						.create();
			}

			case 3: { // this dialog shows "Getting track info..." while it runs
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling interrupts the running task and clears the fetch state, so no result
				// dialog follows.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface cancelledDialog) {
						// Cancel the async task when the dialog box is closed
						if (runningTask != null) {
							runningTask.cancel(true);
							runningTask = null;
							pendingItem = null;
							removeDialog(3); // this kills the progress indicator dialog
						}
					}
				}
				);
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show the share action iff share button is visible
		if (shareVisible) {
			// The same item is configured twice here with identical settings, ending with the
			// share icon on an always-shown action.
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Set up refresh item, if actually needed
		if (needRefreshAction) {
			// The item is kept so hideRefreshProgress and updateRefreshAction can expand and
			// collapse its action view later.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start the refresh progress that was requested before the menu item existed
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class overload receives the inflater as well.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (runningTask != null) {
			runningTask.cancel(true);
			runningTask = null;
		}
		pendingItem = null;

		// Related to the audio service
		audioService = null;

		// Unbinding and receiver removal happen in onStop; here only the info task and the service
		// reference are dropped.
		super.onDestroy();
	}

	/**
	 * Handled items return true. Unhandled ones, and the two shuffle items, which leave handled
	 * false, fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
			}
			break;

			case R.id.share: {
				String messageText = "";
				// Share text precedence: the service's now-playing text (unless it is the no_track
				// string) plus a remote item's URI, then the playlist's current track, then the
				// app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						messageText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (messageText.length() > 0) {
							messageText += " ";
						}
						messageText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// A current index of -1 means no selected track, so the app-name fallback is
					// used.
					messageText = describeTrack(playlist.getCurrentItem());
				}

				// As a last resort, use the name of the app
				if (messageText.length() == 0) {
					messageText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(intent);

				handled = true;
			}
			break;

			case R.id.refresh: {
				// The list position is saved before expanding so setupAdapter can scroll back to
				// it when the new list arrives.
				savePlaybackState(); // save this so we can restore playback position
				refreshPlaylist();

				// track refresh event
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio",
						"Refresh", "Radio71078");
				Analytics.trackEvent("Radio",
						"Refresh", null);

				handled = true;
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass())
					);
				}

				handled = true;
			}
			break;

			// The repeat items are handled only when a playlist exists; without one they fall
			// through to the base class.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);

					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);

					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);

					handled = true;
				}
			}
			break;

			// The shuffle items change and persist the mode without a toast.
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
			}
			break;

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
			}
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Persists the list position, playback state and current index each time the screen leaves
		// the foreground.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: { // for track info
				// Fills dialog 2 only while it is meant to be showing. Each of the artist, album,
				// year, stream and description sections shows its heading, divider and text only
				// when its string is non-empty, and hides all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					// Set text
					TextView textView;
					View headingView;
					View lineView;

					// An empty title is replaced by R.string.track_has_no_title rather than
					// hidden.
					boolean hasTitle = (trackInfoTitle != null &&
							trackInfoTitle.length() > 0);
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(hasTitle ? trackInfoTitle :
								getString(R.string.track_has_no_title));
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scroll to the position last saved,
							// once the text has been loaded
							final ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling earlier would be limited by the old content height.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
								);
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

			// The fetch starts here, each time dialog 3 is prepared, from pendingItem.
			case 3: { // for track info "in process" dialog
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams use StreamInfoTask unless their URI last returned nothing; in
					// that case the dialog opens at once with TrackInfo.empty() and shows only the
					// title.
					if (item.type.isLiveStream()) {
						if (isNewTrackInfo(item.uri)) {
							pendingItem = item; // hold onto the item
							TrackInfoResultHandler resultHandler = new TrackInfoResultHandler(item);
							runningTask = new StreamInfoTask(resultHandler);
							// runningTask is raw, so its parameters go in an array of their own type.
							runningTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, TrackInfo.empty());
						}
					}
					else {
						pendingItem = item;
						TrackInfoTask.Callback resultHandler = new TrackInfoResultHandler(item);
						// Assets are opened relative to the playlist folder. Example: folder
						// "Radio71078/list" and URI "a.mp3" open "Radio71078/list/a.mp3"; an empty
						// or null folder uses the URI as is.
						if (item.isAsset()) {
							runningTask = new AssetTrackInfoTask(resultHandler);
							try {
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								AssetFileDescriptor descriptor = getAssets().openFd(fileName);
								runningTask.execute(new AssetFileDescriptor[]{descriptor});
							}
							catch (IOException e) {
								// A missing asset clears the fetch state and posts a toast with
								// the title and URI after closing the progress dialog.
								e.printStackTrace();
								runningTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3); // this kills the progress indicator dialog

											if (item != null && item.uri != null && item.uri.length() > 0) {
												String message = item.title + System.getProperty("line.separator") +
														item.uri;
												Toast.makeText(Radio71078.this, message, Toast.LENGTH_SHORT).show();
											}
										}
									}
									);
								}
							}
						}
						else {
							// Items that are neither live streams nor assets are looked up by
							// RemoteTrackInfoTask with their URI.
							runningTask = new RemoteTrackInfoTask(resultHandler);
							runningTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With no pending item, for instance after a restore without one, the progress
					// dialog is closed and the error is logged.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3); // this kills the progress indicator dialog
							}
						}
						);
					}

					Analytics.trackEvent("Radio",
							"Show Track Info", "Error (AudioItem null)");
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 set the matching sound type when the first result is granted; a denial only
	 * clears the pending pair. Other codes go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Reached for every code, including those passed to the base class.
		pendingPermissionCode = -1;
		pendingPermissionTarget = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists consult the manager's status: EXPANDED triggers a fresh expansion,
		// SAVED a load with a one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio71078_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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
		// Signal that we're retaining our instance
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The fetch item is saved only while a lookup is in progress, so onCreate can restart it.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is not written and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Save the scroll position in the track info dialog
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

		// Save these so we can restore the refresh action state
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the service if not already
		if (!serviceBound && !serviceBinding) {
			// Binding uses the START action with player type 3; serviceBinding stays true until
			// onStop resets it.
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register a service broadcast receiver
		if (audioServiceReceiver == null) {
			// The filter covers state, now-playing text, position, track and error broadcasts from
			// the audio service.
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
		// Ringtone-set and ringtone-error results from SetRingtoneService.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Loaded, not-loaded, saved, expanded and error results from the playlist manager.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app175220.Radio71078.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app175220.Radio71078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app175220.Radio71078.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app175220.Radio71078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app175220.Radio71078.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the service connects audioService is null here on a first start, and this call
		// then does nothing.
		refreshPlaybackUi();
	}

	private boolean isPlayingPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}

		// True only when the service's playlist is the same list as this activity's; other
		// screens' playback is ignored by the UI paths that check this.
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Updates the controls only while the service holds this playlist. With a track it sets the
	 * time and, while playing, starts the one-second progress loop; without one it shows "0:00".
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is written only when titleView is null, which holds after onStop and
				// after playTrack, so an ordinary refresh keeps the current title.
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				setTimeText((currentPosition != -1) ?
						TimeFormatter.format(currentPosition) : "0:00");
				// Each call while playing queues another progress tick.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			// Set the button visibility
			updateControls(audioService.isPlaying());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved only when it is expandable and the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Radio71078_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from service
		if (serviceBound) {
			// The flags are reset only when a bind had completed; a bind still in flight leaves
			// serviceBinding set.
			unbindService(audioConnection);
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
		// Dropping these references makes the next start look the views up again.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio71078.PlaylistManager.action.SAVE",
				null, this, Radio71078_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME",
				"Radio71078_playlist.json");
		// The list is handed to the manager through its static holder before the SAVE intent
		// starts, so the service finds it when it runs.
		Radio71078_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		// track play event
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio",
				"Play", "Radio71078");
	}

	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		// The adapter must already be set; without it item stays null and nothing is played.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		// The service receives this playlist, player type 3 and auto-play off before the PLAY
		// action with the index.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
			startService(intent);

			// Nulling titleView lets refreshPlaybackUi write the new track's title.
			titleView = null;
			// When not bound, the same play intent is used to bind, and onServiceConnected
			// refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 keeps the current background colour; the text colour is still applied below.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			// Change the color of the transport controls, too
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * The group id picks the action and the item id carries the track index. Groups 1 to 3 run the
	 * permission flow (write-settings first, then storage), 4 shares, 6 fetches info, 14 and 15
	 * play, 16 and 17 pause or stop the current track, 18 restarts it, 11 to 13 download, queue or
	 * cancel, and 19 deletes the cached file. Any other group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// -1 marks an item without a track index, which goes to the base class.
		int index = item.getItemId();
		if (index != -1) {
			Intent intent = null;
			boolean cancel = false; // whether to track a play event
			switch (item.getGroupId()) {
				case 1: {
					// Each sound type runs only when its feature flag is on.
					if (ringtoneEnabled) {
						// Check for write-settings permission
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						}
						else {
							requestSettingsPermission(1, index);
						}
					}
				}
				break;

				case 2: {
					if (notificationEnabled) {
						// Check for write-settings permission
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						}
						else {
							requestSettingsPermission(2, index);
						}
					}
				}
				break;

				case 3: {
					if (alarmEnabled) {
						// Check for write-settings permission
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						}
						else {
							requestSettingsPermission(3, index);
						}
					}
				}
				break;

				case 4: {
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem data = playlist.getItem(index);
							if (data != null) {
								String messageText = describeTrack(data);
								// describeTrack passes its result through listening_to, so the
								// result is empty only if that resource is.
								if (messageText.length() == 0) {
									messageText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, messageText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				}
				break;

				case 6: {
					if (playlist != null) {
						AudioItem theItem = playlist.getItem(index);
						if (theItem != null) {
							// dialog 3's onPrepareDialog reads pendingItem and starts the fetch.
							pendingItem = theItem;
							showDialog(3); // this starts the "Getting track info..." progress dialog
						}
					}
				}
				break;

				case 14:
					// falls through
				case 15:
				{
					// cancel here marks that a play event is logged after the switch.
					playTrack(index);
					cancel = true;
					break;
				}

				case 16:
				{
					// Pause and stop apply only when the service holds this list and the index is
					// its current track.
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case 17:
				{
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case 18:
				{
					// Restart: the current track seeks to 0 and its cached progress resets; for
					// any other track only the cached progress resets, when the cache service is
					// bound.
					boolean changed = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 11:
				{
					if (playlist != null) {
						AudioItem fileInfo = playlist.getItem(index);
						if (fileInfo != null && fileInfo.isDownloadable() && !fileInfo.type.isLiveStream()) {
							// Separate RequestCodes values keep the auto-play and load
							// PendingIntents distinct from each other and from earlier ones.
							int autoPlayRC = RequestCodes.next();
							Playlist oldPlaylist = playlist;
							String trackFilename = fileInfo.title;

							Intent autoPlayIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY",
									null, this, AudioService.class);
							autoPlayIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
							autoPlayIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
							if (oldPlaylist != null) {
								autoPlayIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID",
										oldPlaylist.id);
							}
							autoPlayIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX",
									Radio71078_PlaylistManager.getActionPrefix());
							if (trackFilename != null && !trackFilename.isEmpty()) {
								autoPlayIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", trackFilename);
							}
							// The load intent rides along so the play request can reload this list
							// when it fires after the download.
							Intent loadIntent = Radio71078_PlaylistManager.createLoadIntent(this,
									"Radio71078_playlist.json");
							autoPlayIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRC,
									autoPlayIntent, 0);
							// Downloads go through the bound cache service when available,
							// otherwise through a DOWNLOAD intent that carries the auto-play
							// PendingIntent.
							if (pendingIntent != null) {
								// Now we can download file and autoplay after download completes
								if (audioCacheService != null) {
									audioCacheService.download(fileInfo.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent =
											new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", fileInfo.uri);
									cacheIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(cacheIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								// Returns without logging a play event.
								return true;
							}
							cancel = true;
						}
					}
					break;
				}

				case 12:
				{
					if (playlist != null) {
						AudioItem fileInfo = playlist.getItem(index);
						// Only downloadable items that are not live streams can be queued.
						if (fileInfo != null && fileInfo.isDownloadable() && !fileInfo.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(fileInfo.uri);
							}
							else {
								intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", fileInfo.uri);
								intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				case 13:
				{
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem fileInfo = playlist.getItem(index);
						if (fileInfo != null) {
							audioCacheService.cancelDownload(fileInfo.uri);
						}
					}
					break;
				}

				case 19:
				{
					if (playlist != null) {
						AudioItem fileInfo = playlist.getItem(index);
						if (fileInfo != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(fileInfo.uri);
							}
							else {
								intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", fileInfo.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				// The return inside the default case skips the play-event logging below.
				default:
					return super.onContextItemSelected(item);
			}
			if (cancel) {
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio",
						"Play", "Radio71078");
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// Menu group ids must match the cases in onContextItemSelected, and each item id is the
		// row position.
		if (playlist != null && playlist.isValidIndex(position)) {
			// Set the menu header
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a voice-capable phone, as hasVoiceService reports.
			if (ringtoneEnabled && hasVoiceService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void applyToolbarColors(int textColor) {
		// -1 means take the text colour from the toolbar theme; if the theme has none, the
		// previous value stays.
		if (textColor == -1) {
			// Look for theme and get (or compute) highlight color
			int toolbarThemeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeID != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarThemeID));
			}
		}
		else {
			toolbarTextColor = textColor;
		}
		// The highlight defaults to the text colour and is replaced by the theme's accent when a
		// toolbar theme exists.
		toolbarHighlightColor = toolbarTextColor;

		// Look for theme and get (or compute) accent color
		int toolbarThemeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeID != 0) {
			toolbarHighlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, toolbarThemeID), toolbarTextColor);
		}

		// Tints the play, pause and stop icons and colours the title and time text; missing views
		// are skipped.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies audio service broadcasts to the controls, but only while the service holds this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioService.PlaybackState playbackState;
			String action = intent.getAction();

			// Broadcasts about another list's playback are dropped here.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra(
						"com.mivorio.dev130378.app175220.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; Enum.valueOf throws for a null
				// or unknown name.
				playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					case Preparing: {
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updateControls(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}

					// Stopped resets the seek bar, time and buttons, ends the blink with the time
					// visible, and clears the title unless it already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControls(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;

					// refreshPlaybackUi restarts the progress loop before the buttons and blink
					// are reset.
					case Playing:
						refreshPlaybackUi();
						updateControls(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// A paused state starts the blinking time display.
					case Paused:
						updateControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Every state change redraws the list so row indicators follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action)) {
				// The time text is updated whether or not a seek bar is known.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newStatus = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty text that arrives while the service
				// is stopped becomes "", unless the title already reads no_track.
				if (newStatus == null || newStatus.length() == 0) {
					newStatus = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					newStatus = "";
				}

				setTitleText(newStatus);
			}
			else if ("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action)) {
				;
			}
			else if ("com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged.
				String message = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	/**
	 * Looks the time view up only on first use and ignores the text when the layout has no such
	 * view.
	 */
	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTitleText(String newStatus) {
		// Recorded before the view lookup so the saved state and the no_track checks see the text
		// even when the view is missing.
		statusText = newStatus;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newStatus);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ringtone results need no handling here
			intent.getAction();
		}
	}

	/**
	 * Installs playlists delivered by the manager. LOADED replaces the list, resets repeat to OFF,
	 * reapplies the saved shuffle order, syncs the service, rebuilds the adapter and saves.
	 * NOT_LOADED starts an expansion. EXPANDED does the same install without saving and hides the
	 * progress, and an expansion error also hides it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app175220.Radio71078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the old playlist; a service with no list counts as current.
				boolean isCurrent = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = getPlaylistMode();

				// The manager passes the list through its static holder; a null there leaves
				// everything unchanged.
				Playlist managerPlaylist = Radio71078_PlaylistManager.getLoadedPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = order;

					// Runs before setupAdapter, so the service's current index is carried into the
					// new list before the adapter and auto-play use it.
					updateServicePlaylist(playlist);

					setupAdapter();
					savePlaylist();

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev130378.app175220.Radio71078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A failed load falls back to expanding the list from resources.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev130378.app175220.Radio71078.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isCurrent = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = getPlaylistMode();

				Playlist managerPlaylist = Radio71078_PlaylistManager.getLoadedPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = order;

					updateServicePlaylist(playlist);

					// No save here; the EXPAND request was sent with SAVE_AFTER_EXPANDING set.
					setupAdapter();

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.mivorio.dev130378.app175220.Radio71078.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				;
			}
			else if ("com.mivorio.dev130378.app175220.Radio71078.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, which is hiding the refresh progress.
				String status = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus result = PlaylistStatus.valueOf(status);
					switch (result) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter once, with this activity as click and menu listener, and later only
	 * swaps its playlist. It then scrolls to the saved "listIndex" and settles any pending
	 * auto-play.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			// The row layout radio71078 is passed to every adapter built here.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio71078));
		}
		else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((AudioListAdapter) adapter).setPlaylist(playlist);
			}
		}

		// Restore scroll position using saved preferences
		SharedPreferences audioPrefs = getPreferences(Context.MODE_PRIVATE);
		// Position 0 is used when nothing was saved.
		if (audioPrefs != null) {
			int pos = audioPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		// Auto-play runs only when the service is stopped, or paused while holding another list,
		// and the request is cleared either way. Example: AutoPlayTrack 4 arrives while this list
		// is paused in the service, so nothing plays and autoPlayTrack returns to -1.
		if (playlist != null && audioService != null) {
			// Auto-play after a load only happens if the service is stopped, or paused while it
			// holds another playlist; the request is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean gettingNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && gettingNewPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean gettingNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && gettingNewPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared even when no menu item exists, so a later menu creation does not start the
		// progress.
		startProgressWhenReady = false;
	}

	/**
	 * With no menu item yet the request waits in startProgressWhenReady, and onCreateOptionsMenu
	 * calls back here once the item exists.
	 */
	private void updateRefreshAction() {
		startProgressWhenReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
	}

	/**
	 * Seeds the manager with a playlist built from the asset path and current modes, then asks it
	 * to expand from the track resource arrays and save the result. Completion arrives as
	 * PLAYLIST_EXPANDED or ERROR, and both hide the progress shown here.
	 */
	private void refreshPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev130378.app175220.Radio71078.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio71078_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio71078/radio_playlist_175220_130378_71078";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// The seed list must be in the holder before the EXPAND intent starts.
		Radio71078_PlaylistManager.setLoadedPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio71078_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio71078_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio71078_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio71078_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME",
				"Radio71078_playlist.json");
		expandIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		updateRefreshAction();
	}

	/**
	 * Returns "radio_event" in every case.
	 */
	private static String getEventName() {
		String eventName = "Radio";
		return (eventName.toLowerCase() + "_event");
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and 0 is stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			// Get preferences to save list view position
			SharedPreferences audioPrefs = getPreferences(Context.MODE_PRIVATE);
			if (audioPrefs != null) {
				SharedPreferences.Editor audioEditor = audioPrefs.edit();
				if (audioEditor != null) {
					// Save list view position
					audioEditor.putInt("listIndex", index);

					// The state name and current index are written only when a playlist exists;
					// the list position is always written.
					if (playlist != null) {
						audioEditor.putString("playerState", playlist.playbackState.name());
						audioEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					audioEditor.commit();
				}
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as voice-capable; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasVoiceService() {
		TelephonyManager manager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null ||
				manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Requires mounted external storage, a valid index and a non-live item, plus a voice-capable
	 * phone for the ringtone type. Otherwise it shows a toast naming the sound type; when all
	 * checks pass it passes the item, folder and type to SetRingtoneService.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem data = null;
				// An out-of-range index leaves data null and shows the could-not-get-item toast.
				if (playlist.isValidIndex(index)) {
					data = playlist.getItem(index);
				}
				if (data != null) {
					if (data.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasVoiceService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent ringIntent = new Intent(this, SetRingtoneService.class);
							ringIntent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", data);
							ringIntent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							ringIntent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringIntent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display strings.
	 */
	private String getRingtoneTypeName(int type) {
		int resourceID;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
			{
				resourceID = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resourceID = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				resourceID = R.string.alarm_sound;
				break;
			}
			default: {
				// Any other type throws, so callers must pass one of the three constants.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resourceID);
	}
}
