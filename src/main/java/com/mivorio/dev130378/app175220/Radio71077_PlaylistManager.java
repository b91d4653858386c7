package com.mivorio.dev130378.app175220;

import static com.mivorio.dev130378.app175220.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and optionally saves playlists. The loaded (or expanded)
 * playlist is broadcast back to the client.
 *
 * Instructions can be sent to this service via the following actions:
 *
 * LOAD - Load a playlist from the specified file. A max age above 0
 *        rejects a playlist that is older than that as stale.
 *
 * EXPAND - Using the current playlist and the string-array resources named
 *          in the intent as input, expand that playlist to a full playlist
 *          and replace the current playlist with it.
 *
 * SAVE - Save the current playlist to the specified file. Note that save is
 *        also performed after expand (if requested).
 *
 * CANCEL - Cancels any ongoing load or expand; handled in onStartCommand.
 *
 * The latest status is kept in the shared preferences so that callers can
 * query it.
 */
public class Radio71077_PlaylistManager extends IntentService
{
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; the same field holds the save loader during SAVE.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	public Radio71077_PlaylistManager()
	{
		super("Radio71077_PlaylistManager");
	}

	/**
	 * Set by a CANCEL intent on the main thread and never reset, so every later intent handled by
	 * this instance sees it as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist;

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Radio71077_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 overrides the one-day default that onHandleIntent applies when this extra
		// is absent.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // NOTE: 0 -> no max age
		return result;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader!= null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled open leaves status unchanged and returns null, and the caller then
				// reports the cancel; a failed one records ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// A negative age means the file's timestamp is in the future; it is treated as
					// stale too. With a max age of 86400000 (one day), a file modified 25 hours
					// ago is rejected.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.getPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper _caller)
	{
		PlaylistStatus result = UNKNOWN;
		SharedPreferences prefs = _caller.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS))
		{
			String enumName = prefs.getString(PREF_PLAYLIST_STATUS, UNKNOWN.name());
			result = PlaylistStatus.valueOf(enumName);
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper _caller)
	{
		PlaylistStatus status = readStatus(_caller);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isExpanding(ContextWrapper _caller)
	{
		return readStatus(_caller) == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper _caller)
	{
		PlaylistStatus status = readStatus(_caller);
		return status == SAVING || status == EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Initialize the broadcaster:
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader is writing the file, so it is left running rather than
		// cancelled.
		if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	static Playlist currentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newCurrent)
	{
		currentPlaylist = newCurrent;
	}

	/**
	 * Uses commit, not apply, so another component calling readStatus right after sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent _intent)
	{
		if (_intent == null)
			return;

		PlaylistStatus outcome;
		String action = _intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			outcome = LOADING;
			setStatus(outcome);

			String filename = _intent.getStringExtra(EXTRA_FILENAME);

			// Without the extra, playlists older than 24 * 60 * 60 * 1000 = 86400000 ms are stale;
			// createLoadIntent always sends 0 instead.
			long maxAgeMillis = _intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default: 1 day

			Playlist playlist = null;
			if (filename != null && !"".equals(filename))
 			{
				 // Valid filename, now load the playlist
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Checks the expander as well because the field outlives a previous EXPAND on this
				// instance.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
				{
					outcome = CANCELLED_LOADING;
					setStatus(outcome);
					broadcastError(filename, null);
				}
				else if (playlist != null) // Managed to load the playlist
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else // No filename
			{
				outcome = ERROR_LOADING;
				setStatus(outcome);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			outcome = EXPANDING;
			setStatus(outcome);

			Playlist simplePlaylist = currentPlaylist();
			if (simplePlaylist != null)
			{
				String playlistId = simplePlaylist.id;
				// A missing resource id arrives as 0, which getStringArray rejects by throwing.
				int filesResId = _intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = _intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = _intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int tracktypesResId = _intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = _intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& _intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;
				if (cancelled)
				{
					outcome = CANCELLED_EXPANDING;
					setStatus(outcome);
					broadcastError(null, simplePlaylist.id);
					return;
				}
				else if (simplePlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Create a playlist expander, using the simplePlaylist as template
						// and the string-array resources named in the intent:
						expander = new Playlist.PlaylistExpander(simplePlaylist.id, simplePlaylist.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descsResId);
							String[] trackTypes = resources.getStringArray(tracktypesResId);

							// Expand it:
							playlist = expander.expand(
									files, titles, descriptions, trackTypes
							).build();
						}
					}
				}
				if (expander != null && expander.isCancelled())
				{
					outcome = CANCELLED_EXPANDING;
					setStatus(outcome);
					broadcastError(null, playlistId);
				}
				else
				{
					if (playlist != null) // Managed to expand the playlist
					{
						outcome = EXPANDED;
						setStatus(outcome);
						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current only after AudioService was
							// told about it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Should we save this new playlist after expanding?
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else // Error expanding the playlist...
					{
						outcome = ERROR_EXPANDING;
						setStatus(outcome);
						broadcastError(null, playlistId);
					}
				}
			}
			else // No playlist to expand
			{
				outcome = ERROR_EXPANDING;
				setStatus(outcome);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			outcome = SAVING;
			setStatus(outcome);
			String filename = _intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist(), filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancel is handled in onStartCommand.
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or an empty or null filename is reported as ERROR_SAVING without
		// touching any file.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so onDestroy and CANCEL act on this save loader while the write
			// runs.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify any interested client that we've successfully saved
				// the playlist:
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Failed to save
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String _filename, String _playlistId)
	{
		// Report the current status, plus the filename and/or playlist id
		// when known:
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was last set, so callers must set the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (_filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, _filename);
		if (_playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, _playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can interrupt work that
	 * onHandleIntent is still doing.
	 */
	@Override
	public int onStartCommand(Intent _intent, int _flags, int _startId)
	{
		if (_intent != null)
		{
			String action = _intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Flag the cancel for the worker thread and stop any
				// running load or expand:
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// The CANCEL intent itself is still queued by super; onHandleIntent does nothing
				// with it.
				stopSelf();
			}
		}

		return super.onStartCommand(_intent, _flags, _startId);
	}

	public static String getPrefix()
	{
		return PKG;
	}

	/**
	 * Action names use PKG while extras use EXTRA_PKG, so senders must use these constants rather
	 * than build the strings.
	 */
	static final String
			PKG = "com.mivorio.dev130378.app175220.Radio71077.PlaylistManager.",
			EXTRA_PKG = "com.mivorio.dev130378.app175220.PlaylistManager.",
			ACTION_LOAD = getPrefix() + "action.LOAD",
			ACTION_EXPAND = getPrefix() + "action.EXPAND",
			ACTION_SAVE = getPrefix() + "action.SAVE",
			ACTION_CANCEL = getPrefix() + "action.CANCEL",
			ACTION_ERROR = getPrefix() + "broadcast.ERROR",
			ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED",
			ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
			ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED",
			ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	static final String
			PREFS_NAME = "com.mivorio.dev130378.app175220.Radio71077.PlaylistManager",
			PREF_PLAYLIST_STATUS = "STATUS";

	public static final String
			EXTRA_FILENAME = EXTRA_PKG + "extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PKG + "extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = EXTRA_PKG + "extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PKG + "extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKG + "extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKG + "extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PKG + "extra.SAVE_AFTER_EXPANDING",
			EXTRA_PLAYLIST_ID = EXTRA_PKG + "extra.PLAYLIST_ID",
			EXTRA_STATUS = EXTRA_PKG + "extra.STATUS";

}
