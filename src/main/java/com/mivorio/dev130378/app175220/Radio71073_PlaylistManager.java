package com.mivorio.dev130378.app175220;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs one intent at a time on a worker thread, while onStartCommand and onDestroy
 * run on the main thread; the volatile fields below carry cancel requests between them.
 */
public class Radio71073_PlaylistManager extends IntentService {
	/*
	 * Most recently loaded or expanded playlist.
	 */
	static private Playlist currentPlaylist;

	private static final String PLAYLIST_NAME_PREFIX = "com.mivorio.dev130378.app175220.Radio71073.PlaylistManager.",
						PLAYLIST_PREFERENCES_NAME = "com.mivorio.dev130378.app175220.Radio71073.PlaylistManager",
						PREFERENCES_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev130378.app175220.Radio71073.PlaylistManager.action.LOAD",
							ACTION_EXPAND = "com.mivorio.dev130378.app175220.Radio71073.PlaylistManager.action.EXPAND",
							ACTION_SAVE = "com.mivorio.dev130378.app175220.Radio71073.PlaylistManager.action.SAVE",
							ACTION_CANCEL = "com.mivorio.dev130378.app175220.Radio71073.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME",		// Path of playlist
							EXTRA_STATUS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS",			// ERROR status
							EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID",			// Playlist ID
							EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS",	// Max age of playlist
							EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID",		// Resource IDs for playlist
							EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID",
							EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app175220.Radio71073.PlaylistManager.broadcast.PLAYLIST_LOADED",
							BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app175220.Radio71073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
							BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app175220.Radio71073.PlaylistManager.broadcast.PLAYLIST_SAVED",
							BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app175220.Radio71073.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
							BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev130378.app175220.Radio71073.PlaylistManager.broadcast.ERROR";	// Reason in STATUS

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;									// True if playlist cancel requested
	private android.support.v4.content.LocalBroadcastManager broadcaster;		// Used for broadcasting playlist results and errors
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// Playlist status - status from last operation on playlist

	/**
	 * Constructor
	 */
	public Radio71073_PlaylistManager() {
		super("Radio71073_PlaylistManager");
	}

	/**
	 * Create intent for loading playlist.
	 * 
	 * @param context Calling context
	 * @param playlistFilename Path of playlist
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio71073_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load current playlist.
	 * 
	 * @param playlistFilename Path of playlist
	 * @param maxAge If > 0, max age of playlist; otherwise ignore playlist's age.
	 * @return Playlist or null on error
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist playlist = null;

		// Assigned before open so onStartCommand and onDestroy can cancel this loader even if open
		// throws.
		playlistLoader = new Playlist.PlaylistLoader();		// Setup first, before exceptions can occur
		if (playlistLoader != null) {
			try {
				long timeNow = System.currentTimeMillis();

				playlistLoader.load(this, playlistFilename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// A negative age means the file's timestamp is in the future, which also
					// counts as stale. For example, with maxAge 86400000 a file modified 90000000
					// ms ago is stale, and with maxAge 0 age is never checked.
					boolean stale = (maxAge > 0 && (timeNow - playlistLoader.timestamp < 0 || timeNow - playlistLoader.timestamp > maxAge));
					if (stale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before the caller broadcasts and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				// Failed to load
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Query status of playlist.
	 * 
	 * @param context Calling context
	 * @return PlaylistStatus enum
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains(PREFERENCES_KEY_STATUS)) {
				String statusName = preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Return name prefix used by this service.
	 * 
	 * @return Name prefix
	 */
	public static String getPrefsName() {
		return PLAYLIST_NAME_PREFIX;
	}

	/**
	 * Set the audio player's current playlist.
	 * 
	 * @param playlist Current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save playlist.
	 * 
	 * @param playlist Playlist to save
	 * @param playlistFilename Path to save playlist
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null or empty filename, or a null playlist, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, playlistFilename);
					// Notify listeners that the playlist was saved
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcaster.sendBroadcast(intent);
					// Returning here skips the error path below, which any IOException reaches.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * Set the status for playlist.
	 * 
	 * @param status Status of playlist
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Status is written to shared preferences so the static query methods can read it from
		// other components; commit writes synchronously on the worker thread.
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast error status to caller.
	 * 
	 * @param playlistFilename Path of playlist file, or null if not loading or saving
	 * @param playlistId ID of playlist, or null if it does not exist yet
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the in-memory status, so setStatus must be called before this method to report the
		// right reason.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Get current playlist.
	 * 
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if playlist is being expanded.
	 * 
	 * @param context Calling context
	 * @return Playlist status == EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if playlist is being loaded or expanded.
	 * 
	 * @param context Calling context
	 * @return True if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}

	/**
	 * Returns true if playlist is being saved or expanded.
	 * 
	 * @param context Calling context
	 * @return Playlist status == SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING); 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop playlist loader and expander
		if (status != PlaylistStatus.SAVING) {		// Do not cancel if in the middle of saving
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load playlist
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is one day; createLoadIntent always puts
				// 0L, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAge);
					// Results are published only if no cancel arrived during the load; otherwise
					// the outcome becomes CANCELLED_LOADING even when reading succeeded.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							// Make loaded playlist current
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load or
							// expand.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						return;
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist current = currentPlaylist;
				if (current != null) {
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this check, so saving can be requested with no
					// path; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(playlistFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
							if (playlistExpander != null) {
								// A resource ID left at the default 0 is not a valid resource, and
								// getStringArray throws Resources.NotFoundException.
								final String[] files = resources.getStringArray(filesResId),
										titles = resources.getStringArray(titlesResId),
										descriptions = resources.getStringArray(descriptionsResId),
										trackTypes = resources.getStringArray(trackTypesResId);
								// Build the new playlist
								Playlist.PlaylistExpander expander = playlistExpander;
								// The expanded playlist takes its location fields from the current
								// one.
								expander.path = current.path;
								expander.folder = current.folder;
								expander.folder = current.folder;
								expander.baseUrl = current.baseUrl;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes)
															.build();
							}
						}
					}
					// Cancel is checked after build, so a cancel during expansion discards the
					// result even if it was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (playlist != null) {
						// Success
						setStatus(PlaylistStatus.EXPANDED);

						// Update AudioService
						AudioService.onPlaylistExpanded(playlist);

						// Make expanded playlist current
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Runs after EXPANDED is set, so the final status becomes SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, current.id);
					}
				} else {
					// No playlist is loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Service canceled from ::onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Handled here, on the main thread, rather than in onHandleIntent, because the
				// worker thread may be busy with a load or expand that has to see the flag while
				// it runs. The flag is never reset in this service.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf triggers onDestroy, which also cancels running work.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
