/*
 * Runs playlist work one request at a time on the IntentService worker thread. LOAD reads a saved
 * playlist and checks its age, EXPAND builds a new playlist from four string-array resources plus
 * the current list's settings, and SAVE writes the current playlist to a file. Each outcome goes
 * out as a local broadcast, and the latest playlist is kept in a static field that other classes
 * read and replace through static accessors. Every setStatus call also writes the status to
 * private shared preferences, so the static helpers can query progress from any context. CANCEL is
 * acted on in onStartCommand, which flags the running work and stops the service.
 */
package com.mivorio.dev130378.app175220;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio6357_PlaylistManager extends IntentService {
	// Last loaded or expanded playlist, shared with other components.
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status. setStatus keeps it in step with the stored preference,
	 * and broadcastError reports its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader used by the current LOAD or SAVE. It is volatile because onStartCommand and onDestroy
	 * change its state from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by CANCEL and never cleared, so any later LOAD or EXPAND on this service instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;

	public Radio6357_PlaylistManager() {
		super("Radio6357_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every handler below sends its result through this manager, so it must exist before the
		// first intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a write in progress is not flagged.
		// Otherwise a pending or running load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// An expansion still under way is cancelled whatever the status.
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here, before queuing, because onHandleIntent takes intents one at
			// a time and would only see it after the current work had finished.
			if ("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start id stops the service even if other intents are still
				// queued.
				stopSelf();
			}
		}
		// The intent, CANCEL included, is still passed on and queued, and onHandleIntent does
		// nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is missing; a value of zero or
				// less turns off the age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
					// An absent or empty file name skips loading and is reported as ERROR_LOADING.
					if ((fileName != null) && !"".equals(fileName)) {
						Playlist list = loadPlaylist(fileName, maxAgeMillisecs);
						// Cancellation counts if it comes from the flag, from the loader, or from
						// an expander left by an earlier EXPAND. Any of these ends in an ERROR
						// broadcast with CANCELLED_LOADING.
						if (!cancelled && (!(playlistStore != null && playlistStore.isCancelled())) && (!(playlistExpander != null && playlistExpander.isCancelled()))) {
							if (list != null) {
								if (list != null) {
									Intent broadcast = new Intent();
									broadcast.setAction("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.broadcast.PLAYLIST_LOADED");
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									// The list is published before the broadcast, so receivers
									// that call getCurrentPlaylist see the new list.
									currentPlaylist = list;
									broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", fileName);
									broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID", list.id);
									broadcastManager.sendBroadcast(broadcast);
								}
							} else {
								// No list and no cancellation: whatever status loadPlaylist left,
								// such as STALE or NOT_FOUND, is sent with the NOT_LOADED
								// broadcast.
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS", status.name());
								broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", fileName);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(fileName, null);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(fileName, null);
					}
			} else {
				if ("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// EXPAND works from whatever playlist was last loaded, expanded or set. With
					// none, it reports ERROR_EXPANDING with no id.
					Playlist list = currentPlaylist;
					String playlistId = null;
					String fileName = null;
					Playlist newList = null;
					boolean saveAfterExpanding = false;
					if (list != null) {
						playlistId = list.id;
						// The four extras must name string-array resources. Each one is read below
						// and passed to expand as files, titles, descriptions and track types, in
						// that order.
						int filesResId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						fileName = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
						// A save is requested only when the name isn't empty. A null name passes
						// this check, but savePlaylist then rejects it and reports ERROR_SAVING.
						if (!"".equals(fileName)) {
							saveAfterExpanding =  intent.getBooleanExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						}
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, list.id);
							return;
						} else if (list != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in the field so that CANCEL or onDestroy can cancel it
								// while expand runs.
								playlistExpander = new Playlist.PlaylistExpander(list.id, list.name);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expanded list keeps the source list's shuffle, repeat
									// and autoplay settings.
									playlistExpander.shuffleMode = list.shuffleMode;
									playlistExpander.repeatMode = list.repeatMode;
									playlistExpander.autoPlay = list.autoPlay;
									Playlist expandedList = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
									newList = expandedList;
								}
							}
						}
					}
					if (list == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded list, which is also published through
						// currentPlaylist just below.
						AudioService.onPlaylistExpanded(newList);
						if (newList != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newList;
							broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID", newList.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving happens after the EXPANDED broadcast, so listeners see the new
						// list before SAVED or ERROR arrives.
						if (saveAfterExpanding) {
							savePlaylist(newList, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					if ("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.action.SAVE".equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						String fileName = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
						// SAVE writes whatever currentPlaylist holds. A null playlist or a null or
						// empty name ends in ERROR_SAVING.
						savePlaylist(currentPlaylist, fileName);
					} else {
						if (!"com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.action.CANCEL".equals(action)) {
						}
					}
				}
			}
		}
	}

	/**
	 * Loads through a fresh loader, kept in playlistStore so the cancel paths can reach it. It
	 * returns the playlist only when the playlist is fresh; otherwise it returns null and leaves
	 * the reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long loadPlaylistStartTime = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Age runs from the saved timestamp to the start of this load. With the
					// one-day default, a file saved 25 hours earlier has age 90,000,000 ms, which
					// is over 86,400,000, so it is STALE. A negative age is also STALE unless the
					// check is off.
					long playlistAge = loadPlaylistStartTime - playlistStore.timestamp;
					if ((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist with a loader built around it and broadcasts SAVED. A null playlist, a
	 * null or empty name, or an IOException ends in ERROR_SAVING with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any earlier loader. While status is SAVING, onDestroy leaves it
			// uncancelled.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					this.playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException exception) {
					exception.printStackTrace();
					// Drop through to error
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously on the worker thread, so readStatus sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so setStatus must run first to give the
	 * reason. The file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * A max age of 0 turns off the freshness check, so this load accepts a saved file of any age.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.action.LOAD", null, context, Radio6357_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. Otherwise valueOf maps the stored name
	 * back to the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					status.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * This is the common start of every action and broadcast name used above, but not of the extra
	 * keys.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.";
	}
}
