/*
 * Shows a radio playlist in a list with play, pause, stop, previous and next controls, and drives
 * a bound AudioService through start-service intents that carry player type 3. The playlist is
 * either built at once from resource arrays or loaded, expanded and saved by
 * Radio52840_PlaylistManager, which reports back through local broadcasts. Service state, position
 * and now-playing text also arrive as local broadcasts, and they move the controls only while the
 * service is playing this playlist. onStart registers the receivers and binds the service, and
 * onStop undoes both. Long-pressing a row offers track info, sharing and sound settings, with each
 * gated by runtime permissions, and track info is fetched by background tasks and shown through
 * two managed dialogs.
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

import com.mivorio.dev130378.app175220.AudioService.PlaybackState;
import com.mivorio.dev130378.app175220.Playlist.RepeatMode;
import com.mivorio.dev130378.app175220.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track click and track
 * menu listener for the list adapter, so every button press and row event is handled by methods of
 * this class.
 */
@SuppressWarnings("deprecation")
public class Radio52840 extends MivorioActivity
                	 	  implements View.OnClickListener,
                	 		  		 AudioListAdapter.OnTrackClickListener,
		                  			 AudioListAdapter.OnTrackMenuListener { 
	
	//**********************************************************************************************
	// SECTION: Fields
	//**********************************************************************************************

	protected RecyclerView recyclerView;
    /**
     * Kept in a field so savePlaylistState can read the first fully visible row and
     * updateRecyclerView can scroll back to that row from preferences.
     */
    protected LinearLayoutManager layoutManager;
    
	private static boolean sFirstCreate = true;
	/**
	 * Static, so one instance is shared by every Radio52840 instance; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityConfig parentChecker = new MivorioActivity.ActivityConfig();

	/**
	 * Mirrors the last text passed to setTrackTitle. It is saved under StatusText and restored in
	 * onCreate, and the Stopped and now-playing handlers compare it with the no_track string to
	 * decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Holds the vibrant color set in onToolbarSwatchReady, which is also painted on the music
	 * controls background.
	 */
	private int toolbarColor;
	/**
	 * The value -1 means the app name resource has not been looked up yet. onCreate resolves it
	 * once, and the share actions use it for the fallback text when no track text exists.
	 */
	int appNameResId = -1;
	/**
	 * One Toast is reused by showToast, so quick repeated toggles replace its text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;
    /**
     * Looked up lazily by setTimeText. Unlike trackTitleView and seekBar, onStop does not clear
     * it, so progressUpdater and the blinker keep using the same view.
     */
    private TextView timeCurrentView;
    /**
     * Nulled in onStop and in playTrack so that the next setTrackTitle looks it up again.
     * updatePlaybackUi copies the service's now-playing text only while this field is null.
     */
    private TextView trackTitleView;
    /**
     * Can be null after onStop. The Stopped state looks it up again, while the position handlers
     * and progressUpdater fall back to updating only the time text.
     */
    private SeekBar seekBar;
    
	/**
	 * Handles the audio service's local broadcasts. onStart registers it for STATE_CHANGED,
	 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR, and onStop unregisters
	 * it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts are dropped unless the bound service holds this same playlist, so
			// playback started from another screen never moves these controls or titles.
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
				String adapterState = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);

                // The extra carries a PlaybackState constant name, and Enum.valueOf throws if that
                // name is unknown or null, so senders must put a valid state name in the extra.
                PlaybackState state = PlaybackState.valueOf(adapterState);
				switch (state) {
				// Preparing means a new track is loading. The title is taken from the service, the
				// pause button is shown, any blinking is stopped and the time and seek bar are
				// reset to 0:00.
				case Preparing :
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);

					// Stopping the blinker can leave the time view hidden halfway through a blink
					// cycle, so its visibility is forced back to VISIBLE.
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;

				case Playing :
					// updatePlaybackUi refreshes the time and, while the service plays, schedules
					// progressUpdater, which then ticks the seek bar once per second.
					updatePlaybackUi();
					updatePlayPauseButtons(true);

					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				
				// onStop nulls seekBar, so it is looked up again here before being reset to zero.
				case Stopped :
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");

					updatePlayPauseButtons(false);
					
					if (blinkController != null && timeCurrentView != null) {
						blinkController.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					
					// A no_track message stays on screen, and any other title is cleared. For
					// example, statusText "Song" becomes empty, while the no_track text is kept as
					// it is.
					if (statusText == null || statusText.equals(getString(R.string.no_track)))
						break;
					setTrackTitle("");
					break;

				// Paused shows the play button and starts the blinker, which toggles the time view
				// on and off until another state stops it.
				case Paused :
					updatePlayPauseButtons(false);
					
					// A paused track blinks its time
					if (blinkController != null) {
						blinkController.start();
					}
					break;

				default :
					break;
				}

				// After any state change every row is rebound, so rows that depend on playback
				// state are redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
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
				String text = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track. When the service is stopped and the screen
				// is not already showing no_track, the title is blanked instead of showing stale
				// track text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	};

	/**
	 * Each run shows or hides the time view according to timeBlinkVisible and then flips the flag,
	 * so successive runs alternate. Paused states start it, and Preparing, Playing and Stopped
	 * stop it.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Builds share text from an item's metadata. With title "Song", artist "Band" and album
	 * "Live", the text is "Song (Band, Live)". A remote item then gets " " plus its uri appended.
	 * An item with no title falls back to its uri alone. The result is always passed through the
	 * listening_to format string, even when the text is empty.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses are added only when at least one of artist, album or year is
				// non-empty. Within them the fields keep that order, separated by ", ".
				if (hasArtist || hasAlbum || hasYear) {
					String s = title + " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
						}
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					title = s + ")";
				}

				// Remote items add their uri, so shared text points at the stream.
				if (audioItem.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}
				nowPlayingText = title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
					nowPlayingText = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Handles the PlaylistManager's local broadcasts about loading, expanding and errors, and
	 * swaps the manager's current playlist into this screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playAfterLoad = false;
			
			String action = intent.getAction();
			
			if ("com.mivorio.dev130378.app175220.Radio52840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced, so it compares the
				// service with the old playlist. It is true only when the service has no playlist
				// or still holds a version of this one.
				playAfterLoad = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// The modes are read before the field is replaced. With no saved PLAYLIST_MODE,
				// getPlaylistMode therefore returns the old playlist's shuffle mode, which the
				// loaded playlist then inherits.
				RepeatMode newRepeatMode = getPlaylistRepeatMode();
				ShuffleMode newShuffleMode = getPlaylistMode();
				
				Playlist loadedPlaylist = Radio52840_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					// Carries the service's current track and playback state into the new playlist
					// and hands it to the bound service, so playback keeps its place across a
					// reload.
					mergePlaylistState(playlist);
					
			        updateRecyclerView();
			        // A freshly loaded playlist is written back with the merged index and modes.
			        // The expanded path below does not do this here, because refreshPlaylist asks
			        // the manager to save after expanding.
			        savePlaylist();

			        if (playAfterLoad) {
				    	audioService.setPlaylist(playlist);
				    	audioService.playerType = 3;
			        }
			        
			        updatePlaybackUi();

					// If the service was already paused on this playlist, the time resumes
					// blinking, because no STATE_CHANGED broadcast will arrive to start it.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinkController != null)
								blinkController.start();
						}
					}
				}
				
			} else if ("com.mivorio.dev130378.app175220.Radio52840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the playlist is expanded from the
				// resource arrays instead, which also starts the refresh spinner.
				refreshPlaylist();
			} else if ("com.mivorio.dev130378.app175220.Radio52840.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playAfterLoad = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				RepeatMode newRepeatMode = getPlaylistRepeatMode();
				ShuffleMode newShuffleMode = getPlaylistMode();
				
				Playlist loadedPlaylist = Radio52840_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					mergePlaylistState(playlist);
					
			        updateRecyclerView();
			        
			        if (playAfterLoad) {
				    	audioService.setPlaylist(playlist);
				    	audioService.playerType = 3;
			        }
				}
				
				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev130378.app175220.Radio52840.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					// Only an expanding error changes the screen, by stopping the spinner that
					// refreshPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					default :
						break;

					case ERROR_LOADING :
						break;

					case ERROR_SAVING :
						break;

					case ERROR_EXPANDING :
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	};

	/**
	 * Makes newPlaylist continue where the service is. If the service's playlist is not equal to
	 * the field but is the same playlist as newPlaylist, the current item is located in
	 * newPlaylist and its index is copied over. The service's playback state is always copied when
	 * it holds a playlist. Finally the service gets newPlaylist, unless the service holds a
	 * different playlist, in which case nothing is handed over.
	 */
	private void mergePlaylistState(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null)
			return;

		Playlist audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null) {
			Playlist.prepare();
			if (!audioPlaylist.isEqualTo(playlist)) {
				if (!audioPlaylist.isSamePlaylist(newPlaylist))
					return;
				// The service's own index is used when it still points at the item the service
				// reports as current. Otherwise the item is searched in newPlaylist first as an
				// item and then by uri. For example, if the service's index is 4 but its current
				// item now sits at index 2, the search finds 2.
				int mergeIndex = audioPlaylist.getCurrentIndex();
				if (mergeIndex == -1 || AudioItem.areSame(audioPlaylist.getItem(mergeIndex),
						audioService.getCurrentItem()) == false) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						mergeIndex = newPlaylist.indexOf(currentItem);
						if (mergeIndex == -1)
							mergeIndex = newPlaylist.indexOfUri(currentItem.uri);
					} else
						mergeIndex = -1;
				}
				// An index of -1 or an index outside newPlaylist leaves its current index
				// untouched.
				if (newPlaylist.isValidIndex(mergeIndex))
					newPlaylist.setCurrentIndex(mergeIndex);
			}
			newPlaylist.playbackState = audioService.getState();
		}

    	audioService.setPlaylist(newPlaylist);
    	audioService.playerType = 3;
	}

	/**
	 * Created with the activity on the main thread, so Runnables posted from task callbacks run on
	 * the UI thread, where dialogs and views may be touched.
	 */
	final private Handler handler = new Handler();
	
	/**
	 * Shows the service position and then reposts itself after 1000 ms only while the service is
	 * playing, so the ticks stop by themselves on pause or stop. A position of -1 is shown as
	 * 0:00. When the seek bar is gone, it posts through timeCurrentView instead.
	 */
	private Runnable progressUpdater = new Runnable() {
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
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	//**********************************************************************************************
	// SECTION: MivorioActivity overrides
	//**********************************************************************************************

	@Override
	public final void onTrackClick(int index) {
		// A negative index means no row, so nothing is played and no event is logged.
		if (index < 0)
			return;

		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		// Each play started from a row logs one Play event under the Radio category.
		Analytics.trackEvent("Radio", "Play", "Radio52840");
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		// Each item added here uses the track index as its item id and an action code as its group
		// id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and onContextItemSelected
		// decodes both.
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs the feature flag and telephony. Notification, alarm and share
		// entries depend only on their flags.
		if (ringtoneEnabled && hasTelephony())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
    	// permission is now granted, the pending request continues to the storage-permission
    	// check. Otherwise the pending pair is reset to -1.
    	switch (requestCode) {
    	case 50 :
    		if (canWriteSettings()) {
        		if (pendingRingtoneTrack != -1 && pendingRingtoneType != -1) {
            		checkRingtonePermission(pendingRingtoneTrack, pendingRingtoneType);
        		}
    		} else {
        		pendingRingtoneTrack = -1;
        		pendingRingtoneType = -1;
    		}
    		break;
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		switch (view.getId()) {
		case R.id.play :
	    	if (audioService != null) {
		    	// The service gets this playlist before the PLAY intent, so the track index refers
		    	// to it. The index sent is the playlist's current index, or 0 when there is no
		    	// playlist.
		    	audioService.setPlaylist(playlist);
		    	audioService.playerType = 3;
	    		
		    	Intent intent = new Intent(audioService.getPlayAction(),
		    			null, this, audioService.getClass());
		    	intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX",
		    			playlist != null ? playlist.getCurrentIndex() : 0);
		    	intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
		    	startService(intent);
		    	
		        /*
				 * Send analytics event
				 */
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio52840");
	    	}
			break;
		case R.id.pause :
	    	if (audioService != null) {
		    	startService(new Intent(audioService.getPauseAction(),
		    			null, this, audioService.getClass()));
	    	}
			break;
		case R.id.stop :
	    	if (audioService != null) {
		    	startService(new Intent(audioService.getStopAction(),
		    			null, this, audioService.getClass()));
	    	}
			break;
		case R.id.prev :
			// If the service plays this playlist, previous and next go to the service. Otherwise
			// only the playlist's own cursor moves and the rows are redrawn, so the selection
			// changes without starting playback.
			if (isPlayingThisPlaylist()) {
		    	startService(new Intent(audioService.getPreviousAction(),
		    			null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) 
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next :
			if (isPlayingThisPlaylist()) {
		    	startService(new Intent(audioService.getNextAction(),
		    			null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) 
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle :
			// Toggles between SEQUENTIAL and SHUFFLE. setPlaylistMode updates both playlists,
			// stores the choice and shows the matching toast.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat :
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The stored preference mode is
			// read only when there is no playlist.
			switch (playlist != null ? playlist.repeatMode : getPlaylistRepeatMode()) {
            case OFF :
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            	break;
            case ONE_TRACK :
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            	break;
            case ALL_TRACKS :
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            	break;
            default :
            	break;
			}
            break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row's track index, set when the context menu was built, and the
		// group id picks the action. An id of -1 is not a track item, so it goes to the
		// superclass.
		int index = item.getItemId();
		if (index == -1) 
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		case 16 : /* Pause */
			if (audioService == null)
				break;
			final AudioService pauseAudioService = audioService;
			final Playlist pausePlaylist = playlist;
			// Pause and stop act only when the service plays this playlist and the long-pressed
			// row is its current track, so a menu on another row is ignored.
			boolean pausePlaylistIsPlaying = pausePlaylist != null && pausePlaylist.isSamePlaylist(pauseAudioService.getPlaylist());
			if (!pausePlaylistIsPlaying || !pausePlaylist.isCurrentIndex(index))
				break;
			
			pauseAudioService.playerType = 3;
	    	// Autoplay is turned off first, so the service is not told to continue into another
	    	// track after this command.
	    	pauseAudioService.setAutoPlay(false);
	    	startService(new Intent(pauseAudioService.getPauseAction(),
	    			null, this, pauseAudioService.getClass()));
			break;
		case 17 : /* Stop */
			if (audioService == null)
				break;
			final AudioService stopAudioService = audioService;
			final Playlist stopPlaylist = playlist;
			boolean stopPlaylistIsPlaying = stopPlaylist != null && stopPlaylist.isSamePlaylist(stopAudioService.getPlaylist());
			if (!stopPlaylistIsPlaying || !stopPlaylist.isCurrentIndex(index))
				break;
			
			stopAudioService.playerType = 3;
	    	stopAudioService.setAutoPlay(false);
	    	startService(new Intent(stopAudioService.getStopAction(),
	    			null, this, stopAudioService.getClass()));
			break;
		case 18 : /* Reset */
			if (audioService == null || playlist == null)
				break;
			final AudioService resetAudioService = audioService;
			final Playlist resetPlaylist = playlist;
			boolean resetPlaylistIsPlaying = resetPlaylist.isSamePlaylist(resetAudioService.getPlaylist());
			boolean requestLayout = false;
			// On the current, playing track, reset seeks the service to 0 and clears the cached
			// progress. On any other row only the cached progress is cleared, and the list is
			// redrawn only if something changed.
			if (resetPlaylistIsPlaying && resetPlaylist.isCurrentIndex(index)) {
				resetAudioService.playerType = 3;
				resetAudioService.setAutoPlay(false);
				resetAudioService.seekTo(0);
				final AudioCacheService resetAudioCacheService = audioCacheService;
				if (resetAudioCacheService != null) {
					String url = resetPlaylist.getUri(index);
					resetAudioCacheService.setProgress(url, 0);
				}
				requestLayout = true;
			} else {
				final AudioCacheService resetAudioCacheService = audioCacheService;
				if (resetAudioCacheService != null) {
					String url = resetPlaylist.getUri(index);
					resetAudioCacheService.setProgress(url, 0);
					requestLayout = true;
				}
			}
			if (requestLayout) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) 
					adapter.notifyDataSetChanged();
			}
			break;

		// The sound actions follow one path: the write-settings permission comes first, then the
		// storage permission, then setAsRingtone. Codes 1, 2 and 3 become RingtoneManager types 1,
		// 2 and 4 later.
		case 1 :
			if (!ringtoneEnabled)
				break;
			if (canWriteSettings()) {
				checkRingtonePermission(1, index);
			} else {
				requestWriteSettingsPermission(1, index);
			}
			break;
		case 2 :
			if (!notificationEnabled)
				break;
			if (canWriteSettings()) {
				checkRingtonePermission(2, index);
			} else {
				requestWriteSettingsPermission(2, index);
			}
			break;
		case 3 :
			if (!alarmEnabled)
				break;
			if (canWriteSettings()) {
				checkRingtonePermission(3, index);
			} else {
				requestWriteSettingsPermission(3, index);
			}
			break;
		case 4 : /* Share */
			if (!shareEnabled)
				break;
			Intent shareIntent = null;

			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					// The share text comes from the item's metadata, and an empty result falls
					// back to the listening_to text with the app name.
					String nowPlayingText = getNowPlayingText(audioItem);
					if (nowPlayingText.length() == 0)
						nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			if (shareIntent != null) {
				startActivity(shareIntent);
			}
			break;

		// Downloads the item and plays it when finished. The play request is wrapped in a
		// PendingIntent that the cache service fires later, and it carries the playlist id, the
		// manager prefix and its own PendingIntent for reloading the saved playlist. Live streams
		// and items that cannot be downloaded are skipped.
		case 11 : { /* Create autodownload and stream */
			Playlist currentPlaylist = this.playlist;
			if (currentPlaylist == null)
				break;
			AudioItem audioItem = currentPlaylist.getItem(index);
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
				break;

			// The play and load PendingIntents each take a fresh RequestCodes value, so neither
			// reuses a PendingIntent created earlier for another track.
			int requestCode = RequestCodes.next();
			String title = audioItem.title;

			Intent playIntent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY",
					null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
			playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
			if (currentPlaylist != null)
				playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", currentPlaylist.id);
			playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX",
					Radio52840_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty())
				playIntent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);
			Intent loadIntent = Radio52840_PlaylistManager.createLoadIntent(this, "Radio52840_playlist.json");
			playIntent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

			PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
			
			if (pendingPlayIntent != null) {
				// With the cache service bound, the download is requested directly. Otherwise a
				// DOWNLOAD intent with the same uri, autoplay flag and PendingIntent starts the
				// service.
				if (audioCacheService != null)
					audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
				else {
			        Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null,
			        		getApplicationContext(), AudioCacheService.class);
			        intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);
			        intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
			        intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", pendingPlayIntent);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
				return true;
			}

	        /*
			 * Send analytics event
			 */
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio52840");
			break;
		}
		// Queues a download without playback. Live streams and items that cannot be downloaded are
		// left alone.
		case 12 : { /* Autodownload */
			Playlist currentPlaylist = this.playlist;
			if (currentPlaylist == null)
				break;
			AudioItem audioItem = currentPlaylist.getItem(index);
			if (audioItem == null)
				break;

			if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				if (audioCacheService != null) {
					audioCacheService.enqueueDownload(audioItem.uri);
				} else {
					Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);						
					intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);						
					startService(intent);
				}
			}
			break;
		}
		
		// Cancelling requires the bound cache service. Unlike download and delete, there is no
		// intent fallback.
		case 13 : { /* Stop download */
			Playlist currentPlaylist = this.playlist;
			if (currentPlaylist == null || audioCacheService == null)
				break;
			AudioItem audioItem = currentPlaylist.getItem(index);
			if (audioItem == null)
				break;

			audioCacheService.cancelDownload(audioItem.uri);
			break;
		}
		
		// Both play codes simply start the row through playTrack, and the cache service decides
		// whether the stream or the downloaded file is used.
		case 14 : /* Play stream */
		case 15 : /* Play autodownload */
			playTrack(index);
	        /*
			 * Send analytics event
			 */
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio52840");
			break;
			
		case 19 : { /* Delete file */
			Playlist currentPlaylist = this.playlist;
			if (currentPlaylist == null)
				break;
			AudioItem audioItem = currentPlaylist.getItem(index);
			if (audioItem == null)
				break;
			
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(audioItem.uri);
			} else {
				Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", audioItem.uri);						
				startService(intent);
			}
			break;
		}
		
		// The item is parked in pendingItem and the progress dialog is shown. onPrepareDialog for
		// dialog 3 then starts the matching loader.
		case 6 : { /* Track info */
			Playlist currentPlaylist = this.playlist;
			if (currentPlaylist == null)
				break;
			AudioItem audioItem = currentPlaylist.getItem(index);
			if (audioItem == null)
				break;

			audioItem.type.isLiveStream();
			pendingItem = audioItem;
			showDialog(3);
			break;
		}

		default :
			return super.onContextItemSelected(item);
		}
		
		// Every case that breaks out of the switch counts as handled, even when a guard skipped
		// the work.
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio52840_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The LocalBroadcastManager must exist before onStart registers the receivers, so it is
		// fetched first.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio52840_activity_title);
		
		// The controls layout is inflated into the stub. An inflated id of -1 (View.NO_ID) keeps
		// the inflated layout's own ids, which findViewById(R.id.music_controls) in
		// onToolbarSwatchReady relies on.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
		    stub.setLayoutResource(R.layout.radio_controls);
		    stub.setInflatedId(-1);
		    View view = stub.inflate();
		    if (view == null)
		        stub.setVisibility(View.GONE);
		}
		
		// The three transport buttons send their clicks to onClick. Previous, next and the mode
		// indicators get no listener here.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

    	if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);
		boolean wasShowingTrackInfo = false;
		// Restores the track-info dialog fields, the last empty-info stream uri, the status text
		// and the refresh flags saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
	        // Load bad html flag
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending item means the info was still loading, which counts as showing for the
			// load age chosen below.
			if (pendingItem != null)
				wasShowingTrackInfo = true;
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
            
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        if (intent != null) {
            // A value of -1 means no track was requested. Otherwise the index is played once, when
            // the service connects or the list is refreshed, and then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file.
        // Otherwise the playlist is built at once from the resource arrays and shown.
        if (!Radio52840_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio52840_track_types, R.array.Radio52840_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				// Passes 0 when a track-info dialog is being restored. Otherwise it passes
				// 24*3600*1000 = 86,400,000 ms, one day.
				long maxAge = (showingTrackInfo || wasShowingTrackInfo) ? 0 : 24*3600*1000;
				loadPlaylist(maxAge);
			} else {
	    	    Playlist.PlaylistExpander playlistExpander =
	    	    		new Playlist.PlaylistExpander(this);
	    	    playlistExpander.path = "Radio52840/radio_playlist_175220_130378_52840";
	    	    playlistExpander = playlistExpander.addTracks(this,
	    	    		R.array.Radio52840_track_files,
	    	    		R.array.Radio52840_track_titles,
	    	    		R.array.Radio52840_track_descriptions,
	    	    		R.array.Radio52840_track_types);
	    		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		    	playlistExpander.shuffleMode = getPlaylistMode();
		    	playlistExpander.repeatMode = RepeatMode.OFF;
	    		playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
		        updateRecyclerView();
	    	}
        } else {
        	// The manager is already busy, so its result arrives later through
        	// PlaylistManagerReceiver. Here the refresh flags are only set on a fresh start, and
        	// the spinner starts if an expansion is running.
        	if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio52840_track_types, R.array.Radio52840_track_files);
        		refreshAvailable = playlistExpandable;
        	}
			if (Radio52840_PlaylistManager.isExpanding(this)) {
				setRefreshAnimation();
			}
        }

		// The hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Passing -1 makes applyToolbarColors take the text color from the toolbar theme until a
		// palette swatch arrives.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 shows the collected track info, and dialog 3 is the indeterminate progress
        // shown while that info loads.
        switch (dialogId) {
        case 2 : /* Track info */
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	
        	builder.setTitle(R.string.track_info_dialog_title)
        		.setView(trackInfoView)
        		.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag makes onPrepareDialog skip filling the views, and it
						// records the dialog as closed in saved state.
						showingTrackInfo = false;
					}
        		});
        	builder.setOnCancelListener(new Dialog.OnCancelListener() {
        		public void onCancel(DialogInterface dialog) {
        			showingTrackInfo = false;
        		}
        	});
        	
        	return builder.create();
        case 3 : /* Getting track info */
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running loader and drops the pending
			// item, so its callback cannot show a dialog afterwards.
			progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
        }
        
		return super.onCreateDialog(dialogId);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share item is forced into the action bar with its own icon, or removed entirely when
		// sharing from the menu is off.
		if (shareMenuEnabled) {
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
		
		// If refreshPlaylist ran before the menu existed, refreshSpinning is set, and the
		// animation starts now that the item is known.
		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				setRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Uses a three-argument overload of the superclass method, which receives the inflater,
		// the menu and a boolean flag.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
	public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running info loader is cancelled and its pending item dropped, so no callback shows a
		// dialog on a destroyed activity.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ShuffleMode newShuffleMode;
		RepeatMode newRepeatMode;
		
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.refresh :
        	// The scroll position and playback state are stored before the playlist is rebuilt, so
        	// updateRecyclerView can scroll back to them.
        	savePlaylistState();
            refreshPlaylist();
	        /*
			 * Send analytics event
			 */
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio52840");
			Analytics.trackEvent("Radio", "Refresh", null);
            break;
			
        case R.id.share :
        	String nowPlayingText = "";
        	
        	// With a service track, the service's text is used, unless it is no_track, with the
        	// uri appended for remote items. Without one, the text comes from this playlist's
        	// current item. An empty result falls back to the app name.
        	if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                		!trackTitle.equals(getString(R.string.no_track)))
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                
    			AudioItem audioItem = audioService.getCurrentItem();
    			if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
    			}
        	} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                nowPlayingText = getNowPlayingText(this.playlist.getCurrentItem());
        	}
            if (nowPlayingText.length() == 0)
                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            
            startActivity(intent);
            break;

        case R.id.shuffle_mode_on :
        	newShuffleMode = ShuffleMode.SHUFFLE;
        	setPlaylistMode(newShuffleMode, null);
        	// Shuffle choices are applied here but reported as not handled, so the superclass also
        	// sees the selection.
        	handled = false;
        	break;
        case R.id.shuffle_mode_off :
        	newShuffleMode = ShuffleMode.SEQUENTIAL;
        	setPlaylistMode(newShuffleMode, null);
        	handled = false;
        	break;
            
        case R.id.repeat_mode_off :
        	// Repeat choices need a playlist. Without one, the item is passed on to the
        	// superclass.
        	if (this.playlist != null) {
        		newRepeatMode = RepeatMode.OFF;
            	setRepeatMode(newRepeatMode, null);
        	} else
        		handled = false;
        	break;
        case R.id.repeat_mode_single :
        	if (this.playlist != null) {
        		newRepeatMode = RepeatMode.ONE_TRACK;
            	setRepeatMode(newRepeatMode, null);
        	} else
        		handled = false;
        	break;
        case R.id.repeat_mode_all :
        	if (this.playlist != null) {
        		newRepeatMode = RepeatMode.ALL_TRACKS;
            	setRepeatMode(newRepeatMode, null);
        	} else
        		handled = false;
        	break;

        case R.id.stop :
        	if (audioService != null) {
		    	startService(new Intent(audioService.getStopAction(),
		    			null, this, audioService.getClass()));
            }
        	break;
            
        case R.id.goto_current_track :
        	// This option only shows a toast, whatever the playback state.
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	break;

        default :
        	handled = false;
        }

        if (handled)
        	return true;
            
		if (super.onOptionsItemSelected(item))
			return true;

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position and playback state in the activity's own preferences on every
		// pause.
		savePlaylistState();
		
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

        // Fills the info dialog from the trackInfo fields each time it is shown. Each optional
        // section keeps its heading, divider and text either all visible or all gone.
        switch (dialogId) {
        case 2 : /* Track info */
        	// Filling is skipped once the dialog has been closed or cancelled.
        	if (!showingTrackInfo)
        		break;
			if (trackInfoView == null)
				break;
        	
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				// An empty title shows the track_has_no_title text instead.
				titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
	        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	            if (artistHeading != null) {
	                artistHeading.setVisibility(View.VISIBLE);
	            }
	            if (artistLine != null) {
	                artistLine.setVisibility(View.VISIBLE);
	            }
	            if (artistText != null) {
	                artistText.setText(trackInfoArtist);
	                artistText.setVisibility(View.VISIBLE);
	            }
	        } else {
	            if (artistHeading != null) {
	                artistHeading.setVisibility(View.GONE);
	            }
	            if (artistLine != null) {
	                artistLine.setVisibility(View.GONE);
	            }
	            if (artistText != null) {
	                artistText.setVisibility(View.GONE);
	            }
	        }
	        
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
	        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
	        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	            if (albumHeading != null) {
	                albumHeading.setVisibility(View.VISIBLE);
	            }
	            if (albumLine != null) {
	                albumLine.setVisibility(View.VISIBLE);
	            }
	            if (albumText != null) {
	                albumText.setText(trackInfoAlbum);
	                albumText.setVisibility(View.VISIBLE);
	            }
	        } else {
	            if (albumHeading != null) {
	                albumHeading.setVisibility(View.GONE);
	            }
	            if (albumLine != null) {
	                albumLine.setVisibility(View.GONE);
	            }
	            if (albumText != null) {
	                albumText.setVisibility(View.GONE);
	            }
	        }
	        
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
	        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
	        if (trackInfoYear != null && trackInfoYear.length() > 0) {
	            if (yearHeading != null) {
	                yearHeading.setVisibility(View.VISIBLE);
	            }
	            if (yearLine != null) {
	                yearLine.setVisibility(View.VISIBLE);
	            }
	            if (yearText != null) {
	                yearText.setText(trackInfoYear);
	                yearText.setVisibility(View.VISIBLE);
	            }
	        } else {
	            if (yearHeading != null) {
	                yearHeading.setVisibility(View.GONE);
	            }
	            if (yearLine != null) {
	                yearLine.setVisibility(View.GONE);
	            }
	            if (yearText != null) {
	                yearText.setVisibility(View.GONE);
	            }
	        }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}
			
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is posted so that it runs after the new text is laid out.
					// Otherwise scrollTo would act on the old content height.
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null)
					scroll.post(new Runnable() {
					    public void run()
					    {
					        scroll.scrollTo(0, trackInfoScrollY);
					    }
					});
				}
			} else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
        	break;
        // Starts the loader for pendingItem. The progress dialog stays up until showTrackInfo
        // removes it, or until a failure posts its removal.
        case 3 : { /* Getting track info */
			final AudioItem audioItem = pendingItem;
			if (audioItem == null) {
				// The removal is posted because this code runs inside the preparation of dialog 3
				// itself.
				if (handler != null) handler.post(new Runnable() {
					public void run() {
						removeDialog(3);
					}
				});
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				break;
			}
        	
			if (audioItem.type.isLiveStream()) {
        		// If the stream's uri is the one that last returned empty info, empty info is
        		// shown at once without another network fetch.
        		if (!isNewBadHtml(audioItem.uri)) {
					showTrackInfo(audioItem, TrackInfo.empty());
        			break;
        		}

        		pendingItem = audioItem;
		    	TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
					public void onTrackInfo(TrackInfo trackInfo) {
						// A status page that gave no info is kept as the bad one, so it is not
						// fetched again.
						if (trackInfo == TrackInfo.empty())
							lastBadHtml = audioItem.uri;
						showTrackInfo(audioItem, trackInfo);
					}
				};
		    	StreamInfoTask task = new StreamInfoTask(callback);
		    	// The task is kept in trackInfoLoader so that the cancel listener and onDestroy
		    	// can cancel it.
		    	trackInfoLoader = task;
		    	task.execute(new String[] { audioItem.uri });
			} else {
				pendingItem = audioItem;
		    	TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
					public void onTrackInfo(TrackInfo trackInfo) {
						showTrackInfo(audioItem, trackInfo);
					}
				};

				if (audioItem.isAsset()) {
		        	AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
		        	this.trackInfoLoader = task;
		        	
					try {
						String audioAssetPath = audioItem.uri;
						String audioFolderPath = playlist != null ? playlist.folder : null;
						// Asset paths are relative to the playlist folder. With folder "music" and
						// uri "a.mp3", the asset opened is "music/a.mp3".
						if (audioFolderPath != null && !"".equals(audioFolderPath)) {
							audioAssetPath = audioFolderPath + "/" + audioAssetPath;
						}
						
						AssetFileDescriptor fd = getAssets().openFd(audioAssetPath);
						task.execute(new AssetFileDescriptor[] { fd });
					} catch (IOException e) {
						e.printStackTrace();
						
						trackInfoLoader = null;
						pendingItem = null;
						
						if (handler != null) handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
								trackInfoTitle = audioItem.title != null ? audioItem.title : "";
								trackInfoDescription = audioItem.description != null ? audioItem.description : "";
								trackInfoAlbum = "";
								trackInfoArtist = "";
								trackInfoYear = "";
								trackInfoShoutcast = "";
								trackInfoScrollY = 0;
                                showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				} else {
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
		        	this.trackInfoLoader = task;
			    	task.execute(new String[] { audioItem.uri });
				}
			}
			
			break;
        }
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		// The request codes are the type codes passed by checkRingtonePermission. Here
		// pendingRingtoneType holds the track index, and code 3 maps to RingtoneManager type 4.
		switch (requestCode) {
		case 1 :
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setAsRingtone(this.pendingRingtoneType, 1);
			}
            break;
		case 2 :
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setAsRingtone(this.pendingRingtoneType, 2);
			}
            break;
		case 3 :
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setAsRingtone(this.pendingRingtoneType, 4);
			}
            break;
		default :
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
        // The pending request is cleared whatever the outcome, so a later result cannot reuse it.
        pendingRingtoneTrack = -1;
        pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// An expandable playlist is brought up to date on return. An EXPANDED status triggers a
		// new expansion, and a SAVED status reloads with a one-day (86,400,000 ms) maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			
			// Restore the playlist manager to its previous state
			PlaylistStatus status = Radio52840_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24*3600*1000;
				loadPlaylist(maxAge);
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
		// Set when the activity is recreated for a configuration change, and cleared again in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Uses the same keys that onCreate reads, so any rename must change both places.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
        // Save bad html flag
        outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing. Otherwise the last
		// stored trackInfoScrollY is written.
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
		
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        String status = statusText;
		outState.putString("StatusText", status);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reads the stored player type each time the activity becomes visible.
		playlistMode = PodcastPreferences.getPlayerType(this);

		// The two flags stop a second bindService call while a bind is still waiting for
		// onServiceConnected.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so registrations never stack.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
					broadcastManager.registerReceiver(audioServiceReceiver,
							audioServiceFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneReceiverFilter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
			ringtoneReceiverFilter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
			ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
					broadcastManager.registerReceiver(ringtoneReceiver,
							ringtoneReceiverFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistReceiverFilter = new IntentFilter("com.mivorio.dev130378.app175220.Radio52840.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistReceiverFilter.addAction("com.mivorio.dev130378.app175220.Radio52840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistReceiverFilter.addAction("com.mivorio.dev130378.app175220.Radio52840.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistReceiverFilter.addAction("com.mivorio.dev130378.app175220.Radio52840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistReceiverFilter.addAction("com.mivorio.dev130378.app175220.Radio52840.PlaylistManager.broadcast.ERROR");
			playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
					broadcastManager.registerReceiver(playlistReceiver,
							playlistReceiverFilter);
			}
		}
		
        updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop only when the manager is not already saving or expanding
		// it.
		if (playlistExpandable && !Radio52840_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

	    // Unbinding also clears serviceBinding, so the next onStart binds again.
	    if (serviceBound) {
			unbindService(playerConnection);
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
		
		// The cached views are dropped so that they are looked up fresh after a restart.
		trackTitleView = null;
		seekBar = null;
		
    	stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
		// A vibrant color of -1 means the swatch had no color, so the controls keep their
		// background and only the text colors are applied.
		if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        
        applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getAnalyticsEventName() {
		// Returns "radio_event", the lowercased category followed by "_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	
	
	//**********************************************************************************************
	// SECTION: Radio only implementation
	//**********************************************************************************************

	private int textColor = 0xdfffffff;
	/**
	 * Starts equal to the initial textColor, and applyToolbarColors replaces it with a contrast
	 * color from the toolbar theme when one exists.
	 */
	private int accentTextColor = textColor;
	private CacheTask trackInfoTask;
	
	/**
	 * The track index requested by the AutoPlayTrack intent extra, or -1 when there is none or
	 * after it has been used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Looks up the time view on first use. Until the controls exist, calls are silently ignored.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * statusText is updated even when no title view exists, so saved state and the Stopped checks
	 * still see the latest text.
	 */
	private void setTrackTitle(String text) {
        statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

    private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder holds a reference to the service, and get() returns null if that
			// reference has been cleared, which the null checks below allow for.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
	        serviceBound = true;

	        updatePlaybackUi();
			
	        if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (blinkController != null)
						blinkController.start();
				}
			}

			// If the service holds a non-empty version of this playlist, this screen adopts the
			// service's instance so the rows show its index and state. Otherwise the service gets
			// this playlist with autoplay off.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
		        if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
		            if (playlist.isSamePlaylist(audioServicePlaylist)) {
		            	playlist = audioServicePlaylist;
		            	audioService.playerType = 3;
		                audioService.setAutoPlay(false);
		                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		                if (adapter != null)
		                    adapter.setPlaylist(audioServicePlaylist);
		            }
		        } else {
		            audioService.setPlaylist(playlist);
		            audioService.playerType = 3;
			        audioService.setAutoPlay(false);
		        }
		        
				// A requested track plays only if the service is stopped, or paused on another
				// playlist, so a paused track of this playlist is not restarted.
				if (autoPlayTrack >= 0) {
					boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
	                pendingPlaylistRefresh = false;
				} else {
					if (pendingPlaylistRefresh) {
		            	playTrack(0);
		                pendingPlaylistRefresh = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. The audioService reference stays until onDestroy.
            serviceBound = false;
		}
    };
    
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The cache service reference comes from the same binder type as the audio service.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio52840_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            
            trackInfoTask = null;
		}
    };

	/**
	 * The running info task, or null. It is cleared by showTrackInfo, by a cancelled progress
	 * dialog and by onDestroy.
	 */
	TrackInfoTask trackInfoLoader;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The visibility the next blink run applies, flipped after each run.
	 */
	private boolean timeBlinkVisible = false;

	private Playlist playlist;
	private PlayerType playlistMode = PlayerType.STREAM;
	/**
	 * When set, updateRecyclerView or a service connection plays track 0 under the same
	 * stopped-or-other-playlist rule as autoplay, and then clears it.
	 */
	private boolean pendingPlaylistRefresh;
	
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is not
	 * available.
	 */
	private MenuItem refreshMenuItem;
	
	private int displayRotation = -1;
	
	/**
	 * True when the resource tracks need expanding by the playlist manager. In that case the
	 * playlist is loaded, saved and refreshed through broadcasts rather than built directly.
	 */
	private boolean playlistExpandable;
	private boolean refreshAvailable;
	/**
	 * Records a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
	 * start it later.
	 */
	private boolean refreshSpinning;
	private boolean ringtoneEnabled = false;
	/**
	 * As written by checkRingtonePermission and requestWriteSettingsPermission, this field holds
	 * the action code 1, 2 or 3 and pendingRingtoneType holds the track index. Both are -1 when
	 * nothing is pending.
	 */
	private int pendingRingtoneTrack = -1;
	private int pendingRingtoneType = -1;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and nulled in onStop.
	 */
	private PlaylistCacheTask cacheSyncTask;

	/**
	 * Before API 23, writing system settings needs no runtime grant, so the check passes there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean hasTelephony() {
    	TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	// A device counts as having telephony when there is no TelephonyManager or its phone type
    	// is not 0 (PHONE_TYPE_NONE).
    	return phone == null || phone.getPhoneType() != 0;
	}
	
    /**
     * Stores the pending pair, then asks for external storage write permission when it is missing,
     * showing a rationale first if the platform wants one. When the permission is already held,
     * the sound is set at once and the pair is cleared.
     */
    private void checkRingtonePermission(int type, int index) {
		this.pendingRingtoneTrack = type;
		this.pendingRingtoneType = index;

		int writeExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE :
									// Confirming requests the permission with the pending action
									// code as the request code, which onRequestPermissionsResult
									// maps back to a sound type. Cancelling clears the pair.
									ActivityCompat.requestPermissions(Radio52840.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRingtoneTrack);
									break;
								default :
						    		pendingRingtoneTrack = -1;
						    		pendingRingtoneType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
					    		pendingRingtoneTrack = -1;
					    		pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
        	// Maps action codes to RingtoneManager types: 1 to ringtone 1, 2 to notification 2,
        	// and 3 to alarm 4.
        	switch (type) {
        	case 1 :
            	setAsRingtone(index, 1);
        		break;
        	case 2 :
            	setAsRingtone(index, 2);
        		break;
        	case 3 :
            	setAsRingtone(index, 4);
        		break;
        	}
            pendingRingtoneTrack = -1;
            pendingRingtoneType = -1;
		}
	}

    /**
     * Stores the pending pair and, once the user confirms, opens the system write-settings screen
     * for this package with request code 50. onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(int type, int index) {
		this.pendingRingtoneTrack = type;
		this.pendingRingtoneType = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE :
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
							startActivityForResult(intent, 50);
							break;
						default :
				    		pendingRingtoneTrack = -1;
				    		pendingRingtoneType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
			    		pendingRingtoneTrack = -1;
			    		pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Cancelling with back goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String messageText,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog confirmDialog = new AlertDialog.Builder(this)
			.setMessage(messageText)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
		confirmDialog.show();
	}

	/**
	 * True from the moment dialog 2 is scheduled until it is closed or cancelled, and saved so
	 * that rotation restores the dialog's contents.
	 */
	boolean showingTrackInfo;
    /**
     * The uri of the last stream whose status fetch came back empty. It is volatile because a task
     * callback may write it from another thread.
     */
    volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It is parcelled into saved state so that a recreated
	 * activity knows info was loading.
	 */
	AudioItem pendingItem;
	
	/**
	 * The playlist is passed through the manager's static current-playlist slot before the SAVE
	 * intent starts the manager, which reads it from there.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52840.PlaylistManager.action.SAVE",
                null, this, Radio52840_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio52840_playlist.json");
        Radio52840_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
	}
	
	/**
	 * Asks the manager to load the saved file, passing the maximum age for the saved data. The
	 * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52840.PlaylistManager.action.LOAD",
                null, this, Radio52840_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio52840_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
	}

	/**
	 * Only the three RingtoneManager type values have names, and any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE :
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION :
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM :
			stringId = R.string.alarm_sound;
			break;
		default :
			throw new IllegalArgumentException("Invalid type: " + type);
		}
			
		return getString(stringId);
	}
	
	/**
	 * Moves the playlist cursor and then plays through the service. The item is taken from the
	 * adapter, so a row that does not exist, or no bound service, stops here after the cursor has
	 * already moved.
	 */
	private void playTrack(int index) {
		if (this.playlist != null)
			this.playlist.setCurrentIndex(index);
		
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? 
				adapter.getItem(index) :
				null;
        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(this.playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
    	
    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    	intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
    	startService(intent);

    	// The title view is looked up again, so the next updatePlaybackUi copies the new track's
    	// text.
    	trackTitleView = null;

       	// If the service is not yet bound, it is bound with the same PLAY intent, and
       	// onServiceConnected then refreshes the UI.
       	if (!serviceBound) {
       		serviceBinding = true;
    		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	} else {
	        updatePlaybackUi();
    	}
	}
	
	/**
	 * Builds a playlist shell carrying only the path, mode and owner, hands it to the manager's
	 * static slot, and sends EXPAND with the resource array ids so the manager adds the tracks and
	 * then saves the file. The result arrives as PLAYLIST_EXPANDED.
	 */
	private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio52840.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio52840_PlaylistManager.class);

	    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
	    playlistExpander.path = "Radio52840/radio_playlist_175220_130378_52840";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    	playlistExpander.shuffleMode = getPlaylistMode();
    	playlistExpander.repeatMode = RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		// This local variable shadows the field, so the screen keeps its old list until the
		// expanded one arrives.
		Playlist playlist = playlistExpander.build();
		Radio52840_PlaylistManager.setCurrentPlaylist(playlist);
		
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52840_track_files);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52840_track_titles);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52840_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52840_track_types);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", "Radio52840_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        setRefreshAnimation();
	}
	
	private void updateRecyclerView() {
		if (recyclerView == null)
			return;
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once. Later calls only give it the new playlist, so the row
        // layout and listeners stay the same.
        if (adapter == null) {
        	adapter = new AudioListAdapter(this, this, this,
        			this.playlist, R.layout.audio_list_row_radio52840);
        	recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter audioAdapter = (AudioListAdapter) adapter;
            if (audioAdapter != null)
            	audioAdapter.setPlaylist(this.playlist);
        }

		// The saved row comes from the activity's own preferences, written by savePlaylistState,
		// and defaults to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
	        if (layoutManager != null)
		        layoutManager.scrollToPosition(listIndex);
		}

		if (this.playlist == null || audioService == null)
			return;

        // A requested track plays only when the service is stopped, or paused on a different
        // playlist. The request is consumed whether or not it played.
        if (this.autoPlayTrack >= 0) {
        	boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
				playTrack(this.autoPlayTrack);
		    }
			this.autoPlayTrack = -1;
		} else {
	        if (!pendingPlaylistRefresh)
	        	return;
        	boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
				playTrack(0);
		    }
        }
		pendingPlaylistRefresh = false;
	}

	/**
	 * A named preferences file, separate from the activity preferences used for the list position,
	 * that stores the shuffle and repeat choices.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app175220.AudioActivity", MODE_PRIVATE);
	}

	private RepeatMode getPlaylistRepeatMode() {
		// Returns OFF whatever REPEAT_MODE is stored, so loaded and expanded playlists start with
		// repeat off.
		return RepeatMode.OFF;
	}
	
	/**
	 * The mode comes from the saved setting, then this playlist, then the service, and is
	 * SEQUENTIAL when none exists.
	 */
	private ShuffleMode getPlaylistMode() {
    	ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
			mode = ShuffleMode.valueOf(savedMode);
        if (mode != null)
        	return mode;

        if (this.playlist != null)
        	return this.playlist.shuffleMode;
        if (audioService != null)
    		return audioService.getShuffleMode();
        
        return ShuffleMode.SEQUENTIAL;
	}
	
	/**
	 * Applies the mode to the service and to this playlist, stores its name under REPEAT_MODE, and
	 * shows the toast only for non-empty text.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (this.playlist != null)
			this.playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the value is on disk before the method returns.
				prefsEditor.commit();
			}
		}

        if (toastText != null && toastText.length() > 0)
        	showToast(toastText);
	}
	
	/**
	 * Both this playlist and the service's playlist object get the mode, since they can be
	 * different instances.
	 */
	private void setPlaylistMode(ShuffleMode mode, String toastText) {
		if (this.playlist != null)
			this.playlist.shuffleMode = mode;
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

        if (toastText != null && toastText.length() > 0)
        	showToast(toastText);
	}
	
	/**
	 * Creates the toast once with empty text, then only replaces its message on later calls.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0)
			return;
		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText(message);
			this.toast.show();
		}
	}
	
	private void savePlaylistState() {
        if (layoutManager == null)
            return;

        // Uses the first completely visible row, or row 0 when no row is fully visible.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) index = 0;
		
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
            return;
        
        SharedPreferences.Editor prefsEditor = prefs.edit();
        
        if (prefsEditor == null)
            return;
        
	    prefsEditor.putInt("listIndex", index);
    	if (this.playlist != null) {
		    // Also stores the playlist's playback state name and current index next to the list
		    // position.
		    prefsEditor.putString("playerState", this.playlist.playbackState.name());
    		prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
    	}
	    prefsEditor.commit();
	}

	private boolean isPlayingThisPlaylist() {
		// True only with a bound service, a playlist and the service holding the same playlist.
		// Most UI updates check this first.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean retainingInstance;
	
	private ImageButton playButton,
		pauseButton,
		stopButton;
	
	/**
	 * A value of -1 takes the text color from the toolbar theme. Any other value is used as given.
	 * The accent color is then derived from the theme against that text color, and the transport
	 * icons, title and time are tinted with the text color.
	 */
	private void applyToolbarColors(int vibrantTextColor) {
		if (vibrantTextColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				vibrantTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
				this.textColor = vibrantTextColor;
			}
		} else {
            this.textColor = vibrantTextColor;
		}
		
		this.accentTextColor = this.textColor;
    	int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    	if (toolbarTheme != 0) {
    		int contrastColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, toolbarTheme), this.textColor);
    		this.accentTextColor = contrastColor;
    	}

		ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        	playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        	pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null)
        	trackTitleText.setTextColor(this.textColor);
		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null)
        	timeCurrentText.setTextColor(this.textColor);
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
        	stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * True only with the cache service present, a non-empty name and an existing file at the path
	 * the service gives for it.
	 */
	private boolean cachedFileExists(String file) {
		return audioCacheService != null && file != null && file.length() > 0 &&
				new File(audioCacheService.getFilePath(file)).exists();
	}

	/**
	 * A background pass that brings cache entries in line with the files on disk and with the
	 * service's playback. It returns a Boolean telling whether any entry changed, and
	 * onPostExecute then redraws the list. The radio field must be set before execute.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		Radio52840 radio;
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = radio.playlist;
			boolean markedPlayingItems = false;
			final AudioCacheService audioCacheService = radio.audioCacheService;
			// Without a playlist or a cache service there is nothing to compare, so false is
			// returned.
			if (playlist == null || audioCacheService == null) {
				if (radio.playlist != null) {
					AudioCacheService service = radio.audioCacheService;
				}
				return new Boolean(markedPlayingItems);
			}
			
			// A cached file counts as present only when the network is unmetered and the file
			// exists, so on a metered network downloaded entries are marked not downloaded.
			boolean isWifiOrEthernet = NetworkState.isUnmetered();
			boolean isMobileAllowed = NetworkState.isDownloadAllowed();
			
			final AudioService audioService = radio.audioService;
			if (audioService != null) {
		        // The current item is matched only while the service plays this playlist.
		        // Otherwise the empty item is compared, which matches no row.
		        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				AudioItem currentAudioItem = isPlaying ? audioService.getCurrentItem() :
					AudioItem.empty();
				
		        int playlistSize = playlist.size();
				for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem == null)
						continue;
					
					String from = audioItem.uri;
					boolean isCurrentItem = audioItem.matches(currentAudioItem);
					
					// A downloaded entry whose file is absent loses its downloaded flag. An entry
					// in DOWNLOADED state without the flag gains it when the file is present, and
					// is reset to NONE otherwise.
					if (audioCacheService.hasItem(from)) {
						CacheItem cacheItem = audioCacheService.getItem(from);
						if (cacheItem.downloaded) {
							boolean exists = isWifiOrEthernet && radio.cachedFileExists(cacheItem.fileName);
							if (!exists) {
								audioCacheService.setDownloaded(from, false);
								markedPlayingItems = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean exists = isWifiOrEthernet && radio.cachedFileExists(cacheItem.fileName);
							if (exists) {
								audioCacheService.setDownloaded(from, true);
							} else {
	    			    		audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
							}
    			    		markedPlayingItems = true;
						}

						CacheItem.CacheState state = cacheItem.state;
						// Queued entries are re-queued when mobile downloads are allowed. An entry
						// marked PLAYING or STREAMING that is not the current item of this
						// playlist is set to STOPPED.
						if (isMobileAllowed && state == CacheItem.CacheState.QUEUED) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								audioCacheService.enqueueDownload(audioItem.uri);
							}
						} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
								(!isPlaying || !isCurrentItem)) {
							audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
	    					markedPlayingItems = true;
						}
					}						
					
					// The current item takes the service's live state: STREAMING or PLAYING while
					// playing, and PAUSED while paused.
					if (isPlaying && isCurrentItem) {
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
	    						audioCacheService.setStatus(from, CacheItem.CacheState.STREAMING);
							} else {
	    						audioCacheService.setStatus(from, CacheItem.CacheState.PLAYING);
							}
	          			    markedPlayingItems = true;
						} else if (audioService.isPaused()) {
    						audioCacheService.setStatus(from, CacheItem.CacheState.PAUSED);
          			    	markedPlayingItems = true;
    					}
					}
				}
			} else {
		        // Without a service only the file checks run: a present downloaded file is
		        // skipped, and every other entry that changes sets the result to true.
		        int playlistSize = playlist.size();
				for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem == null)
						continue;
					
					String from = audioItem.uri;
					
					if (audioCacheService.hasItem(from)) {
						CacheItem cacheItem = audioCacheService.getItem(from);
						if (cacheItem.downloaded) {
							boolean exists = isWifiOrEthernet && radio.cachedFileExists(cacheItem.fileName);
							if (exists)
								continue;
							audioCacheService.setDownloaded(from, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							boolean exists = isWifiOrEthernet && radio.cachedFileExists(cacheItem.fileName);
							if (exists) {
								audioCacheService.setDownloaded(from, true);
							} else {
	    			    		audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
							}
						}
			    		markedPlayingItems = true;
					}						
				}
			}
		
			return new Boolean(markedPlayingItems);
		}
		
		@Override
	    protected final void onPostExecute(Object result) {
	        // The list is redrawn only for an uncancelled pass that changed something and while
	        // the list still exists.
	        boolean changed = (Boolean) result;
	        if (!isCancelled() && changed && radio.recyclerView != null) {
    			RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
	    		if (adapter != null)
    				adapter.notifyDataSetChanged();
	        }
		}
		
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml. With lastBadHtml "u1", "u2" is new
	 * and "u1" is not.
	 */
	private boolean isNewBadHtml(String newBadHtml) {
		return newBadHtml != null && !newBadHtml.equals(lastBadHtml);
	}

	/**
	 * Checks, in order, that storage is mounted, that a playlist exists, that the index is valid,
	 * that the item is not a live stream and, for ringtones, that telephony exists. Each failure
	 * shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsRingtone(int index, int type) {
		String storageState = Environment.getExternalStorageState();
    	if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
    				Toast.LENGTH_LONG).show();
    		return;
    	}
    	if (this.playlist == null) {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
		AudioItem audioItem = this.playlist.isValidIndex(index) ?  this.playlist.getItem(index) : null;
    	if (audioItem == null) {
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	if (audioItem.type.isLiveStream()) {
    		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
    				Toast.LENGTH_LONG).show();
    		return;
    	}

    	if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    		return;
    	}

    	Intent intent = new Intent(this, SetRingtoneService.class);
    	intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", audioItem);
    	intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		intent.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", (type));
		startService(intent);
	}

	/**
	 * Called by loader callbacks. It clears the loader state at once, then posts the dialog work
	 * to the main thread, where the progress dialog is removed, the fields are filled and dialog 2
	 * is shown.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
		trackInfoLoader = null;
		pendingItem = null;
		
		if (handler != null) handler.post(new Runnable() {
			public void run() {
				removeDialog(3);
				
				if (trackInfo == null || trackInfo == TrackInfo.empty()) {
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = "";
				} else {
					String newLine = System.getProperty("line.separator");
					// A non-empty song title is placed under the item title after a blank line, so
					// "Station" with song "Tune" becomes "Station", an empty line, then "Tune".
					trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
							audioItem.title + newLine + newLine + trackInfo.getSongTitle() :
							audioItem.title;
					// Builds five lines: online or offline status, current and unique listeners,
					// peak listeners, maximum listeners, and bitrate.
					trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
							getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + newLine +
							getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + newLine +
							getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + newLine +
							getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				// For a stream whose fetch just came back empty, lastBadHtml already equals its
				// uri, so the Invalid label is logged.
				Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
			}
		});
	}
	
	/**
	 * Without a menu item yet, only the request is recorded, and onCreateOptionsMenu starts the
	 * animation later.
	 */
	private void setRefreshAnimation() {
		if (this.refreshMenuItem == null) {
			this.refreshSpinning = true;
		} else {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshSpinning = false;
		}
	}
	
	/**
	 * Collapsing the action view ends the animation, and the recorded request is cleared as well.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshSpinning = false;
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing is true and the service plays this playlist.
		// For example, a service playing another playlist leaves the play button here.
		final boolean pushButton = playing && isPlayingThisPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(pushButton ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(pushButton ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Brings the controls in line with the service, but only while it plays this playlist. It sets
	 * the title once per lookup of the title view, sets the time (-1 shows 0:00), starts
	 * progressUpdater when playing, and then swaps the play and pause buttons.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlayingThisPlaylist())
			return;

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            setTimeText(position != -1 ?
                    TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
	}

}
