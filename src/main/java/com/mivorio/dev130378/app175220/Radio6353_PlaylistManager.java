package com.mivorio.dev130378.app175220;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import android.text.format.DateUtils;
import com.mivorio.dev130378.app175220.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app175220.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist-related background work.
 */
public class Radio6353_PlaylistManager extends IntentService
{
	/** Prefix for all Action Strings declared within this class. */
	private static final String action_prefix = "com.mivorio.dev130378.app175220.Radio6353.PlaylistManager.";

	/** Prefix for the names of all extras declared within this class. */
	private static final String extra_prefix = "com.mivorio.dev130378.app175220.PlaylistManager.";

	/** Action to LOAD a playlist from the file system. **/
	private static final String action_load = action_prefix + "action.LOAD";

	/** Action to Expand the currentPlaylist for previously loaded resources. **/
	private static final String action_expand = action_prefix + "action.EXPAND";

	/** Action to Save the currentPlaylist, overwriting any previous version. **/
	private static final String action_save = action_prefix + "action.SAVE";

	/** Action to Cancel any Load or Expand in progress. **/
	private static final String action_cancel = action_prefix + "action.CANCEL";


	/**
	 * Every broadcast action starts with this public prefix, so receivers can build their filters
	 * from getActionPrefix() plus "broadcast.".
	 */
	public static final String broadcast_prefix = action_prefix + "broadcast.";

	/** Broadcast action when playlist is loaded, after loading. **/
	public static final String action_broadcast_playlist_loaded = broadcast_prefix + "PLAYLIST_LOADED";
	
	/** Broadcast action when a playlist could not be loaded. **/
	public static final String action_broadcast_playlist_not_loaded = broadcast_prefix + "PLAYLIST_NOT_LOADED";

	/** Broadcast action when playlist is expanded, after expanding. **/
	public static final String action_broadcast_playlist_expanded = broadcast_prefix + "PLAYLIST_EXPANDED";

	/** Broadcast action when playlist is saved, after saving. **/
	public static final String action_broadcast_playlist_saved = broadcast_prefix + "PLAYLIST_SAVED";

	/**
	 * Broadcast action when an error occurrs during playlist loading/expanding/saving. Extract the filename or
	 * playlistId from the Intent
	 **/
	public static final String action_broadcast_playlist_error = broadcast_prefix + "ERROR";

	/** String CONSTANT name of "extra" holding the Filename **/
	public static final String extra_filename = extra_prefix + "extra.FILENAME";

	/** String CONSTANT name of "extra" used in a Broadcast to retrieve the Playlist ID. **/
	public static final String extra_playlist_id = extra_prefix + "extra.PLAYLIST_ID";

	/** String CONSTANT name of "extra" used in a Broadcast to retrieve the PlaylistStatus enum value. **/
	public static final String extra_status = extra_prefix + "extra.STATUS";

	/** String CONSTANT name of "extra" holding the Max Age in Milliseconds for the playlist to be used. **/
	public static final String extra_max_age_millisecs = extra_prefix + "extra.MAX_AGE_MILLISECS";

	/** String CONSTANT name of "extra" holding the Resource ID for an array of FILE PATHS (Strings) **/
	public static final String extra_files_res_id = extra_prefix + "extra.FILES_RES_ID";

	/** String CONSTANT name of "extra" holding the Resource ID for an array of TITLES (Strings) **/
	public static final String extra_titles_res_id = extra_prefix + "extra.TITLES_RES_ID";

	/** String CONSTANT name of "extra" holding the Resource ID for an array of DESCRIPTIONS (Strings) **/
	public static final String extra_descriptions_res_id = extra_prefix + "extra.DESCRIPTIONS_RES_ID";

	/** String CONSTANT name of "extra" holding the Resource ID for an array of TRACK_TYPES (Strings) **/
	public static final String extra_track_types_res_id = extra_prefix + "extra.TRACK_TYPES_RES_ID";

	/** String CONSTANT name of "extra" indicating whether the playlist should be saved after expanding. **/
	public static final String extra_save_after_expanding = extra_prefix + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Drops the trailing "." of action_prefix, so the preferences file is named after the prefix
	 * itself, e.g. "...PlaylistManager." becomes "...PlaylistManager".
	 */
	private static final String preference_name = action_prefix.substring(0, action_prefix.length() - 1);
	/**
	 * Key under which setStatus persists the status name; readStatus parses it back with
	 * PlaylistStatus.valueOf, so renaming an enum constant makes a previously stored value throw
	 * on read.
	 */
	private static final String playlist_status_key = "STATUS";

