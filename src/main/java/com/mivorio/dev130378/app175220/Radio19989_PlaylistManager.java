/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Each step goes through setStatus, which updates the
 * in-memory status and also persists its name to shared preferences, so the static query helpers
 * can read it from any context. A loaded or expanded playlist becomes the static current playlist,
 * which a later expand starts from and a save writes out. Cancel requests skip the queue in
 * onStartCommand. They flag the loader and expander the worker is using, and the worker checks
 * those flags after each step.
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

public class Radio19989_PlaylistManager extends IntentService
{
	/**
	 * ACTION_NAME is the stem of every action and broadcast string, and it doubles as the shared
	 * preferences file name.
	 */
	private static final String ACTION_NAME =
		"com.mivorio.dev130378.app175220.Radio19989.PlaylistManager";

	private static final String PREFERENCES_NAME =
		"com.mivorio.dev130378.app175220.Radio19989.PlaylistManager";

	/**
	 * Key under which setStatus stores the status enum's name and readStatus reads it back.
	 */
	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_NAME =
		"com.mivorio.dev130378.app175220.PlaylistManager";

	private static final String EXTRA_FILENAME =
		EXTRA_NAME + ".extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_NAME + ".extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS =
		EXTRA_NAME + ".extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_NAME + ".extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID =
		EXTRA_NAME + ".extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_NAME + ".extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_NAME + ".extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_NAME + ".extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_NAME + ".extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_NAME + ".broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR =
		ACTION_NAME + ".broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_NAME + ".broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_NAME + ".broadcast.PLAYLIST_EXPANDED";

	/**
	 * Default maximum age of a loaded playlist (one day).
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Action to load a playlist in a background thread.
	 *
	 * @see     #buildLoadIntent(Context, String)
	 */
	static final String ACTION_LOAD =
		ACTION_NAME + ".action.LOAD";


	/**
	 * Action to cancel any operations in progress and stop the service.
	 * It is handled in {@link #onStartCommand(Intent, int, int)}, so it
	 * takes effect without waiting in the queue.
	 */
	private static final String ACTION_CANCEL =
		ACTION_NAME + ".action.CANCEL";


	/**
	 * Action to expand the current playlist from resource arrays, optionally
	 * saving it afterwards.
	 */
	private static final String ACTION_EXPAND =
		ACTION_NAME + ".action.EXPAND";

	/**
	 * Action to write the current playlist to the file named by EXTRA_FILENAME.
	 */
	private static final String ACTION_SAVE =
		ACTION_NAME + ".action.SAVE";


	/**
	 * The current playlist, loaded and/or expanded.
	 */
	private static Playlist currentPlaylist;


	/**
	 * The local broadcast manager for the playlist manager service.
	 */
	private LocalBroadcastManager broadcastManager;


	/**
	 * The status of the playlist manager service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Whether the service is cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The loader used to read a playlist from a file, or to write one.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The expander used to expand the current playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;


	/**
	 * Creates an {@link Intent} that loads the given playlist file, with no
	 * maximum age.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
			ACTION_LOAD,
			null, context, Radio19989_PlaylistManager.class);
		intent.putExtra(
			EXTRA_FILENAME,
			filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist. A load intent that has
		// no such extra gets the one-day default in onHandleIntent instead.
		intent.putExtra(
			EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Creates a new playlist manager.
	 */
	public Radio19989_PlaylistManager()
	{
		// The simple class name becomes the name of the worker thread.
		super(Radio19989_PlaylistManager.class.getSimpleName());
	}


	/**
	 * Returns the built playlist, or null when the file is stale, missing, unreadable, or the load
	 * was cancelled or failed; each of these except cancel also sets a matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
		// while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so the time the load itself takes does not
				// count toward the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: a timestamp one hour ago gives 3600000 ms elapsed, under the one-day
					// default of 86400000, so the playlist counts as fresh.
					long elapsedTimeMillis =
						currentTimeMillis - loader.timestamp;
					// A negative age means the timestamp lies in the future, as after a clock change,
					// and is treated as stale instead of as fresh.
					if (maxAgeMillis > 0 &&
						(elapsedTimeMillis < 0 ||
						 elapsedTimeMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(preferences.getString(
				PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	/**
	 * Every action and broadcast name built on ACTION_NAME begins with this prefix.
	 */
	public static String getNamePrefix()
	{
		return ACTION_NAME + ".";
	}


