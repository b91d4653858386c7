/*
 * Shows a playlist of audio tracks and live streams in a list, plays them through a bound
 * AudioService, and offers per-track actions: track info, sharing, ringtone, notification and
 * alarm sounds, and cache downloads. onCreate either builds the playlist straight from resource
 * arrays or asks Radio52835_PlaylistManager to load or expand it. onStart binds the player service
 * and registers three local broadcast receivers, and onStop saves the playlist, unbinds the
 * service and unregisters the receivers. The playlist field is shared with the service whenever
 * both refer to the same list, and isPlaylistActive gates most UI updates on that. Permission
 * requests, the track-info dialogs and the refresh action carry state between callbacks in fields,
 * so their methods rely on being called in order.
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
 * The activity is its own click listener for the play, pause, stop, previous, next, shuffle and
 * repeat controls, and its own track-click and track-menu listener for the list adapter that
 * refreshAdapter creates.
 */
public class Radio52835 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

	// components and data
	private AudioService audioService = null;
	/**
	 * Set only by cacheConnection; each cache action checks it for null and, when it is null,
	 * starts AudioCacheService with an intent carrying the same request.
	 */
	private AudioCacheService audioCacheService = null;
	/**
	 * True between cacheConnection's connect and disconnect callbacks.
	 */
	private boolean cacheServiceBound = false;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop so its background loop stops checking isCancelled and
	 * onPostExecute skips the list refresh.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * When true and no explicit track index is waiting, refreshAdapter or onServiceConnected
	 * starts track 0; onCreate resets it to false.
	 */
	private boolean autoPlayPending;

	private static boolean enabled = true;
	
	// this object contains the declarative configuration for this Activity
	private static MivorioActivity.ActivityConfig activityConfig = new MivorioActivity.ActivityConfig();

  	/**
  	 * Holds the last text passed to setTrackTitle; it is saved across rotation and compared with
  	 * the no_track string to decide whether a stop should blank the title.
  	 */
  	private String statusText;
	/**
	 * Toolbar colour from onToolbarSwatchReady, also used as the background of the controls bar.
	 */
	private int toolbarColor;

	/**
	 * Set true when the activity hands over a non-configuration instance and reset to false in
	 * onPause.
	 */
	private boolean retainingInstance;

	// layout
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// state
	private boolean playlistExpandable;
	/**
	 * The refresh item found in onCreateOptionsMenu, or null when the menu has not been built yet
	 * or has no refresh entry; showRefreshAction and hideRefreshAction act on it only when it is
	 * set.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh action that arrived before the menu existed, so that
	 * onCreateOptionsMenu can apply it; it is saved across rotation.
	 */
	private boolean progressActive;

	/**
	 * True when the playlist can be expanded by the playlist manager; it decides whether the
	 * refresh item stays in the options menu.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog (id 2) should be on screen; onPrepareDialog fills the
	 * dialog only while it is set, and both dialog buttons clear it.
	 */
	boolean showingTrackInfo = false;

	/**
	 * Item whose info is being fetched behind the progress dialog (id 3); it is saved as a
	 * Parcelable, so a rotation mid-fetch restarts the fetch when the dialog is prepared again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Vertical scroll offset of the info dialog's description, captured in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Root view of the info dialog from onCreateDialog, reused by onPrepareDialog to fill fields
	 * and by onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;

	/**
	 * URI of the last live stream whose info fetch returned nothing; the callback may write it off
	 * the UI thread, hence volatile. isNewBadTrackInfo uses it to skip a repeat fetch for that
	 * stream.
	 */
	volatile String lastBadTrackInfoHtml;

	/**
	 * -1 means the app-name resource has not been looked up yet; onCreate resolves it once and the
	 * share fallbacks use it.
	 */
	int appNameResId = -1;
	
	/**
	 * These three codes serve both as pendingPermissionType values and as request codes for the
	 * storage permission request, so onRequestPermissionsResult can map a result back to a sound
	 * type.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM = 3;
	/**
	 * -1 in either field means no ringtone request is pending; both are set together and cleared
	 * together after every completed, declined or cancelled request.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending ringtone request.
	 */
	private static final int REQUEST_SYSTEM_ALERT_PERMISSION = 50;
	
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;
	/**
	 * Created once and then reused, so rapid shuffle or repeat toggles replace the text on screen
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Starting tint, overwritten by applyToolbarTheme once a theme colour or an accent colour is
	 * known.
	 */
	private int themeColor = -536870913;
	private int actionColor = -536870913;

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52835_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	// components
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is requested, so a second onStart or playTrack does not bind again
	 * before onServiceConnected sets serviceBound; onStop clears both flags.
	 */
	private boolean serviceStarted = false;

	// menu options
	private boolean ringtoneAllowed = false;
	/**
	 * With these three flags false, onCreateTrackMenu adds no ringtone, notification or alarm
	 * entries, and the matching context cases break without acting.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	// controls
	private Playlist playlist;
	/**
	 * Play, pause and stop buttons are looked up lazily; updatePlayPauseButtons shows exactly one
	 * of play and pause.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Current blink phase; each blinker tick flips it and applies the previous value to the time
	 * view.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * A no-argument Handler is tied to the looper of the thread that builds the activity, so
	 * posted runnables such as showTrackInfo's dialog work run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private CacheTask dialogTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Runs while playback is paused, alternating the elapsed-time view between visible and
	 * invisible; every non-paused state stops it and forces the view visible.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
		
	});
	/**
	 * Cached title view; clearing it to null makes the next syncPlayerState rewrite the
	 * now-playing text.
	 */
	private TextView trackTitleView;
	
	/**
	 * Polls the service position once a second and re-posts itself only while the service reports
	 * playing, so the loop ends by itself on pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				int progress = audioService.getPosition();
				if (progress != -1) { 
					setTimeText(TimeFormatter.format(progress));
				} else {
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private int lastRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none, and it is
	 * reset to -1 once it has been acted on.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Negative indexes, such as a click on a row with no position, are ignored.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio52835");
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires hasTelephony, matching the check setRingtone
			// repeats before starting the ringtone service.
			if (ringtoneAllowed && hasTelephony()) {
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is decided by the shared activity configuration under the
		// "material" key.
		return activityConfig.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SYSTEM_ALERT_PERMISSION: {
			    if (canWriteSettings()) {
			        // Permission granted
			    	if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
				    	requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		switch (view.getId()) {
			
			case (R.id.play) : {
				// Hands this playlist to the service and starts playback at the playlist's current
				// index, or index 0 when there is no playlist; nothing happens until the service
				// is bound.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// start the service, because unbinding from it could shut it down
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int pos = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", pos);
					intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio52835");
				}
				break;
			}
			// Pause and stop are sent as service intents instead of direct calls, so the request
			// goes through the same path as other callers.
			case (R.id.pause): {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case (R.id.stop): {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// While the service is playing this playlist, the request goes to the service;
			// otherwise only the local selection moves back and the list is redrawn to show it.
			case (R.id.prev): {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
				break;
			}
			// Mirrors prev: the service advances when it owns this playlist, otherwise the local
			// playlist advances with the MANUAL reason and the list is redrawn.
			case (R.id.next): {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
				break;
			}
			// The shuffle toggle flips between SEQUENTIAL and SHUFFLE, starting from the saved mode
			// that getPlaylistMode returns.
			case (R.id.indicator_shuffle): {
				// The toggle reads the persisted mode, so it stays correct even when the local
				// playlist was replaced by a load or an expansion.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case (R.id.indicator_repeat): {
				// Each press moves on from the playlist's current repeat mode.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF; with
				// no playlist the cycle starts from OFF, so the first press selects ONE_TRACK.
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
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			// Ringtone, notification and alarm follow the same two-step flow. Write-settings
			// access comes first; if it is missing, the user is sent to the system screen and the
			// request resumes in onActivityResult. After that comes the storage permission step in
			// requestRingtonePermission.
			case 1: {
				if (!ringtoneAllowed) {
					break;
				}

				// Check if user has permission to write settings
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_PERMISSION_SET_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
				}
				return true;
			}
			case 2: {
				if (!notificationAllowed) {
					break;
				}

				// Check if user has permission to write settings
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_PERMISSION_SET_NOTIFICATION, index);
				} else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, index);
				}
				return true;
			}
			case 3: {
				if (!alarmAllowed) {
					break;
				}

				// Check if user has permission to write settings
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_PERMISSION_SET_ALARM, index);
				} else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, index);
				}
				return true;
			}
			case 4: {
				if (!shareAllowed) {
					break;
				}

				// Share stays null when there is no playlist or no item at the index; a toast
				// explains which case applies and no chooser is started.
				Intent share = null;
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String text = buildNowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
						}
						share = new Intent(android.content.Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (share != null) {
					startActivity(share);
					return true;
				}
				break;
			}
			// Stores the item and shows progress dialog 3; the fetch itself starts in
			// onPrepareDialog, so it is restarted if the dialog is rebuilt after a rotation.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			}
			// Download-then-play applies only to downloadable tracks that are not live streams.
			// The PendingIntent given to the cache service starts the play action for this index,
			// playlist id and manager prefix. It also carries a second PendingIntent that makes
			// the playlist manager load the saved playlist file. Each PendingIntent gets its own
			// request code from RequestCodes.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null &&
						audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream()) {
						// create a pending intent that plays the track once it has been downloaded
						PendingIntent actionIntent = null;
						int requestCode = RequestCodes.next();
						Playlist list = playlist;
						String trackName = audioItem.title;

						Intent start = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY", null, this, AudioService.class);
						start.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
						start.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
						if (list != null) {
							start.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", list.id);
						}
						start.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX", Radio52835_PlaylistManager.getActionPrefix());

						if (trackName != null && !trackName.isEmpty()) {
							start.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", trackName);
						}

						Intent loadIntent = Radio52835_PlaylistManager.createLoadIntent(this, "Radio52835_playlist.json");
						start.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						// A flag value of 0 means an existing PendingIntent with the same request
						// code and an equal intent would be reused rather than replaced.
						actionIntent = PendingIntent.getService(this, requestCode, start, 0);

						if (actionIntent != null) {
							// With the cache service bound, the download is requested directly;
							// otherwise the service is started with the same request in intent
							// extras, with autoplay set to true.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, actionIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", actionIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio52835");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			}
			// Queues a download without autoplay, under the same downloadable and non-live
			// conditions as the download-and-play case.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null &&
						audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							// if the service isn't running, start it with a download request
							Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}
			// Cancelling needs the bound cache service; without it the request is dropped.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}
			case 14:
			case 15: {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio52835");
				return true;
			}
			// Pause, stop and reset act only when the service is playing this same playlist and
			// the chosen row is the current track, so a menu on another row cannot pause unrelated
			// playback.
			case 16: {
				if (audioService != null && playlist != null) {
					Playlist curAudioList = audioService.getPlaylist();
					boolean isValid = playlist.isSamePlaylist(curAudioList) && playlist.isCurrentIndex(index);
					if (isValid) {
						// pause on this track
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					Playlist curAudioList = audioService.getPlaylist();
					boolean isValid = playlist.isSamePlaylist(curAudioList) && playlist.isCurrentIndex(index);
					if (isValid) {
						// stop on this track, to reset the play position
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}
			// On the current track, the player seeks to 0 and the cached progress is zeroed. On
			// any other track, only the cached progress is zeroed, and only when the cache service
			// is bound. The list is redrawn whenever either happened.
			case 18: {
				boolean doNotify = false;
				if (audioService != null && playlist != null) {
					Playlist curAudioList = audioService.getPlaylist();
					boolean isValid = playlist.isSamePlaylist(curAudioList) && playlist.isCurrentIndex(index);
					if (isValid) {
						// reset the play position of this track
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String audioId = playlist.getUri(index);
							audioCacheService.setProgress(audioId, 0);
						}
						doNotify = true;
					} else if (audioCacheService != null) {
						String audioId = playlist.getUri(index);
						audioCacheService.setProgress(audioId, 0);
						doNotify = true;
					}
					if (doNotify) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Deletes the cached file directly when the cache service is bound, otherwise through
			// a DELETE intent to the same service.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// prepare to use the support library broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// The controls stub is inflated before any button lookup; with View.NO_ID as the inflated
		// id, the inflated layout keeps the id it declares itself.
		setToolbarTitle(R.string.Radio52835_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are wired only if the inflated layout contains them; each missing button stays
		// null and is looked up again later.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The list view must exist in the content layout, since later code calls getAdapter on it
		// without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once and reused by the share actions to name the app when no track text is
		// available.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// preserve the state between screen rotations
		boolean infoWaiting = false;
		// Restores the fields written in onSaveInstanceState under the same keys. infoWaiting
		// becomes true when the info dialog was open or a fetch was pending, and that forces an
		// immediate playlist check below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			infoWaiting = showingTrackInfo;
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				infoWaiting = true;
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

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// see if a track should be started right away
		Intent intent = getIntent();
		// The auto-play index is stored here and consumed later by refreshAdapter or
		// onServiceConnected, whichever finds both a playlist and a service.
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// the playlist manager is already working on this playlist
		if (Radio52835_PlaylistManager.isLoading(this)) {
			// While the manager is already loading, no second load is requested. On a fresh start,
			// only expandability is computed, and the spinner is shown if the manager is
			// expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio52835_track_types, R.array.Radio52835_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio52835_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// Expandable playlists are loaded through the manager, and the result arrives as a
			// broadcast. Fixed playlists are built synchronously from four resource arrays, with
			// repeat OFF and the saved shuffle mode.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio52835_track_types, R.array.Radio52835_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to
				// long.
				long maxAgeMillis = 24 * 60 * 60 * 1000;  // check for updates every 24 hours
				// A max age of 0 makes the manager check again now, because an info dialog was
				// open or pending when the activity was recreated.
				if (showingTrackInfo || infoWaiting) {
					maxAgeMillis = 0;
				}
				// if the playlist is expandable, load it (and check for updates)
				loadPlaylist(maxAgeMillis);
			} else {
				// otherwise, just build it from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Path of the built-in playlist; refreshPlaylist uses the same path when it asks
				// the manager to expand.
				expander.path = "Radio52835/radio_playlist_175220_130378_52835";
				Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Radio52835_track_files, R.array.Radio52835_track_titles, R.array.Radio52835_track_descriptions, R.array.Radio52835_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getPlaylistMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.ownerClassName = getClass().getName();
				playlist = loadedExpander.build();
				refreshAdapter();
			}
		}

		// set software volume keys to media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// setup mobile ads
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The same content-ad container is loaded again in onDelayedAdLoad.
		AdManager.loadContentAd(this, contentAdLayout);
		
		// Stores the display rotation at creation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the tint from the toolbar theme, until
		// onToolbarSwatchReady supplies an accent colour.
		applyToolbarTheme(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case (2): {
				// The inflated view is kept in a field for onPrepareDialog and
				// onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
		            .setTitle(R.string.track_info_dialog_title)
		            .setView(trackInfoView)
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                @Override
		                public final void onClick(DialogInterface dialog, int which) {
		                	showingTrackInfo = false;
		                }
		            })
		            .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
		                	showingTrackInfo = false;
						}
		            })
		            .create();
				break;
			}
			case (3): {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next showDialog(3) builds a fresh one and prepares a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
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
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the fetch here keeps its callback from posting a dialog onto a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case (R.id.goto_current_track): {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case (R.id.share): {
				String text = "";
				// The share text is built in priority order. First the service's now-playing text,
				// plus the item's URI for remote items. Next the local current item's text. Last a
				// generic message naming the app. For example, title T with remote URI U gives the
				// listening_to text for T, then a space, then U.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent send = new Intent(android.content.Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(send);
				handled = true;
				break;
			}
			case (R.id.stop): {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case (R.id.refresh): {
				// The list position is saved before refreshing, because the refreshed adapter
				// scrolls back to the saved index.
				savePlaybackState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio52835");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
				break;
			}
			case (R.id.shuffle_mode_on): {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				break;
			}
			case (R.id.shuffle_mode_off): {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				break;
			}
			case (R.id.repeat_mode_off): {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case (R.id.repeat_mode_single): {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case (R.id.repeat_mode_all): {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
		}

		if (handled) {
			return true;
	    }

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

	    return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position is saved on every pause, so refreshAdapter can return to it when the
		// activity is created again.
		savePlaybackState();
		
		retainingInstance = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
			case (2): {
				// Skipped when the dialog was not meant to be showing, for instance when the
				// platform prepares it again after it was dismissed.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				// title
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = trackInfoTitle;
					if (text == null || text.length() == 0) {
						text = getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}

				// artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}

				// album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}

				// year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}

				// shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}

				// description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the dialog has laid out the
						// description; before layout, scrollTo would be clamped to the empty
						// content.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
						        @Override
						        public final void run() {
						        	scrollView.scrollTo(0, trackInfoScrollY);
						        }
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}

				break;
			}
			case (3): {
				// A null pending item is handled at the end: the dialog is removed and an
				// analytics error is recorded.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					// Live streams use StreamInfoTask. A stream that matches lastBadTrackInfoHtml
					// skips the fetch and shows its basic info at once.
					if (item.type.isLiveStream()) {
						if (isNewBadTrackInfo(item.uri)) {
							pendingTrackInfoItem = item;
							TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
								@Override
								public void onTrackInfo(TrackInfo info) {
									// remember streams without usable metadata
									if (info == null || info == TrackInfo.empty()) {
										// Remembering the failed URI makes the next info request
										// for the same stream skip the network fetch.
										lastBadTrackInfoHtml = item.uri;
									}
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask downloader = new StreamInfoTask(listener);
							trackInfoTask = downloader;
							downloader.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackInfo.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								showTrackInfo(item, info);
							}
						};
						// Asset tracks are opened from the app's assets, prefixed with the
						// playlist folder when one is set; for example, folder music and track
						// a.mp3 open music/a.mp3. Other tracks use RemoteTrackInfoTask on the URI.
						if (item.isAsset()) {
							AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								String name = item.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								if (assetFolder != null && !"".equals(assetFolder)) {
									name = assetFolder + "/" + name;
								}
								AssetFileDescriptor afd = getAssets().openFd(name);
						    	assetInfoTask.execute(new AssetFileDescriptor[]{afd});
					        } catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
					    		// removeDialog is posted rather than called directly because
					    		// onPrepareDialog runs inside showDialog for this same dialog.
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
							RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(listener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{item.uri});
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
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_PERMISSION_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_PERMISSION_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared on every result, so a later request cannot reuse a stale track index.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// between onStop() and onRestart(), the playlist manager may have changed the status of the current playlist
		if (playlistExpandable) {
			// For expandable playlists, the manager's saved status decides the next step: an
			// expanded playlist is expanded again, and a saved one is reloaded with the 24-hour
			// max age.
			AdManager.refresh();
			PlaylistStatus status = Radio52835_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;  // check for updates every 24 hours
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	  @Override
	    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	        // Always call the superclass so it can restore the view hierarchy
	        super.onRestoreInstanceState(savedInstanceState);

	        // note: the saved state is restored in onCreate()
	    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle uiState) {
		super.onSaveInstanceState(uiState);

		// Only stored while a fetch is pending, so after a rotation a non-null value means that
		// fetch has to be restarted.
		if (pendingTrackInfoItem != null) {
			uiState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		uiState.putString("LastBad7Html", lastBadTrackInfoHtml);
		
		uiState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is captured only while the dialog is open; otherwise the last stored
		// value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				uiState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		uiState.putString("TrackInfoTitle", trackInfoTitle);
		uiState.putString("TrackInfoAlbum", trackInfoAlbum);
		uiState.putString("TrackInfoArtist", trackInfoArtist);
		uiState.putString("TrackInfoYear", trackInfoYear);
		uiState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		uiState.putString("TrackInfoDescription", trackInfoDescription);
		
		uiState.putBoolean("StartProgressWhenActionReady", progressActive);
		uiState.putBoolean("NeedRefreshAction", needRefreshAction);
		uiState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		uiState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// get possibly-changed settings from preferences
		streamingMode = PodcastPreferences.getPlayerType(this);
		
		// Bind with auto-create so the service exists at least while it is bound; playback that
		// must outlive the binding is started with startService in the play paths.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
        	Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if it is not already registered, and onStop unregisters
		// and nulls all three, so registrations stay paired across start and stop.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// This does nothing until the service is connected; onServiceConnected calls it again.
		syncPlayerState();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// the receivers are only active while this activity is started
	    if (playlistExpandable && !Radio52835_PlaylistManager.isSaving(this)) {
	    	savePlaylist();
	   	}

	    // The cache task is cancelled before unbinding, so it stops checking the services.
	    if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
	    }

		// Resetting both flags lets the next onStart bind again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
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

		// drop view references that are looked up again when needed
		trackTitleView = null;
		seekBar = null;

		// Any refresh indicator is collapsed while stopped; a later expansion broadcast would not
		// be received anyway, since the receivers are gone.
		hideRefreshAction();
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no toolbar colour was found, so the controls keep their background; the accent
        // colour is still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        // set the default color for text, buttons, etc.
        applyToolbarTheme(accentColor);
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
	 * Reacts to player broadcasts only while the service is playing this activity's playlist,
	 * updating the title, buttons, time and seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			
			// ignore broadcasts while another playlist is playing
			if (!isPlaylistActive()) {
				return;
			}
			
			if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(broadcastAction)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant, because
				// valueOf rejects anything else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
			   			updatePlayPauseButtons(true);
		   				if (blinkHelper != null && timeCurrentView != null) {
		   					blinkHelper.stop();
		   					timeCurrentView.setVisibility(View.VISIBLE);
		           		}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
		   				break;
		   			}
		   			// Stopping resets the time to 0:00, shows the play button and stops blinking.
		   			// It also blanks the title unless the title already reads no_track.
		   			case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
		           		updatePlayPauseButtons(false);
		   				if (blinkHelper != null && timeCurrentView != null) {
		   					blinkHelper.stop();
		   					timeCurrentView.setVisibility(View.VISIBLE);
		           		}
		   				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			        		setTrackTitle("");
		   				}
		   				break;
		   			}
		   			// Playing resyncs with the service, which also restarts the one-second
		   			// progress poller.
		   			case Playing: {
		            	syncPlayerState();
			   			updatePlayPauseButtons(true);
		   				if (blinkHelper != null && timeCurrentView != null) {
		   					blinkHelper.stop();
		   					timeCurrentView.setVisibility(View.VISIBLE);
		           		}
		   				break;
		   			}
		   			// Paused starts the blinking time display and does not restart the progress
		   			// poller.
		   			case Paused: {
			   			updatePlayPauseButtons(false);
		   				if (blinkHelper != null) {
		   					blinkHelper.start();
		           		}
		   				break;
		   			}
		   			default: {
		   				break;
		   			}
				}
				// The list is redrawn after every state change so each row can reflect the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
				// The seek bar may be null after onStop, in which case only the time text is
				// updated.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
			 	String text = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
			    // Empty text becomes no_track. Text that arrives while the service is stopped and
			    // the title already shows something is blanked instead, matching the Stopped
			    // handling above.
			    if (text == null || text.length() == 0) {
			    	text = getString(R.string.no_track);
			    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
		    		text = "";
			    }
		   		setTrackTitle(text);
			} else if ("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
			} else if ("com.mivorio.dev130378.app175220.broadcast.ERROR".equals(broadcastAction)) {
				// A player error message replaces the title; an error broadcast without a message
				// leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies results from the playlist manager: loaded and expanded playlists replace the local
	 * one, a failed load falls back to expanding from resources, and an expansion error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			if ("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
				// This is decided before the field is replaced, because it compares the service's
				// playlist with the old local one. True when the service has no playlist or was
				// using this one.
				boolean shouldReplaceAudioList = audioService != null &&
												 (audioService.getPlaylist() == null ||
												 audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = getPlaylistMode();
				Playlist newPlaylist = Radio52835_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The new playlist starts with repeat OFF and the persisted shuffle mode, then
					// goes to the service with its current track kept where possible.
					playlist = newPlaylist; 
					playlist.repeatMode = mode;
					playlist.shuffleMode = order; 
					syncPlaylistWithService(playlist);
					refreshAdapter();
					// A freshly loaded playlist is saved back so the file the manager reads stays
					// current.
					savePlaylist();
					// Only a service that had no playlist, or had this one, is given the new list,
					// so playback of another activity's playlist is left alone.
					if (shouldReplaceAudioList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3; 
					}
					syncPlayerState();
	            	if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
	            		if (blinkHelper != null) {
	            			blinkHelper.start();
	                	}
	            	}
				}
			} else if ("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {
				// When no saved playlist could be loaded, the playlist is rebuilt from the bundled
				// resources.
				refreshPlaylist();
			} else if ("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
				// Same replacement as PLAYLIST_LOADED, without saving, because refreshPlaylist
				// already asks the manager to save after expanding.
				boolean shouldReplaceAudioList = audioService != null &&
												 (audioService.getPlaylist() == null ||
												 audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = getPlaylistMode();
				Playlist newPlaylist = Radio52835_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist; 
					playlist.repeatMode = mode;
					playlist.shuffleMode = order; 
					syncPlaylistWithService(playlist);
					refreshAdapter();
					if (shouldReplaceAudioList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3; 
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)) {
			} else if ("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// The status extra must hold a PlaylistStatus constant name; only
					// ERROR_EXPANDING changes the UI, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			
			if (!"com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
				"com.mivorio.dev130378.app175220.SetRingtoneService.ERROR".equals(broadcastAction);
			}
		}
	}

	/**
	 * Reconciles cached-file flags and per-track playback states off the UI thread, returning true
	 * when anything changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * The activity whose playlist and services are checked; the task reads its fields
		 * directly.
		 */
		Radio52835 activity;
		
		@Override
		protected final Object doInBackground(Object... params) {
			boolean notifyItems = false;

			// Nothing is checked without a playlist and a bound cache service, and the result is
			// then false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Connectivity is part of the existence check below, so a downloaded file only
				// counts as existing while a network is connected.
				boolean isInternetAvailable = NetworkState.isConnected();
				// Metered means connected but not unmetered; queued items are sent to the download
				// queue again only in that case.
				boolean isMeteredConnection = NetworkState.isConnected() && !NetworkState.isUnmetered();
				if (activity.audioService != null) {
					// Playback states are only updated when the service plays this same playlist;
					// otherwise the empty item matches no row.
					boolean isAudioListActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem item = isAudioListActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					notifyItems = false;
					// The loop stops early once the task is cancelled, for example by onStop.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String id = audioItem.uri;
							boolean isActive = audioItem.matches(item);
							boolean hasCache = activity.audioCacheService.hasItem(id);
							if (hasCache) {
								CacheItem cacheItem = activity.audioCacheService.getItem(id);
								// A downloaded flag without a file on disk is cleared. A
								// DOWNLOADED state without the flag is resolved the other way: the
								// flag is set when the file exists, otherwise the state drops to
								// NONE.
								if (cacheItem.downloaded) {
									boolean cacheItemExists = isInternetAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!cacheItemExists) {
										// if the cache file doesn't exist anymore, change the status
										activity.audioCacheService.setDownloaded(id, false);
										notifyItems = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheItemExists = isInternetAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (cacheItemExists) {
										// if the cache file still exists, change the status
										activity.audioCacheService.setDownloaded(id, true);
									} else {
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
									}
									notifyItems = true;
								}
								// The state is read from the item fetched before the updates
								// above, so changes made in this pass are not seen here.
								CacheItem.CacheState status = cacheItem.state;
								if (isMeteredConnection && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(audioItem.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// the track isn't the one being played, so clear its playing state
									if (!isAudioListActive || !isActive) {
										// A stale PLAYING or STREAMING state on any track other
										// than the one the service holds is turned into STOPPED.
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
										notifyItems = true;
									}
								}
							}
							// The current track gets STREAMING, PLAYING or PAUSED from the
							// service; when the service is in none of these states the track is
							// left alone and does not trigger a redraw.
							if (isAudioListActive && isActive) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								notifyItems = true;
							}
						}
					}
				} else {
					// Without the player service only the file flags are reconciled, with the same
					// rules as above.
					int size = activity.playlist.size();
					notifyItems = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String id = audioItem.uri;
							boolean hasCache = activity.audioCacheService.hasItem(id);
							if (hasCache) {
								CacheItem cacheItem = activity.audioCacheService.getItem(id);
								if (cacheItem.downloaded) {
									boolean cacheItemExists = isInternetAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!cacheItemExists) {
										// if the cache file doesn't exist anymore, change the status
										activity.audioCacheService.setDownloaded(id, false);
										notifyItems = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheItemExists = isInternetAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (cacheItemExists) {
										// if the cache file still exists, change the status
										activity.audioCacheService.setDownloaded(id, true);
									} else {
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
									}
									notifyItems = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(notifyItems);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean notifyItems = (Boolean)result;
			
			// A cancelled task skips the redraw even if it found changes.
			if (!this.isCancelled() && notifyItems) {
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
     * Tints the play, pause and stop buttons and the title and time texts with one colour. An
     * accent of -1 takes the text colour of the toolbar theme; without a theme, themeColor keeps
     * its previous value.
     */
    private void applyToolbarTheme(int accentColor) {

    	// if the accent color is not supplied, then it is taken from the toolbar theme
    	if (accentColor == -1) {
            // A theme resource id of 0 means the attribute is not set.
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
    			accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeRes));
				themeColor = accentColor;
            }
        } else {
            themeColor = accentColor;
        }

		actionColor = themeColor;

        {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
        		actionColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, themeRes), themeColor);
            }
        }
        
        ImageView previewView = (ImageView)findViewById(R.id.play);
		if (previewView != null) {
			previewView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

        previewView = (ImageView)findViewById(R.id.pause);
		if (previewView != null) {
			previewView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

        TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

        textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

        previewView = (ImageView)findViewById(R.id.stop);
		if (previewView != null) {
			previewView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
    }

	/**
	 * Before Android 6.0 there is no separate write-settings permission, so the check passes.
	 */
	private boolean canWriteSettings() {
	    // Check if we are at least on Android 6.0
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        // Check if user has permission to write settings
	        return (Settings.System.canWrite(this));
	    } else {
	        return true;
	    }
	}
	
	private void requestRingtonePermission(final int type, final int track) {
		// The pending fields survive the asynchronous paths below; each path clears them once it
		// ends.
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		// Check if this app has permission to write to external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the platform asks for a rationale, the user confirms first; OK requests the
				// permission and every other outcome drops the pending request.
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener() {
				    @Override
				    public final void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_NEGATIVE:
							// clear the pending permission type
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
				            break;
				        case DialogInterface.BUTTON_POSITIVE:
							// pendingPermissionType is passed as the request code, which
							// onRequestPermissionsResult maps back to a sound type.
							ActivityCompat.requestPermissions(Radio52835.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
				            break;
						default:
							// clear the pending permission type
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
				            break;
				        }
				    }
				},
				new DialogInterface.OnCancelListener() {
					@Override
                    public final void onCancel(DialogInterface dialog) {
						// clear the pending permission type
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
                    }
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// With storage access already granted the sound is set immediately; an unknown type
			// sets nothing but still clears the pending request.
			switch (type) {
				case REQUEST_PERMISSION_SET_RINGTONE: {
					setRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_PERMISSION_SET_NOTIFICATION: {
					setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_PERMISSION_SET_ALARM: {
					setRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// clear the pending permission type
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Stores the pending request, then asks the user before opening the system write-settings
	 * screen; onActivityResult picks the request up again under REQUEST_SYSTEM_ALERT_PERMISSION.
	 */
	private void requestWriteSettingsPermission(final int type, final int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		// the write settings permission can only be granted from the system settings screen
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
		    @Override
		    public final void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_NEGATIVE:
					// clear the pending permission type
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
		            break;
		        case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
					// Started for a result so that returning from the screen reaches
					// onActivityResult with request code 50.
					startActivityForResult(intent, REQUEST_SYSTEM_ALERT_PERMISSION);
		            break;
				default:
					// clear the pending permission type
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
		            break;
		        }
		    }
		},
		new DialogInterface.OnCancelListener() {
			@Override
            public final void onCancel(DialogInterface dialog) {
				// clear the pending permission type
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
            }
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back-press
	 * or outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index with an item,
	 * not a live stream, and telephony when a ringtone is requested. The first failure shows a
	 * toast and stops.
	 */
	private void setRingtone(int index, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The ringtone service receives the item, the playlist folder and the sound type; its
		// broadcasts go to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display name for the toasts in setRingtone.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					// Only ringtone, notification and alarm types have names; any other type
					// throws.
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, which may be a
	 * different object, then persists it for getPlaylistMode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode order, String message) {
		if (playlist != null) {
			playlist.shuffleMode = order;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = order;
		}
		// commit writes synchronously, so the next getPlaylistMode read sees the new value.
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		// Menu items pass a null message and change the mode silently; the toolbar toggle passes a
		// message to show.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and on the local playlist and persists it under
	 * REPEAT_MODE; as with shuffle, a toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Gives a new playlist to the service, keeping the track the service is on selected where
	 * possible.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service still holds a list equal to the current local one, the index
				// mapping is skipped. If it holds an unrelated playlist, the method returns
				// without handing over anything.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the track that the service is playing selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item the service
					// reports as current. Otherwise the new list is searched by item, then by URI.
					// For example, index -1 with current item X, whose URI sits at position 2 in
					// the new list, selects 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
				// The new playlist takes over the service's playback state so rows draw playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			// The service gets the new playlist even when it had none before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Shows non-empty text in the shared toast; null or empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean streaming) {
		// Buttons show the playing layout only when the service plays this playlist, so playback
		// of another activity's playlist shows the play button here.
		boolean isPlaying = streaming && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The time view is looked up lazily, so a layout without it simply shows no time.
	 */
	private void setTimeText(String timeStr) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeStr);
		}
	}

	/**
	 * Plays a track by index through the service. The index comes from the list, and the adapter's
	 * item confirms it exists before anything is sent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The playlist's current index is set even if the adapter lookup below fails.
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
		if (adapter != null) { 
			item = ((AudioListAdapter)adapter).getItem(index);
		}
		if (item == null) {
			return;
		}

		if (audioService != null) {
			// The service first gets this playlist with autoplay off, then the play intent selects
			// the track.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3; 
			audioService.setAutoPlay(false);

			// start the service, because unbinding from it could shut it down
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached view makes syncPlayerState rewrite the title for the new track.
			trackTitleView = null;

			// If the service is not bound yet, the same intent is used to bind; onServiceConnected
			// then syncs. Otherwise the sync happens now.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				// already bound, so sync right away
				syncPlayerState();
			}
		}
	}

	/**
	 * True only when the service is bound and holds this activity's playlist.
	 */
	private boolean isPlaylistActive() {
		// the service may be playing a playlist from another activity
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the lowercase event name radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Creates the list adapter on the first call and afterwards only swaps in the current
	 * playlist. It scrolls to the saved list position and runs any pending auto-play.
	 */
	private void refreshAdapter() {
		
		if (recyclerView == null) {
			return;
		}
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio52835);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter(); 
			if (adapter != null) { 
				((AudioListAdapter)adapter).setPlaylist(playlist);
			}
		}

		// return to the saved list position
		SharedPreferences listSettings = getPreferences(MODE_PRIVATE);
		// The position written by savePlaybackState; it defaults to 0 when none has been saved.
		if (listSettings != null) {
			int listIndex = listSettings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

    	if (playlist != null && audioService != null) {
    		if (autoPlayTrackIndex >= 0) {
        		boolean isAudioListActive = playlist.isSamePlaylist(audioService.getPlaylist());
        		// && binds tighter than ||, so this reads: stopped, or paused on another playlist.
        		// A paused track of this playlist is not restarted.
        		if (audioService.isStopped() || audioService.isPaused() && !isAudioListActive) {
            		playTrack(autoPlayTrackIndex);
        		}
    			// The requested index is used once, whether or not it started playback.
    			autoPlayTrackIndex = -1;
    		} else if (autoPlayPending) {
        		boolean isAudioListActive = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() || audioService.isPaused() && !isAudioListActive) {
            		playTrack(0);
    			}
    		} else {
    			// With nothing to auto-play, the flag is left as it is.
    			return;
    		}
    		autoPlayPending = false;
   		}
	}

	/**
	 * Preferences shared by audio activities under one file name, holding the shuffle and repeat
	 * modes.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved mode is read from the audio preferences. The fallback chain runs only when no mode
	 * has been saved.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String savedMode = preferences.getString("PLAYLIST_MODE", null);
			if (savedMode != null) {
				result = Playlist.ShuffleMode.valueOf(savedMode);
			}
		}
		
		// Without a saved mode, the current playlist's mode is used, then the service's, and
		// SEQUENTIAL last.
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Asks the manager to load the saved playlist file; the max age controls whether the manager
	 * checks for updates. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		String fileName = "Radio52835_playlist.json";
		Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.action.LOAD", null, this, Radio52835_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Gives the manager a base playlist built from path, source, modes and owner, plus the
	 * resource ids for files, titles, descriptions and types. The manager then expands it, saves
	 * it, and broadcasts PLAYLIST_EXPANDED.
	 */
	private void refreshPlaylist() {
		// tell the playlist manager to expand the playlist from the built-in resources
		String fileName = "Radio52835_playlist.json";
		Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio52835_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		String baseFileName = "Radio52835/radio_playlist_175220_130378_52835";
    	expander.path = baseFileName;
    	expander.source = Playlist.PlaylistSource.AUTOMATIC;
    	expander.shuffleMode = getPlaylistMode();
    	expander.repeatMode = Playlist.RepeatMode.OFF;
    	expander.ownerClassName = getClass().getName();
		// The manager reads this shared playlist, so it has to be set before the service is
		// started.
		Radio52835_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52835_track_files);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52835_track_titles);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52835_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52835_track_types);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh action stays expanded until the expansion broadcast or an expansion error
		// hides it.
		showRefreshAction();
	}

	/**
	 * Hands the local playlist to the manager through its shared field, then asks it to save that
	 * playlist under the fixed file name.
	 */
	private void savePlaylist() {
		String fileName = "Radio52835_playlist.json";
		Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52835.PlaylistManager.action.SAVE", null, this, Radio52835_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", fileName);
		Radio52835_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackState() {
		// remember the position in the list, so we can return to it on next Activity creation
		if (layoutManager != null) {
			// NO_POSITION, for example an empty list, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences listSettings = getPreferences(MODE_PRIVATE);
			if (listSettings != null) {
				SharedPreferences.Editor listSettingsEditor = listSettings.edit();
				if (listSettingsEditor != null) {
					listSettingsEditor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state and current track are stored only when a playlist
						// exists.
						listSettingsEditor.putString("playerState", playlist.playbackState.name());
						int track = playlist.getCurrentIndex();
						listSettingsEditor.putInt("currentTrack", track);
					}
					listSettingsEditor.commit();
				}
			}
		}

	}

	/**
	 * Receives fetch results, possibly off the UI thread. It clears the fetch state at once and
	 * posts the dialog work to the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					
					String shoutcast = "";
					
					// With metadata, the title gets two line breaks and the stream's song title.
					// The five metadata lines are status, current and unique listeners, peak,
					// maximum and bitrate. A null or empty result shows just the item title.
					if (info != null && info != TrackInfo.empty()) {
						String lineEnding = System.getProperty("line.separator");
						
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineEnding + lineEnding + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding +
									getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnding +
									getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnding +
									getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnding +
									getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					
					trackInfoShoutcast = shoutcast; 
					// Artist, album and year are blanked, so onPrepareDialog hides those sections;
					// the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
	
					// The flag must be set before showDialog, because onPrepareDialog fills the
					// dialog only while it is true.
					showingTrackInfo = true;
					showDialog(2);
	
					Analytics.trackEvent("Radio", "Show Track Info", isNewBadTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Brings the title, time and buttons in line with the service, but only while the service
	 * plays this playlist.
	 */
	private void syncPlayerState() {
		if (audioService == null || !isPlaylistActive()) {
			return;
		}
		
		if (audioService.hasTrack()) {
			// The title is rewritten only when the view reference was cleared, for example after
			// playTrack or onStop.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int progress = audioService.getPosition();
			if (progress != -1) { 
				setTimeText(TimeFormatter.format(progress));
			} else {
				setTimeText("0:00");
			}
			// Starts the one-second progress loop; it stops itself when playback stops.
			if (audioService.isPlaying() && timeCurrentView != null) {
				timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		} else {
			setTimeText("0:00");
		}
		boolean playing = audioService.isPlaying();
		updatePlayPauseButtons(playing);
	}

	/**
	 * Builds the listening_to text for an item. Known artist, album and year are added in
	 * parentheses, and remote items get their URI appended. For example, title T, artist A, no
	 * album and year Y give T (A, Y). An item without a title uses its URI.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String songTitle = audioItem.title;
			if (songTitle != null && songTitle.length() > 0) {
				// append the artist, album and year in parentheses when known
				String artistText = audioItem.artist;
				String albumText = audioItem.album;
				String yearText = audioItem.year;
				boolean hasArtist = artistText != null && artistText.length() > 0;
				boolean hasAlbum = albumText != null && albumText.length() > 0;
				boolean hasYear = yearText != null && yearText.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String labelText = songTitle + " (";
					if (hasArtist) {
						labelText += artistText;
						if (hasAlbum) {
							labelText += ", " + albumText;
						}
						if (hasYear) {
							labelText += ", " + yearText;
						}
					} else if (hasAlbum) {
						labelText += albumText;
						if (hasYear) {
							labelText += ", " + yearText;
						}
					} else if (hasYear) {
						labelText += yearText;
					}
					labelText += ")";
					songTitle = labelText;
				}
				if (audioItem.isRemote()) {
					text = "";
					if (songTitle.length() > 0) {
						text += songTitle + " ";
					} else {
						text += songTitle;
					}
					text += audioItem.uri;
				} else {
					text = songTitle;
				}
			} else {
				String titleText = audioItem.uri;
				if (titleText != null && titleText.length() > 0) {
					text = audioItem.uri;
				}
			}
		}

		// The text is wrapped in the listening_to format even when empty, for example for a null
		// item.
		return getString(R.string.listening_to, text);
    }

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Records the text in statusText even when the title view cannot be found, so it is still
	 * saved and compared later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void showRefreshAction() {
		if (refreshMenuItem != null) {
		    // Expanding the refresh item's action view marks the refresh as running; without a
		    // menu item, the request waits in progressActive for onCreateOptionsMenu.
		    MenuItemCompat.expandActionView(refreshMenuItem);
		    progressActive = false;
		} else {
			// the menu isn't ready yet, so show it once it is created
			progressActive = true;
		}
	}

  	/**
  	 * Collapses the refresh action if present and always clears any deferred request.
  	 */
  	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
		    MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}
	
  	/**
  	 * True for any non-null URI other than the last stream that returned no metadata; null gives
  	 * false.
  	 */
  	boolean isNewBadTrackInfo(String content) {
		return content != null && !content.equals(lastBadTrackInfoHtml);
	}
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance comes from the binder's serviceRef, and serviceBound is set
			// before syncing so later calls see the connection.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			syncPlayerState();

        	if (audioService != null && isPlaylistActive()) {
        		if (audioService.getState() == AudioService.PlaybackState.Paused) {
        			if (blinkHelper != null) {
        				blinkHelper.start();
        			}
        		} 
        	}

    		// A non-empty service playlist that matches is adopted, so activity and service share
    		// one object. A service without tracks gets this playlist. A non-empty, unrelated
    		// service playlist is left alone.
    		if (playlist != null && audioService != null) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			if (servicePlaylist != null && servicePlaylist.size() != 0) {
    				if (playlist.isSamePlaylist(servicePlaylist)) {
        				playlist = servicePlaylist;
        				audioService.playerType = 3; 
        				audioService.setAutoPlay(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
						if (adapter != null) { 
							((AudioListAdapter)adapter).setPlaylist(servicePlaylist);
						}
					}
				} else {
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 3; 
    				audioService.setAutoPlay(false);
				}
				// An explicit auto-play index is used under the same stopped-or-paused-elsewhere
				// rule as refreshAdapter. A pending auto-play with no index starts track 0 without
				// that check.
				if (autoPlayTrackIndex >= 0) {
					boolean isAudioListActive = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !isAudioListActive) {
						playTrack(autoPlayTrackIndex);
					}
        			autoPlayTrackIndex = -1;
            		autoPlayPending = false;
        		} else if (autoPlayPending) {
    	    		playTrack(0);
            		autoPlayPending = false;
	    		}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to the shared cache file and then calls
	 * mergeAndDelete with this activity's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio52835_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Disconnection clears the bound flag and the dialog task reference.
			dialogTask = null;
		}
	};
}
