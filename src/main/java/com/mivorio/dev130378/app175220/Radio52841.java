/*
 * Shows a list of radio tracks in a RecyclerView and drives playback through a bound AudioService,
 * keeping the play, pause, title and time controls in step with the service. The playlist comes
 * from the shared playlist manager service: it is loaded from a saved JSON file or expanded from
 * resource arrays, and the result comes back as local broadcasts that replace the playlist field.
 * The activity and the service can end up holding the same Playlist object, and most UI updates
 * first check that the service is playing this playlist. Track long-presses open a context menu
 * for ringtone, notification and alarm sounds, sharing, cache downloads and a track-info dialog.
 * Setting a sound can pass through a write-settings screen, a storage permission dialog or both,
 * and the pending choice is kept in a pair of fields until a result arrives. Services are bound
 * and receivers registered in onStart and released in onStop.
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

public class Radio52841 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
	/**
	 * Static, so the value is shared by every instance of this screen in the process.
	 */
	private static boolean enabled = true;
	/**
	 * Shared static config; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static ActivityConfig activityConfig = new ActivityConfig();

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Last text written to the track title view by setTrackTitle. It is saved across recreation
	 * and compared with the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * Background colour from the toolbar swatch, applied to the music controls layout in
	 * onToolbarSwatchReady.
	 */
	private int swatchColor;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True between onServiceConnected and onStop's unbind. Together with serviceStarting it stops
	 * onStart and playTrackAt from binding a second time.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind has been requested but has not yet connected, so onStart does not ask again.
	 * It is reset only in onStop after an unbind.
	 */
	private boolean serviceStarting = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheTask infoTaskHandle;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;

	private CacheSyncTask cacheSyncTask;
	/**
	 * -1 means not yet resolved; onCreate fills it once from AppInfo, and the share text passes it
	 * back to AppInfo.getAppName.
	 */
	int appNameResId = -1;

	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the refresh menu item exists. onCreateOptionsMenu
	 * then expands the action view once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; it is true only when the playlist can be
	 * expanded.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * Ringtone kind chosen in the context menu (1 ringtone, 2 notification, 3 alarm), or -1 when
	 * no request is pending. It survives the trip to the settings screen and the permission
	 * dialog, and every outcome puts it back to -1.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist position whose sound is being set, kept alongside permissionRequestCode; -1 when
	 * nothing is pending.
	 */
	private int permissionRequestArg = -1;

	/**
	 * True while the track-info dialog is meant to be open. onPrepareDialog fills the dialog only
	 * when it is set, and it is saved so the dialog contents come back after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	TrackInfoTask currentInfoTask;
	/**
	 * Item whose info is being fetched while the progress dialog is up. Saved under
	 * "GettingTrackInfo" so the fetch can start again after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
	 * once, when the playlist and the service are both ready, and is then cleared.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * URL of the last stream whose info lookup came back empty. Further lookups for that URL skip
	 * the network task and show the bare item at once. Volatile because a task callback writes it.
	 */
	volatile String lastBadTrackInfoHtml;

	private View trackInfoView;
	private boolean retainingInstance;
	private Toast toast;

	/**
	 * Colour used for the control icons and text. applyToolbarTheme overwrites it, but when the
	 * theme has no toolbar theme attribute this starting value stays in force.
	 */
	private int toolbarColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds a reference to the service, so get() can yield null. The later
			// steps check audioService for null before use.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// On reconnecting to a service that is paused on this playlist, the blinking time
			// display is restarted, because the receiver that starts it only reacts to new state
			// broadcasts.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist without being told to play. When the service
				// already holds the same playlist, the activity switches to the service's
				// instance, and the adapter with it, so the list and the service share one object
				// and agree on the current index.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play starts the requested track only when the service is stopped, or paused
				// on some other playlist, so a track already playing here is not restarted. Either
				// way the request is used up, which stops updateRecyclerView from starting it
				// again.
				if (autoPlayTrack >= 0) {
					boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// Called in this order on every connection: switchFile with "audio_cache.dat", then
			// mergeAndDelete with this screen's own cache file name.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio52841_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			infoTaskHandle = null;
		}
	};

	/**
	 * Each run flips blinkVisible, so successive runs alternate the time view between visible and
	 * invisible. Playback-state handling calls start and stop and restores VISIBLE after stopping.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible;

	/**
	 * Polls the service's position while playing. It posts itself again after 1000 ms on the seek
	 * bar, or on the time view when there is no seek bar, and stops rescheduling once the service
	 * is no longer playing. A position of -1 is shown as "0:00".
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));

				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) seekBar.postDelayed(positionUpdater, 1000);
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) timeCurrentView.postDelayed(positionUpdater, 1000);
			}
		}
	};

	private final Handler handler = new Handler();

	/**
	 * Screen rotation read in onCreate; -1 until the display has been queried.
	 */
	private int displayRotation = -1;

	/**
	 * Reacts to the audio service's local broadcasts, registered in onStart and dropped in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another screen's playback does not change these controls.
			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws if the extra is null or not a constant name, so the
				// service must send an exact state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked, unless it already shows the no_track text,
						// which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
				}
				// Each state change redraws every row, so per-track state indicators in the list
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));

				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
				// A missing or empty now-playing text becomes the no_track string. A real text
				// that arrives while the service is stopped is blanked, unless the status already
				// shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces the
	 * activity's playlist and is handed to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the playlist that was shown until now. It is true when the service has no
				// playlist or holds the same one.
				boolean needPlay = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist always has repeat forced off, and its shuffle mode taken from
				// getPlaylistMode, whatever the file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio52841_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateRecyclerView();
					// Writes the loaded playlist back through the manager, which also makes it the
					// manager's current playlist.
					savePlaylist();
					if (needPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the playlist is built again from the
				// resource arrays.
				refreshPlaylist();
			} else if ("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needPlay = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Same steps as the loaded case, except the result is not saved here; the expand
				// request already carries SAVE_AFTER_EXPANDING. The refresh spinner is hidden even
				// when no playlist came back.
				Playlist expandedPlaylist = Radio52841_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateRecyclerView();
					if (needPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws for a status string that is not a constant
					// name. Only an expanding error needs UI work, which is stopping the refresh
					// spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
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
	 * Runs in the background to bring the cache service's per-track records in line with the files
	 * on disk, the network state and what the service is playing. onPostExecute redraws the list
	 * only when something changed and the task was not cancelled. It reads the outer activity
	 * through its activity field, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio52841 activity;

		@Override
		protected void onPostExecute(Object o) {
			Boolean changed = (Boolean) o;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			// With no playlist or no bound cache service the task does nothing and reports no
			// change.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean networkState = NetworkState.isConnected();
				boolean downloadCapable = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isPlayingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Tracks from another playlist are matched against AudioItem.empty(), so none
					// of them counts as the current item.
					AudioItem currentItem = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String itemUri = item.uri;
						boolean isCurrentItem = item.matches(currentItem);
						if (activity.audioCacheService.hasItem(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
							// A record marked downloaded keeps that mark only while the network is
							// connected and its file exists. A record not marked downloaded whose
							// state is DOWNLOADED is either marked downloaded, when both hold, or
							// reset to NONE. Either correction counts as a change.
							if (cacheItem.downloaded) {
								if (!(networkState && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setDownloaded(itemUri, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (networkState && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(itemUri, true);
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
							// Uses the state read before the corrections above. A QUEUED item is
							// sent to the download queue only when downloads are allowed and the
							// item is downloadable and not a live stream. A PLAYING or STREAMING
							// mark on any item other than the service's current one becomes
							// STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							if (downloadCapable && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.enqueueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!isPlayingThis || !isCurrentItem)) {
								activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item of this playlist is then set to STREAMING or PLAYING
						// while the service plays, or PAUSED while it is paused. Each of these
						// counts as a change, so the list is redrawn on every pass during
						// playback.
						if (isPlayingThis) {
							if (isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the downloaded-file checks run. Each
					// `continue` skips a record that is already consistent, and any correction
					// counts as a change.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String itemUri = item.uri;
						if (activity.audioCacheService.hasItem(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
							if (cacheItem.downloaded) {
								if (networkState && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setDownloaded(itemUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (networkState && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(itemUri, true);
								} else {
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return new Boolean(changed);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for it. A null or empty name returns false before any path is built.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Aligns the selection and state of the given playlist with the one the audio service holds.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The service always ends up holding newPlaylist, with player type 3, whenever both are
		// present. When the service's playlist differs from the activity's playlist field but is
		// the same playlist as newPlaylist, the service's selection is carried over to
		// newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The early return leaves the service's playlist alone when it differs from the
				// current one and is not the same playlist as newPlaylist.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int selectedIndex = servicePlaylist.getCurrentIndex();
					// The service's selected index is trusted only when its item matches the
					// service's current item. Otherwise the current item is looked up in
					// newPlaylist by item and then by URI. For example, when the service's current
					// item sits at index 4 of newPlaylist, index 4 is selected; if it is not
					// found, the index stays -1 and is not applied.
					if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							selectedIndex = newPlaylist.indexOf(currentItem);
							if (selectedIndex == -1) {
								selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							selectedIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(selectedIndex)) newPlaylist.setCurrentIndex(selectedIndex);
				}
				// Copies the service's playback state into the playlist; savePlaylistPosition
				// later stores its name.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Makes the activity's playlist the manager's current one, then asks the manager service to
	 * save it as "Radio52841_playlist.json". The two steps go in this order so the service finds
	 * the playlist when the save runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager.action.SAVE", null, this, Radio52841_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio52841_playlist.json");
		Radio52841_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing unless the service is bound and playing this playlist. It shows the current
	 * position, restarts the 1 s position polling while playing, and sets the play and pause
	 * buttons.
	 */
	private void refreshPlaybackUi() {
		if (audioService == null) return;
		if (isPlayingThisPlaylist()) { // We are playing this playlist
			if (audioService.hasTrack()) { // We have a track loaded (plays or paused)
				// The now-playing text is written only when the title view has not been cached
				// yet. playTrackAt and onStop clear the cached view so the next refresh writes a
				// fresh title.
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) timeCurrentView.postDelayed(positionUpdater, 1000);
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Selects the index in the playlist, hands the playlist to the service and starts the
	 * service's play action for that index. Nothing happens if the adapter has no item at the
	 * index or the service is not bound, though the playlist's current index has already been
	 * moved by then.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
				startService(intent);

				trackTitleView = null;

				// The play intent doubles as the bind intent when not yet bound. The connection
				// callback then refreshes the UI, so an immediate refresh is only done when
				// already bound.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other value throws. Callers pass only
	 * the ringtone, notification and alarm constants.
	 */
	private String getRingtoneTypeName(int mode) {
		String modeName = null;
		switch (mode) {
			case RingtoneManager.TYPE_RINGTONE:
				modeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				modeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				modeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + mode);
		}
		return modeName;
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist == null) return;
		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio; see hasTelephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Player preferences are stored under a shared "AudioActivity" name, so the shuffle and repeat
	 * choices saved here are shared with any screen that reads that file.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", MODE_PRIVATE);
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// When no row is fully visible the layout manager returns -1, which is stored as 0 so
			// updateRecyclerView scrolls to the top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// playlist.playbackState must not be null here, since name() is called on it.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The stored preference comes first, then this playlist, then the service, then sequential.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// ShuffleMode.valueOf throws if a stored name is no longer a constant of the enum.
		if (savedMode != null) playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which may be
	 * the same object, and persists it under "PLAYLIST_MODE" so getPlaylistMode finds it first
	 * next time. A null or empty message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * The repeat mode goes to the service through its setter and to the playlist directly, and is
	 * stored under "REPEAT_MODE". No shown code reads that key back; loaded playlists have repeat
	 * forced off.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Answers false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; with no
	 * manager it answers true.
	 */
	private boolean hasTelephony() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Before API 23 (M) there is no run-time write-settings grant, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	@Override
	public void onTrackClick(int index) {
		if (index < 0) return;
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio52841");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds an automatic placeholder playlist, makes it the manager's current one, then asks the
	 * manager to expand it from the four resource arrays and save the result. The result arrives
	 * as PLAYLIST_EXPANDED in PlaylistManagerReceiver, and the refresh spinner stays up until
	 * then.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio52841_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio52841/radio_playlist_175220_130378_52841";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio52841_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52841_track_files);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52841_track_titles);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52841_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52841_track_types);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio52841_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the position saved in onPause. It then handles auto-play in the same way as the service
	 * connection, when the service is already bound.
	 */
	private void updateRecyclerView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter listAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio52841);
			recyclerView.setAdapter(listAdapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) playTrackAt(0);
			} else {
				// With neither an auto-play track nor a pending auto-play there is nothing to
				// clear, so the method returns early.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * 0xffffffff means no colour was given: the colour is then taken from the text colour of the
	 * theme's toolbar_theme. When that attribute is missing, the previous toolbarColor is kept.
	 * The accent colour is derived from the same theme and the chosen colour, and the play, pause
	 * and stop icons, title and time are tinted.
	 */
	private void applyToolbarTheme(int color)
	{
		if (color == 0xffffffff) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
				toolbarColor = color;
			}
		} else {
			toolbarColor = color;
		}
		toolbarAccentColor = toolbarColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, toolbarTheme), toolbarColor);
		}
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null) icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(toolbarColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(toolbarColor);
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one on
	 * screen instead of queueing another.
	 */
	private Toast getToast() {
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		return toast;
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			Toast toast = getToast();
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Remembers the request, then asks the user to open the system write-settings screen for this
	 * package. The answer comes back in onActivityResult under request code 50. Declining or
	 * cancelling the dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int rtype, final int itemIdx) {
		permissionRequestCode = rtype;
		permissionRequestArg = itemIdx;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
						startActivityForResult(permissionIntent, 50);
						break;
					default:
						permissionRequestCode = -1;
						permissionRequestArg = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionRequestArg = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen resumes the remembered sound request only if
		// the grant is now present and both values are set; otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestArg != -1) {
					setAsSoundWithPermission(permissionRequestCode, permissionRequestArg);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets a sound once external-storage write access is granted. Without it, it shows a rationale
	 * dialog when the platform asks for one, or requests the permission directly. The request code
	 * is the ringtone kind (1, 2 or 3), which onRequestPermissionsResult maps back to a
	 * RingtoneManager type. When already granted, it starts the work and clears the pending state.
	 */
	private void setAsSoundWithPermission(final int rtype, final int itemIdx) {
		permissionRequestCode = rtype;
		permissionRequestArg = itemIdx;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// Uses the stored field as the request code, which holds the same
								// rtype value that was set on entry.
								ActivityCompat.requestPermissions(Radio52841.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionRequestArg = -1;
								break;
							default:
								permissionRequestCode = -1;
								permissionRequestArg = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestArg = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, rtype);
			}
		} else {
			switch (rtype) {
				case 1:
					startSetRingtone(itemIdx, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(itemIdx, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(itemIdx, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionRequestArg = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the button argument. A
	 * back-press or outside tap reaches the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone kinds passed to requestPermissions. The item
		// position comes from permissionRequestArg, because the permission result does not carry
		// it. Any other code goes to the superclass, and the pending request is cleared in all
		// cases.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		permissionRequestArg = -1;
	}

	/**
	 * Sends the item, its playlist folder and the ringtone type to SetRingtoneService. It refuses
	 * with a toast when external storage is not mounted, when there is no playlist or item at the
	 * position, when the item is a live stream, or when a ringtone is asked for on a device
	 * without telephony.
	 */
	private void startSetRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				Playlist sourcePlaylist = playlist;
				AudioItem item = sourcePlaylist.isValidIndex(position) ? sourcePlaylist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						boolean hasTelephony = hasTelephony();
						if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", sourcePlaylist.folder);
							intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int group = item.getGroupId();
			switch (group) {
				case 1:
					// Ringtone, notification and alarm each go straight to the storage-permission
					// step when settings can be written, or first through the write-settings
					// screen.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
						return true;
					}
					break;
				case 2:
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
						return true;
					}
					break;
				case 3:
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
						return true;
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								// describeTrack wraps its text in the listening_to string, so the
								// app-name fallback runs only if that wrapped text comes out
								// empty.
								String text = describeTrack(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) startActivity(intent);
					}
					return true;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							// Remembers the item and opens progress dialog 3; its onPrepareDialog
							// starts the info fetch.
							showDialog(3);
						}
					}
					return true;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						// Downloads a non-live, downloadable item and then plays it. The play
						// intent for this track, carrying the playlist id and the manager's action
						// prefix, is wrapped in a PendingIntent together with another
						// PendingIntent that reloads the saved playlist. Each PendingIntent takes
						// its own request code from RequestCodes.next(). The wrapped play intent
						// goes to the bound cache service, or to a DOWNLOAD intent with autoplay
						// when it is not bound.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist statePlaylist = playlist;
							String itemTitle = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
							if (statePlaylist != null) playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", statePlaylist.id);
							playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX", Radio52841_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", itemTitle);
							}
							Intent startIntent = Radio52841_PlaylistManager.createLoadIntent(this, "Radio52841_playlist.json");
							int notificationRequestCode = RequestCodes.next();
							PendingIntent pendingIntent = PendingIntent.getService(this, notificationRequestCode, startIntent, 0);
							playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
							pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio52841");
							return true;
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						// Queues the download without playing it, directly when the cache service
						// is bound or through a DOWNLOAD intent with autoplay false.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri);
								return true;
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
								startService(cacheIntent);
								return true;
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio52841");
					return true;
				case 16:
					// Pause and stop act only when the item is the current index of a playlist the
					// service also holds; otherwise the group does nothing.
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isCurrentTrack = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId);
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(i);
							return true;
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isCurrentTrack = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId);
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(i);
							return true;
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean cacheReset = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						// Restarts an item from 0. The current track is sought to 0 in the
						// service; any item has its stored progress reset when the cache service
						// is bound. The list is then redrawn.
						boolean isCurrentTrack = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId);
						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(itemId), 0);
							cacheReset = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
								cacheReset = true;
							}
						}
						if (cacheReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						// Deletes the cached file through the bound cache service, or through a
						// DELETE intent when the service is not bound.
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
								return true;
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
								return true;
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds share text from the item: the title plus whichever of artist, album and year exist in
	 * parentheses, then the URI for remote items, all wrapped in the listening_to string. For
	 * example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". An item
	 * without a title falls back to its URI, and a null item wraps an empty string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
			String name = audioItem.title;
			if (name != null && name.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artist;
						if (hasAlbum) name += ", " + album;
						if (hasYear) name += ", " + year;
					} else if (hasAlbum) {
						name += album;
						if (hasYear) name += ", " + year;
					} else if (hasYear) {
						name += year;
					}
					name += ")";
				}
				if (audioItem.isRemote()) {
					if (name.length() > 0) name += " ";
					name += audioItem.uri;
				}
				trackTitle = name;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackTitle = audioItem.uri;
				}
			}
		}
		trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound, a playlist exists and the service's playlist is the
		// same playlist, judged by isSamePlaylist.
		boolean playingThis = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return playingThis;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio52841_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * False for a null URI or for the URL last recorded as giving empty info; anything else is
	 * worth fetching.
	 */
	private boolean isNewTrackInfoHtml(String trackUri) {
		boolean isNew = false;
		if (trackUri != null) {
			if (!trackUri.equals(lastBadTrackInfoHtml)) {
				isNew = true;
			}
		}
		return isNew;
	}

	/**
	 * Clears the fetch bookkeeping at once, then on the handler closes progress dialog 3, fills
	 * the info fields and opens dialog 2. A null or empty info shows only the item's title and no
	 * stream section. Otherwise the song title is appended after a blank line; for example
	 * "Station" and "Tune" give "Station", an empty line and "Tune". Five status lines are built
	 * from the listener and bitrate counts.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		currentInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastText;
					if (info == null || info == TrackInfo.empty()) {
						trackInfoTitle = item.title;
						shoutcastText = "";
					} else {
						String eol = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = shoutcastText;
					// This path never has artist, album or year, so those sections are hidden when
					// the dialog is prepared.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					String result;
					// The analytics label only records whether this URL is still outside the
					// remembered bad-info URL.
					if (isNewTrackInfoHtml(item.uri)) {
						result = "Valid 7.html";
					} else {
						result = "Invalid 7.html";
					}
					Analytics.trackEvent("Radio", "Show Track Info", result);
				}
			});
		}
	}

	/**
	 * Both setters look up their view lazily and cache it, so they work before or after the
	 * controls stub is inflated and do nothing when the view is absent.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when there is no view, so the text can still be saved and
		// restored.
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog pd;
		switch (id) {
			case 2:
				LayoutInflater inf = LayoutInflater.from(this);
				trackInfoView = inf.inflate(R.layout.audio_track_info, null);
				AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
				return dialog;
			case 3:
				pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentInfoTask != null) {
							currentInfoTask.cancel(true);
							currentInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return pd;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each of the title, artist, album, year, stream and description sections is shown
				// with its heading and divider only when its text is non-empty, and hidden with
				// GONE otherwise. A missing title shows track_has_no_title instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved scroll position is applied in a posted runnable, after
								// the description text has been laid out, so the offset can be
								// reached.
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
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				// Starts the info fetch each time progress dialog 3 is prepared, including after
				// recreation from a saved pendingTrackItem. Live streams use StreamInfoTask unless
				// their URL is remembered as giving empty info. Assets use AssetTrackInfoTask on
				// an opened file descriptor, and other items use RemoteTrackInfoTask.
				if (pendingTrackItem != null) {
					final AudioItem track = pendingTrackItem;
					if (track.type.isLiveStream()) {
						if (isNewTrackInfoHtml(track.uri)) {
							pendingTrackItem = track;
							TrackInfoTask.Callback callbackHandler = new TrackInfoTask.Callback() {
								@Override
								public void onTrackInfo(TrackInfo info) {
									if (info != null && info != TrackInfo.empty()) {
										showTrackInfo(track, info);
										return;
									}
									// An empty stream result marks this URL so later requests skip
									// the network task.
									lastBadTrackInfoHtml = track.uri;
									showTrackInfo(track, TrackInfo.empty());
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(callbackHandler);
							currentInfoTask = streamTask;
							streamTask.execute(new String[]{track.uri});
						} else {
							showTrackInfo(track, TrackInfo.empty());
						}
					} else {
						pendingTrackItem = track;
						TrackInfoTask.Callback callbackHandler = new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// A failure (null or empty) shows the item's own title only.
								showTrackInfo(track, info);
							}
						};
						if (track.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbackHandler);
							currentInfoTask = assetTask;
							try {
								String uri = track.uri;
								// Asset paths are relative to the playlist folder when one is set;
								// for example folder "music" and uri "a.mp3" open "music/a.mp3".
								String assetFolder = playlist != null ? playlist.folder : null;
								if (assetFolder != null && !"".equals(assetFolder)) {
									uri = assetFolder + "/" + uri;
								}
								AssetFileDescriptor fd = getAssets().openFd(uri);
								assetTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();
								// When the asset cannot be opened, the fetch is abandoned and the
								// progress dialog is removed through the handler.
								currentInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callbackHandler);
							currentInfoTask = remoteTask;
							remoteTask.execute(new String[]{track.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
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


	@Override
	protected boolean isParentReachable() {
		return activityConfig.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio52841_activity_title);

		// Replaces the controls stub with radio_controls; NO_ID keeps the stub's own id
		// (music_controls) on the inflated layout, which onToolbarSwatchReady looks up. The play,
		// pause and stop buttons are found after this.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) viewStub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appNameResId starts at -1 and is resolved only once, so a value already set is not looked
		// up again.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean recreated;
		// A saved state restores the info-dialog fields and flags. recreated becomes true when the
		// info dialog was open or a fetch was pending, and that in turn changes the playlist age
		// limit below.
		if (state != null) {
			recreated = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = recreated;
			lastBadTrackInfoHtml = state.getString("LastBad7Html");
			pendingTrackItem = state.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) recreated = true;
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressPending = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		} else {
			recreated = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// file and a plain one is built straight from the resource arrays. While a load is
		// running, the flags are only recomputed for a fresh start and the refresh spinner is
		// shown if an expansion is in progress.
		if (!Radio52841_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio52841_track_types, R.array.Radio52841_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist older than a day is not taken as current.
				long maxPlaylistAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				if (recreated || showingTrackInfo) {
					// After recreation, or while track info is shown, 0 is passed as the maximum
					// age instead of a day.
					maxPlaylistAgeMillisecs = 0;
				}
				loadPlaylist(maxPlaylistAgeMillisecs);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio52841/radio_playlist_175220_130378_52841";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Radio52841_track_files,
						R.array.Radio52841_track_titles, R.array.Radio52841_track_descriptions,
						R.array.Radio52841_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				this.playlist = resourceExpander.build();
				updateRecyclerView();
			}
		} else {
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio52841_track_types, R.array.Radio52841_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio52841_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}


		// Set hardware buttons to volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = window.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// Starts with the theme-derived colour; onToolbarSwatchReady may apply the swatch's title
		// colour later.
		applyToolbarTheme(0xffffffff);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return to this screen: an EXPANDED status
		// triggers a new expansion and a SAVED status a reload with the one-day age limit.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio52841_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START action and player type 3. serviceStarting blocks a second bind until
		// onStop, and the connection callback finishes the UI setup.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters and clears
		// it, so every onStart registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// A running info task is cancelled so its callback does not open dialogs for a finished
		// activity.
		if (currentInfoTask != null) {
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here, before the activity may be stopped or destroyed, keeps the scroll position
		// and selected track in preferences.
		savePlaylistPosition();

		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless a save is already running.
		if (playlistExpandable && !Radio52841_PlaylistManager.isSaving(this)) savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both binding flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Drops cached views so the next setTrackTitle looks them up again; with the title view
		// cleared, refreshPlaybackUi also rewrites the now-playing text.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
		// The refresh item exists only for expandable playlists. Its spinner starts now if a
		// refresh began before the menu was built.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands the menu to the superclass with the already-used inflater and true as the last
		// argument.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Expands the refresh item's action view as a busy indicator. With no item yet,
	 * progressPending is set so onCreateOptionsMenu can start it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52841.PlaylistManager.action.LOAD", null, this, Radio52841_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio52841_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				savePlaylistPosition();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio52841");
				Analytics.trackEvent("Radio", "Refresh", null);
				return true;
			// Repeat choices are handled only when a playlist exists; otherwise the superclass
			// gets the item.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					itemHandled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					itemHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					itemHandled = false;
				}
				break;
			case R.id.share:
				String shareText = "";
				// Share text prefers the service's now-playing text, skipping the no_track text,
				// and adds the URI of a remote current item. Otherwise it uses the playlist's
				// selected track. An empty result falls back to "listening to" with the app name.
				if (audioService != null && audioService.hasTrack()) {
					String playingTrack = audioService.getNowPlayingText();
					if (playingTrack != null && playingTrack.length() > 0 &&
							!playingTrack.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, playingTrack);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += currentItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						shareText = describeTrack(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				return true;
			// The shuffle choices are applied and also passed on to the superclass, since
			// itemHandled is left false.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				return true;
			default:
				itemHandled = false;
				break;
		}
		if (!itemHandled) {
			return (super.onOptionsItemSelected(item));
		} else {
			return true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Pause is visible and play hidden only when asked to show pause and this playlist is the one
	 * the service holds; in every other case play is visible.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		boolean isPlayingThisPlaylist = showPause && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		switch (view.getId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			case R.id.play:
				if (audioService != null) {
					// Play hands the current playlist to the service and starts it at the
					// playlist's selected index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio52841");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// When the service plays this playlist, previous and next go to the service.
				// Otherwise only the local selection moves and the list is redrawn.
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step; without a playlist it starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				}
				break;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		// -1 means no swatch colour, so the controls background is left as it is; the title colour
		// is applied either way.
		if (color != -1) {
			swatchColor = color;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) controlsLayout.setBackgroundColor(swatchColor);
		}
		applyToolbarTheme(titleColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