	/**
	 * The playlist is held in a static field, so it outlives a single service instance and is
	 * shared with any caller of getCurrentPlaylist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * On success, saves the playlist and broadcasts BROADCAST_PLAYLIST_SAVED with the file name. A
	 * null playlist, or a null or empty name, gives ERROR_SAVING and an error broadcast, whose
	 * file name extra is left out when the name is null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left from an earlier load. onDestroy does not cancel it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
						EXTRA_FILENAME,
						filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	/**
	 * commit writes synchronously, so a readStatus call made right afterwards sees the new value.
	 * Every caller runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}


	/**
	 * The current status name rides along so receivers can tell which failure happened. The file
	 * name and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * These helpers read the persisted status, not the instance field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before onHandleIntent runs, because every result path broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. A running or pending load is cancelled by setting
		// its state directly, and an expander through cancel().
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null &&
				(loader.isRunning() ||
				 loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
			(expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true as soon as handling begins.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null ||
						"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any cancellation, whether the flag set by onStartCommand or a cancelled loader
				// or expander, overrides whatever loadPlaylist returned.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// On success the playlist becomes the current one before the loaded broadcast
				// carries its file name and id.
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}
				// Here loadPlaylist returned null and left STALE, NOT_FOUND or ERROR_LOADING as
				// the status, and that status is sent in EXTRA_STATUS. For example, a file older
				// than its maximum age is reported with STALE.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expanding always starts from the current playlist, so a load or an earlier
				// expand must have set it.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					String id = playlist.id;
					// All four resource ids must be supplied. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag plus a name other than "". A null filename passes this
					// check, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;

					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion starts skips the resource reads
					// entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander is kept in a field so a cancel request can stop it
								// mid-expansion.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									/*
									 * Copy additional information from
									 * the basic playlist.
									 */
									expander.url = playlist.url;
									expander.type = playlist.type;
									expander.folder = playlist.folder;
									expander.extras = playlist.extras;

									/*
                                     * Expand the playlist with the resource arrays.
                                     */
									expandedPlaylist =
										expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

                    // Expansion cut short by a cancel is reported with the playlist id, and it
                    // never replaces the current playlist.
                    if (expander != null && expander.isCancelled())
                    {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, id);
                    	return;
                    }
                    // On success the order is: EXPANDED, notify AudioService, replace the current
                    // playlist, broadcast, and then optionally save. Saving moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null)
                    {
                    	setStatus(PlaylistStatus.EXPANDED);

                    	AudioService.onPlaylistExpanded(expandedPlaylist);

                    	if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

                    	if (saveAfterExpanding)
                    	{
                    		savePlaylist(expandedPlaylist, filename);
                    	}
                    }
                    else
                    {
                        // The expander produced no playlist, for example when the resources or the
                        // expander were unavailable.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, id);
                    }
                }
                else
                {
					// There is no current playlist to expand, so the error carries neither a file
					// name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                }
            }
			else if (ACTION_SAVE.equals(action))
			{
                // If no current playlist exists, savePlaylist turns this into ERROR_SAVING with an
                // error broadcast.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}


    /**
     * onStartCommand runs on the main thread before the intent is queued. That lets a cancel reach
     * the loader and expander while onHandleIntent is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
            	// The flag stays set for the rest of this service instance's life.
            	cancelled = true;
            	if (loader != null)
            	{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
				if (expander != null)
				{
					expander.cancel();
				}
                // stopSelf with no start id stops the service even when other intents are still
                // queued.
                stopSelf();
            }
        }
        // Passing the intent to super queues it as usual, so a cancel intent also reaches
        // onHandleIntent later, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }
}
