/*
 * Runs playlist work on the IntentService's single worker thread. A load request reads a stored
 * playlist file through a PlaylistLoader. An expand request rebuilds the current playlist with
 * tracks from four resource string arrays through a PlaylistExpander. A save request writes the
 * current playlist to a file. Each step records its progress in the volatile status field and in a
 * private SharedPreferences entry, which the static isLoading, isExpanding and isSaving helpers
 * read back. Results go out as local broadcasts, and a cancel intent works in onStartCommand by
 * flagging the loader and expander the worker is using.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Radio6350_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the last value passed to setStatus; volatile so onDestroy, on the main thread, sees
	 * what the worker thread wrote.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance; an IntentService
	 * stops itself once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Replaced on every load and save; read from the main thread by onStartCommand and onDestroy
	 * to cancel the running task.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set only by a cancel intent and never reset here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled = false;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Carries the PlaylistStatus name in PLAYLIST_NOT_LOADED and ERROR broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS";
	
	// Broadcast actions sent to listeners
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
	
	public Radio6350_PlaylistManager()
	{
		super("Radio6350_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Needs a Context, so it is created here rather than in the constructor; broadcasts stay
		// inside this app's process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Creates an intent that makes this service load a playlist from the given file. If
	 * the service is already performing a task this action will be queued.
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio6350_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a stored copy of any age, so the one-day
		// default in onHandleIntent applies only to load intents without this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app175220.Radio6350.PlaylistManager", Context.MODE_PRIVATE);
		// Without a STATUS entry, because setStatus has not yet run, the result stays UNKNOWN.
		if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		// EXPANDING is counted as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				final String filename;
				final long maxAgeMilliSecs;
				// Status is set before the filename is checked, so a missing or empty name moves
				// it from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Any cancel signal wins, even if a playlist came back: the service flag, the
					// loader, or an expander left over from an earlier expand.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Broadcast the PLAYLIST_LOADED action
								final Intent playlistLoaded = new Intent();
								playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so receivers that call
								// getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(playlist);
								playlistLoaded.putExtra(EXTRA_FILENAME, filename);
								playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(playlistLoaded);
							}
						}
						else
						{
							// Broadcast the PLAYLIST_NOT_LOADED action
							final Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells listeners why nothing loaded, for example STALE when the
							// stored copy was too old or NOT_FOUND when the file was missing.
							playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(playlistNotLoaded);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				String playlistID = null;
				final Playlist playlist;
				final Playlist currentPlaylist;
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the static current playlist, so a load must have succeeded
				// first; otherwise the result is ERROR_EXPANDING with neither filename nor ID.
				currentPlaylist = Radio6350_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlistID = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Cancellation is checked before any resource arrays are read or the build
					// starts.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Kept in the field so a cancel intent can reach this build; it takes
							// the current playlist's id and name, and the four metadata fields are
							// copied next.
							builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (builder != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.author = currentPlaylist.author;
								builder.imageUrl = currentPlaylist.imageUrl;
								builder.description = currentPlaylist.description;
								builder.category = currentPlaylist.category;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}
					else
						playlist = null;

					// Catches a cancel that arrived while the tracks were being built.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified with the built, expanded playlist.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null)
							{
								// Broadcast the PLAYLIST_EXPANDED action
								final Intent playlistExpanded = new Intent();
								playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one, so a later save
								// intent writes the expanded version.
								setCurrentPlaylist(playlist);
								playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(playlistExpanded);
							}
							// Runs on the same worker thread after the broadcast; status then
							// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) savePlaylist(playlist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = Radio6350_PlaylistManager.getCurrentPlaylist();
				// If no playlist has been loaded yet, savePlaylist receives null and reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while a task is running; the cancel intent still reaches onHandleIntent, which
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// The loader is cancelled by setting its state directly; the expander has a cancel
				// method.
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null) builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While a save is in progress its loader is not marked cancelled when the service is
		// destroyed; a running expander is still cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		super.onDestroy();
	}
	
	/**
	 * Loads the playlist stored in the given file, unless the stored copy is older than
	 * the specified cacheRetentionTime.
	 * @param filename local filename to load from
	 * @param cacheRetentionTime maximum age of the stored copy in milliseconds (specify zero to accept any age)
	 * @return returns the loaded {@link Playlist} or null if not available
	 */
	private Playlist loadPlaylist(final String filename, final long cacheRetentionTime)
	{
		// Returns null on cancellation, failure, a missing file or a stale copy, and sets a status
		// for each case except a plain cancel.
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can cancel the load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On a plain cancel the status stays LOADING; onHandleIntent then sees the
				// cancelled loader and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				final long age = now - loader.timestamp;
				// Example: with a one-day limit (86,400,000 ms), a copy saved two days earlier has
				// age 172,800,000, which is over the limit, so the result is STALE. A timestamp in
				// the future gives a negative age and is also stale.
				if (cacheRetentionTime > 0 && (age < 0 || age > cacheRetentionTime))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException noCache)
			{
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file counts as NOT_FOUND rather than an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Stays false for a null playlist, a null or empty filename, or an IOException; each of
		// these ends in ERROR_SAVING and an error broadcast.
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; the SAVING status just set keeps onDestroy from
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					// Broadcast the PLAYLIST_SAVED action
					final Intent playlistSaved = new Intent();
					playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(playlistSaved);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so getStatus called from elsewhere sees the new value once
	 * this method returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app175220.Radio6350.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so every caller runs setStatus first.
	 */
	private void broadcastError(final String filename, final String playlistID)
	{
		// Broadcast the BROADCAST_ERROR action
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		// The filename and playlist ID are added only when known, so receivers must allow for
		// either one being absent.
		if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns a literal, which is why the static broadcast-name initializers can call it during
	 * class initialization.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev130378.app175220.Radio6350.PlaylistManager.";
	}
}
