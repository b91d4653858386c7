/*
 * Runs playlist load, expand, save and cancel requests as a queued background service and reports
 * each outcome to in-process receivers through LocalBroadcastManager. Load and expand pass their
 * result to AudioService and store it in the static currentPlaylist, which later expand and save
 * requests read. So an expand or save fails unless an earlier load or expand succeeded. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers such as isExpanding can answer from any ContextWrapper without a service
 * instance. Cancel requests are intercepted in onStartCommand on the main thread; they flag the
 * loader, expander and cancelled field that the worker thread checks.
 */
package com.mivorio.dev130378.app175220;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio6355_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand; checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Latest value passed to setStatus; its name goes into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
		
	/**
	 * Static so it outlives service instances: an IntentService stops itself once its queue is
	 * empty, and the next request reads the playlist left here.
	 */
	private static Playlist currentPlaylist;
	
	public Radio6355_PlaylistManager() {
		super("Radio6355_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent aimed at this service, to be passed to startService.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(Radio6355_ACTION_LOAD, null, ctx, Radio6355_PlaylistManager.class);
		intent.putExtra(Radio6355_PlaylistManager.EXTRA_FILENAME,filename);
		// A max age of 0 skips the staleness check
		intent.putExtra(Radio6355_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and passes the age
	 * check. Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND. A cancelled
	 * load that has not failed leaves the status unchanged for onHandleIntent to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before loading so a concurrent cancel in onStartCommand can reach
		// this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured against the moment loading began.
				long nowMillis = System.currentTimeMillis();
				loader.load(Radio6355_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadMillis = loader.timestamp;
					long playlistAgeMillis = nowMillis - loadMillis;
					// With the 24-hour default of 86,400,000 ms, a playlist stamped 3,600,000 ms
					// before now passes. One stamped in the future gives a negative age and
					// becomes STALE. A max age of 0 or less accepts any age.
					if (maxAgeMillis <= 0L || playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis) {
						playlist = loader.getPlaylist(Radio6355_PlaylistManager.this);
						
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist before onHandleIntent broadcasts the
						// load.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}					
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}	
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);		
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);		
			}
		}
		return playlist;
	}
	
	/**
	 * Prefix of every action and broadcast constant below; senders and receivers must use those
	 * constants, since changing this renames them all.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app175220.Radio6355.PlaylistManager.";
	}

	/**
	 * Reads the status persisted by setStatus, so callers without a service instance see the
	 * latest state; returns UNKNOWN when none was ever saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one in setStatus.
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev130378.app175220.Radio6355.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Updates both the in-memory field used in broadcasts and the persisted copy read by the
	 * static helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev130378.app175220.Radio6355.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	

	/**
	 * Used both in LOAD, EXPAND and SAVE requests and in the broadcasts that answer them.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String Radio6355_ACTION_LOAD = getActionPrefix() + "action.LOAD";

	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		
	/**
	 * Resource IDs of four string arrays that an EXPAND request passes together to the expander.
	 */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * When true, a successful expand is followed by savePlaylist with the FILENAME extra.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String Radio6355_ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS";

	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	static final String Radio6355_ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Handled in onStartCommand rather than from the queue, so it takes effect while another
	 * request is running.
	 */
	static final String Radio6355_ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * These checks read the persisted status, so they reflect the last state written even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	/**
	 * Broadcasts PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
	 * IOException sets ERROR_SAVING and sends an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so a cancel sees this loader; onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
						loader.save(Radio6355_PlaylistManager.this, filename);
						
						failed = false;
						setStatus(PlaylistStatus.SAVED);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);		
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed or was cancelled;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		localBroadcastManager.sendBroadcast(broadcast);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the broadcasts below are sent later from the worker thread.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Radio6355_ACTION_LOAD.equals(action)) {
				// Written first so isLoadingOrExpanding reports true while the load runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Radio6355_PlaylistManager.EXTRA_FILENAME);
				// A missing max-age extra defaults to 24 hours, 24*60*60*1000 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(Radio6355_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load, so a cancelled request reports CANCELLED_LOADING
					// even if a playlist came back.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending so receivers that call getCurrentPlaylist
								// get this playlist.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);		
							}
						} else {
							// A null result without cancellation carries the status loadPlaylist
							// set, such as STALE or NOT_FOUND.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcast);		
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Radio6355_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist left by the last load or expand; with none, the status
				// becomes ERROR_EXPANDING.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistIdentifier = playlist.id;
					int files = 0;
					int titles = 0;
					int descriptions = 0;
					int track_types = 0;
					boolean save = false;
					String filename = null;
					files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Radio6355_PlaylistManager.EXTRA_FILENAME);
					if (!"".equals(filename) && intent.getBooleanExtra(Radio6355_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					Playlist expanded = null;
					// A cancel that arrived before this point skips the expand entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before expanding so onStartCommand can call
								// cancel on it mid-run.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files_array = resources.getStringArray(files);
									String[] titles_array = resources.getStringArray(titles);
									String[] descriptions_array = resources.getStringArray(descriptions);
									String[] track_types_array = resources.getStringArray(track_types);
									// Metadata not carried by the resource arrays is copied from
									// the source playlist.
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									expander.link = playlist.link;
									expanded = expander.expand(files_array, titles_array, descriptions_array, track_types_array).build();
								}		
							}
						}
					}
					// Cancellation takes precedence over any result the expander built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdentifier);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the current playlist is replaced and the
						// expansion is broadcast.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							localBroadcastManager.sendBroadcast(broadcast);		
						}
						if (save) {
							// Runs after the EXPANDED broadcast and leaves the status at SAVED or
							// ERROR_SAVING.
							savePlaylist(expanded, filename);
						}						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdentifier);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Radio6355_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand produced.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (Radio6355_ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Radio6355_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress keeps running, so stopping does not mark its loader cancelled; a
		// pending or running expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
