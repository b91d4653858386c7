/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result through local broadcasts. A cancel request is acted on earlier, in
 * onStartCommand on the main thread, by setting flags that the worker checks between steps. Every
 * state change goes through setStatus, which stores it in shared preferences, so the static
 * readStatus helpers can query progress from other components. The static currentPlaylist is
 * shared between actions: load and expand replace it, while expand reads it as its source and save
 * writes it to a file.
 */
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

public class Radio124570_PlaylistManager extends IntentService {

	/**
	 * Intent actions that onHandleIntent dispatches on; the cancel action does nothing there and
	 * takes effect only in onStartCommand.
	 */
	private static final String ACTION_LOAD_PL = "com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PL = "com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PL = "com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PL = "com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.action.CANCEL";

	/**
	 * Static, so it outlives a single service instance; getCurrentPlaylist and setCurrentPlaylist
	 * give other classes access to it.
	 */
	private static Playlist currentPlaylist;
	// one day
	private static final long DEFAULT_MAX_AGE_MSECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * The fields below are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared, so once it is true, any later load or expand
	 * handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	public Radio124570_PlaylistManager() {
		super("Radio124570_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(ACTION_LOAD_PL, null, context,
				Radio124570_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", file);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only tests age when
		// maxAgeMsecs is greater than 0.
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Returns null whenever no playlist is produced and leaves the reason in status: NOT_FOUND,
	 * ERROR_LOADING or STALE, or status unchanged on cancellation. On success it sets FRESH and
	 * notifies AudioService.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMsecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so age is measured from the moment the load
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, file);
				// The loader is asked here, not trusted to throw, because setup can end cancelled
				// or failed without an exception; a failure is stored as a loading error and null
				// is returned.
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancellation with no failure leaves status as LOADING; onHandleIntent then
					// records CANCELLED_LOADING.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = now - loader.timestamp;
				// Example: with a max age of one day (86,400,000 ms) and a timestamp 25 hours old,
				// age is 90,000,000, so the playlist is STALE. A negative age, meaning a timestamp
				// later than now, is treated as stale as well.
				if (maxAgeMsecs > 0 && (age < 0 || age > maxAgeMsecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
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
	 * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		String preferencesName = "com.mivorio.dev130378.app175220.Radio124570.PlaylistManager";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				preferencesName, android.content.Context.MODE_PRIVATE);
		if (preferences != null
				&& preferences
						.contains("STATUS")) {
			String statusString = preferences.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public static String getPreferencesName() {
		return "com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio124570_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty file name, gives ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a new loader and saved, and PLAYLIST_SAVED is broadcast
	 * with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// SAVING is set before loader is replaced, so an onDestroy during the save does not cancel
		// this loader.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent
					.setAction("com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME",
					fileName);
			localBroadcastManager.sendBroadcast(playlistSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
	}

	/**
	 * The field is updated before the write, so a broadcast built after this call carries the new
	 * status. commit() writes synchronously, so readStatus sees the value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev130378.app175220.Radio124570.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS",
						status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers set the error status first.
	 */
	private void broadcastError(String file, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS", status.name());
		if (file != null) {
			errorIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", file);
		}
		if (id != null) {
			errorIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any context, with no running service instance needed.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any intent is handled, because every result is sent through this manager.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, which lets a save in progress finish.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD_PL.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String file = intent
					.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// puts 0.
			long maxAgeMsecs = intent.getLongExtra(
					"com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DEFAULT_MAX_AGE_MSECS);
			if (file == null || "".equals(file)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(file, null);
				return;
			}
			Playlist playlist = loadPlaylist(file, maxAgeMsecs);
			// Checked after loading, because a cancel can arrive through onStartCommand while
			// loadPlaylist is running.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(file, null);
				return;
			}
			// status already holds the reason set by loadPlaylist, and it is sent with the
			// broadcast.
			if (playlist == null) {
				Intent loadErrorIntent = new Intent();
				loadErrorIntent
						.setAction("com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadErrorIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS",
						status.name());
				loadErrorIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", file);
				localBroadcastManager.sendBroadcast(loadErrorIntent);
				return;
			}
			if (playlist != null) {
				Intent playlistLoadedIntent = new Intent();
				playlistLoadedIntent
						.setAction("com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.broadcast.PLAYLIST_LOADED");
				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before broadcasting, so receivers that call getCurrentPlaylist see the
				// new playlist.
				currentPlaylist = playlist;
				playlistLoadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME",
						file);
				playlistLoadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
				localBroadcastManager.sendBroadcast(playlistLoadedIntent);
			}
		} else if (ACTION_EXPAND_PL.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist source = currentPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourceId = source.id;
			// A missing extra gives resource id 0.
			int filesResId = intent.getIntExtra(
					"com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent
					.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
			int typesResId = intent.getIntExtra(
					"com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String file = intent
					.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
			// This is false for an empty file name but can be true for a null one; savePlaylist
			// then rejects the null name with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(file)
					&& intent.getBooleanExtra(
							"com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist playlist = null;
			// This check comes before any resources are read, so a cancel received earlier skips
			// expansion entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(source.id,
							source.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(typesResId);
						Playlist.PlaylistExpander currentExpander = expander;
						// The source's type, name and description are copied onto the expander, so
						// build() produces a playlist with those values plus tracks built from the
						// four resource arrays.
						currentExpander.type = source.type;
						currentExpander.name = source.name;
						currentExpander.description = source.description;
						playlist = currentExpander
								.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			// expander.cancel() from onStartCommand or onDestroy can happen during expand(), so
			// the result is discarded here.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist, not the source.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent
							.setAction("com.mivorio.dev130378.app175220.Radio124570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					playlistExpandedIntent.putExtra(
							"com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcastManager.sendBroadcast(playlistExpandedIntent);
				}
				// Runs after the expanded broadcast and saves the expanded playlist, not the
				// source.
				if (saveAfterExpanding) {
					savePlaylist(playlist, file);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId);
			}
		} else if (ACTION_SAVE_PL.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist or the file name
			// is unusable.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME"));
		} else if (ACTION_CANCEL_PL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread while the worker may be busy with another action, so the
			// flags reach it before this intent would be dequeued. The intent is still passed to
			// super, and its onHandleIntent branch does nothing.
			if (ACTION_CANCEL_PL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