	/**
	 * A static reference to the currently loaded and expanded Playlist. Everything run by the PlaylistManager within
	 * this process can access this Playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * A broadcastManager for sending Local Broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Status is marked volatile because it is updated (potentially) from two separate threads, and so needs a
	 * volatile value to avoid any caching/compiler optimization problems.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Playlist Store/Loader/Expander objects are marked volatile for the same reason as Status although
	 * playlistLoader and playlistExpander are not updated/read across threads, the can be cancelled by a different
	 * thread.
	 */
	private volatile PlaylistLoader playlistStore;
	/**
	 * Written on the worker thread and cancelled from the main thread in onStartCommand or
	 * onDestroy.
	 */
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Set only from onStartCommand and never reset, so after one CANCEL every later load or expand
	 * handled by this instance reports cancellation until the service is recreated.
	 */
	private volatile boolean cancelled;


	public Radio6353_PlaylistManager()
	{
		super("Radio6353_PlaylistManager");
	}

	/**
	 * Static accessor to create a load intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent pi = new Intent(action_load, null, context, Radio6353_PlaylistManager.class);
		pi.putExtra(extra_filename, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; intents built without this
		// extra fall back to one day (86400000 ms) in onHandleIntent.
		pi.putExtra(extra_max_age_millisecs, 0L);
		return pi;
	}

	/**
	 * Performs the load operation in the background and returns the loaded playlist, or null if it could not be
	 * loaded or is older than maxAgeMillisecs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist newPlaylist = null;

		playlistStore = new PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				long startMillisecs = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed open returns null with ERROR_LOADING; the caller then
				// replaces it with CANCELLED_LOADING when the loader was cancelled.
				if (playlistStore.isCancelled() || playlistStore.hasFailed())
				{
					// UNABLE to load:
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// Age is measured from before open(), e.g. saved at 1000 and started at 5000 gives
				// 4000 ms. A negative age means the save time lies in the future, and it is
				// treated as stale.
				long ageMillisecs = startMillisecs - playlistStore.timestamp;

				// The age limit applies only when it is positive, so the load intent's 0 accepts a
				// file of any age.
				if (maxAgeMillisecs > 0L)
				{
					if ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				newPlaylist = playlistStore.getPlaylist(this);
				// FRESH is set only once read() returns; if read throws, the IOException handler
				// records the failure instead.
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told before onHandleIntent sets currentPlaylist and broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(newPlaylist);
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Use a static method to read the previously saved Status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = context.getSharedPreferences(preference_name, Context.MODE_PRIVATE);
		if ((sharedPref != null) && sharedPref.contains(playlist_status_key))
		{
			// A stored name missing from PlaylistStatus makes valueOf throw
			// IllegalArgumentException, which is not caught here.
			result = PlaylistStatus.valueOf(sharedPref.getString(playlist_status_key, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix()
	{
		return action_prefix;
	}

	static void setCurrentPlaylist(Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}

	/**
	 * Saves a given Playlist (presumably the current Playlist) to a given file, overwriting any previous version with
	 * the same name.
	 */
	private void savePlaylist(Playlist aPlaylist, String filename)
	{
		// An empty or null filename is rejected before any file is touched. The error broadcast
		// then carries no playlist id.
		if ((aPlaylist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistStore = new PlaylistLoader(aPlaylist);
		if (playlistStore == null)
		{
			return;
		}
		// Store the playlist (overwriting any existing file)
		try
		{
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(action_broadcast_playlist_saved);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(extra_filename, filename);
			// The saved broadcast goes out only after write() returns without throwing; a failed
			// write falls through to ERROR_SAVING below.
			broadcastManager.sendBroadcast(savedIntent);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the Status and persists it until it needs to be read/used elsewhere.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences sharedPref = getSharedPreferences(preference_name, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString(playlist_status_key, newStatus.name());
				// commit() writes synchronously, so readStatus from any context in this process
				// sees the new value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an action for an error that occurred while loading/expanding/saving the playlist.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Send an Intent broadcast with an 'action' indicating the error, along with the current status.
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(action_broadcast_playlist_error);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by name; receivers turn it back into the enum with valueOf.
		loadedIntent.putExtra(extra_status, status.name());
		if (filename != null)
		{
			loadedIntent.putExtra(extra_filename, filename);
		}
		if (playlistId != null)
		{
			loadedIntent.putExtra(extra_playlist_id, playlistId);
		}
		broadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * Static method to allow other parts of the app to access the currentPlaylist member field without direct access.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns TRUE if the given context reports an expanding status.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns TRUE if the given context reports a playlist loading or expanding status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns TRUE if the given context reports a saving or expanding status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Whenever the service is killed, cancel any load or expand in progress.
		// The loader is left alone while Saving (since we don't want to potentially interrupt that process)
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning()))
		{
			playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action_load.equals(action))
			{
				// LOADING is persisted before the filename is validated, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extra_filename);
				// The default of one day applies only when the sender omitted the extra;
				// createLoadIntent always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(extra_max_age_millisecs, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// The cancel checks run before the result is looked at, so a playlist loaded just
				// before CANCEL arrived is thrown away and never becomes currentPlaylist.
				if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (newPlaylist != null)
				{
					// Send an Intent broadcast with an 'action' indicating that the playlist was loaded
					// successfully. Subject to maximum age. Note this does not mean the playlist was EXPANDED
					// yet.
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(action_broadcast_playlist_loaded);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
					// Only update the static member here, after loading, just before broadcasting the Intent
					currentPlaylist = newPlaylist;
	
					loadedIntent.putExtra(extra_filename, filename);
					loadedIntent.putExtra(extra_playlist_id, newPlaylist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				else
				{
					// Send an Intent broadcast with an 'action' indicating that the playlist was NOT loaded
					// successfully (stale, missing or unreadable)
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(action_broadcast_playlist_not_loaded);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(extra_status, status.name());
					notLoadedIntent.putExtra(extra_filename, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (action_expand.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A snapshot is taken so that the expansion works from one playlist even if
				// setCurrentPlaylist replaces the static field meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (sourcePlaylist != null)
				{
					playlistId = sourcePlaylist.id;
					// Read the resource ids and options from the "extra" values
					final int filesResId = intent.getIntExtra(extra_files_res_id, 0);
					final int titlesResId = intent.getIntExtra(extra_titles_res_id, 0);
					final int descriptionsResId = intent.getIntExtra(extra_descriptions_res_id, 0);
					final int trackTypesResId = intent.getIntExtra(extra_track_types_res_id, 0);
					final String filename = intent.getStringExtra(extra_filename);
					boolean savePlaylistAfter = false;
					// Saving after expansion needs a non-empty filename. A null filename passes
					// this check, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename))
					{
						savePlaylistAfter = intent.getBooleanExtra(extra_save_after_expanding, false);
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else
					{
						if (sourcePlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// Create a PlaylistExpander instance named the same as the original, and start using
								// that...
								playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (playlistExpander != null)
								{
									String[] playlistItemFilenames = resources.getStringArray(filesResId);
									String[] playlistItemTitles = resources.getStringArray(titlesResId);
									String[] playlistItemDescriptions = resources.getStringArray(descriptionsResId);
									String[] playlistItemTracktypes = resources.getStringArray(trackTypesResId);

									// Copy other attributes to the new Playlist Expander
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.author = sourcePlaylist.author;
									playlistExpander.imageUrl = sourcePlaylist.imageUrl;
									playlistExpander.link = sourcePlaylist.link;

									// Expand playlist_list using parsed arrays of strings from resources
									expandedPlaylist = playlistExpander.expand(playlistItemFilenames, playlistItemTitles, playlistItemDescriptions,
											playlistItemTracktypes).build();
								}
							}
						}
					}

					// Cancellation wins over a finished expansion: the result is thrown away and
					// currentPlaylist is left unchanged.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Let the AudioService know that the given Playlist has been expanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Send an Intent broadcast with an 'action' indicating that the playlist was expanded
						// successfully.
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(action_broadcast_playlist_expanded);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Only update the static member here, after expanding, just before broadcasting the Intent
							currentPlaylist = expandedPlaylist;

							expandedIntent.putExtra(extra_playlist_id, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (savePlaylistAfter)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (action_save.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// SAVING is set before the filename is read, so a missing filename still shows
				// SAVING briefly before savePlaylist sets ERROR_SAVING.
				final String filename = intent.getStringExtra(extra_filename);
				Playlist aPlaylist = currentPlaylist;
				savePlaylist(aPlaylist, filename);
			}
			else if (action_cancel.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// CANCEL is handled here, on the main thread, because onHandleIntent requests are
			// queued and would otherwise run only after the load or expand they are meant to stop.
			if (action_cancel.equals(action))
			{
				// Flag the cancellation and stop any load or expand in progress
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Passing every intent on, CANCEL included, means it still reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
