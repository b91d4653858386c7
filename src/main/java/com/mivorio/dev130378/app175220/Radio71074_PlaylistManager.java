/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping one static
 * current playlist shared by every instance. The service also writes its progress as a status name
 * in private SharedPreferences, so other components can poll it through the static getters.
 * onHandleIntent dispatches on the action: LOAD reads a file through a PlaylistLoader and checks
 * its age, EXPAND builds a new playlist from four string-array resources and can chain into a
 * save, and SAVE writes the current playlist. Each outcome goes out as a local broadcast carrying
 * the status, filename or playlist id. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it flags the loader and expander; the handlers check those flags once their work
 * returns.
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

public class Radio71074_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus; onDestroy and broadcastError read it.
	 */
	private volatile		PlaylistStatus					status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander are created on the worker thread but read on the main thread by
	 * onStartCommand and onDestroy to cancel them, hence volatile.
	 */
	private volatile		Playlist.PlaylistLoader			loader;
	private volatile		Playlist.PlaylistExpander		expander;
	private volatile		boolean							cancelled;
	private LocalBroadcastManager	broadcastManager;
	
	/**
	 * LOAD and EXPAND replace this; SAVE writes whatever it holds at that moment.
	 */
	private static Playlist	currentPlaylist;
	
	public Radio71074_PlaylistManager() {
		super("Radio71074_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when the preferences or the STATUS key are absent; otherwise the stored name
	 * is turned back into the enum with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app175220.Radio71074.PlaylistManager", Context.MODE_PRIVATE);
		return (prefs == null || !prefs.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
		
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist() {
		return Radio71074_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio71074_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Matches the action and broadcast names; the extra keys use a prefix without the Radio71074
	 * part.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev130378.app175220.Radio71074.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so a file of any age is reported
	 * FRESH.
	 */
	static Intent createLoadIntent(Context context, String filenameFrom) {
		Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio71074.PlaylistManager.action.LOAD", null, context, Radio71074_PlaylistManager.class); 
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filenameFrom); 
		intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader still saving is left alone, so destruction does not interrupt a write in
		// progress; otherwise the pending or running loader and expander are cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String	action = intent.getAction();
			
			if ("com.mivorio.dev130378.app175220.Radio71074.PlaylistManager.action.LOAD".equals(action)) {
				// Written before the extras are read, so isLoading is already true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String	filenameFrom = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than 24 hours is reported STALE.
				final long		maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename gives ERROR_LOADING and an error broadcast without a
				// load attempt.
				if ((filenameFrom != null) && (!"".equals(filenameFrom))) {
					final Playlist newPlaylist = loadPlaylist(filenameFrom, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns; the instance flag
					// or a cancelled loader or expander all report CANCELLED_LOADING.
					if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameFrom, null);
					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Radio71074_PlaylistManager.currentPlaylist = newPlaylist;
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.mivorio.dev130378.app175220.Radio71074.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filenameFrom);
								loadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// The STATUS extra carries the reason set by loadPlaylist, for example
							// STALE when, under the one-day default, the file was last modified 30
							// hours before the load started.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.mivorio.dev130378.app175220.Radio71074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filenameFrom);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameFrom, null);
				}
			} else if ("com.mivorio.dev130378.app175220.Radio71074.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already loaded; without one it reports ERROR_EXPANDING
				// with neither filename nor id.
				final Playlist playlistSave = Radio71074_PlaylistManager.currentPlaylist;
				if (playlistSave != null) {
					final String playlistId = playlistSave.id;
					final int filesId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filenameTo = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
					// The flag alone is not enough: an empty filename turns it off here, and a
					// null one is rejected later by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && (!"".equals(filenameTo));
					
					Playlist newPlaylist = null;
					// An instance already cancelled stops before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistSave.id);
						return;
					} else {
						if (playlistSave != null) {					
							Resources resources = getResources();
							if (resources != null) {
								// The expander is stored in the field before expand runs, so a
								// CANCEL arriving during expansion can reach it.
								expander = new Playlist.PlaylistExpander(playlistSave.id, playlistSave.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);
									// The expander gets the source playlist's baseUrl, folder and
									// extras alongside the four parallel arrays.
									expander.baseUrl = playlistSave.baseUrl;
									expander.folder = playlistSave.folder;
									expander.folder = playlistSave.folder;
									expander.extras = playlistSave.extras;
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Uses the id captured before expansion, since a cancelled expand yields no
					// new playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							// EXPANDED is set before AudioService hears of the new playlist; a
							// chained save then moves the status on to SAVING and SAVED or
							// ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// The listener receives the expanded playlist; currentPlaylist is
							// replaced just below.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Radio71074_PlaylistManager.currentPlaylist = newPlaylist;
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.mivorio.dev130378.app175220.Radio71074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								expandedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filenameTo);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev130378.app175220.Radio71074.PlaylistManager.action.SAVE".equals(action)) {
				// A null current playlist is reported by savePlaylist as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String	filenameTo = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filenameTo);
			} else if ("com.mivorio.dev130378.app175220.Radio71074.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}		
		}
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while
		// another intent is still being handled; the CANCEL intent is still passed on and reaches
		// onHandleIntent, where it does nothing.
		if ((intent != null) && "com.mivorio.dev130378.app175220.Radio71074.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Stays set for the rest of this instance's life, so any later LOAD it handles reports
			// CANCELLED_LOADING.
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app175220.Radio71074.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
		if (editor != null) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}
	
	/**
	 * Returns null on every failure. The status tells which failure it was: NOT_FOUND,
	 * ERROR_LOADING, STALE, or unchanged LOADING for a cancelled loader.
	 */
	private Playlist loadPlaylist(final String filenameFrom, final long maxAgeMillis) {
		Playlist	playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// file's age.
				final long timeStarted = System.currentTimeMillis();
				loader.load(this, filenameFrom);
				// A cancelled or failed loader yields no playlist; a failed one sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {							
					final long lastModified = loader.timestamp;
					final long millisElapsed = timeStarted - lastModified;
					// Example: with a max age of 86,400,000 ms and a timestamp two hours before
					// the start, elapsed is 7,200,000 and the playlist is FRESH. A timestamp later
					// than the start gives a negative elapsed and STALE, unless the max age is 0
					// or less.
					if ((maxAgeMillis <= 0) || ((millisElapsed >= 0) && (millisElapsed <= maxAgeMillis))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader that replaces the field, so a later CANCEL or onDestroy
	 * targets this saving loader. On success it sends PLAYLIST_SAVED with the filename; on failure
	 * it sends an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filenameTo) {						
		if ((playlist == null) || (filenameTo == null) || ("".equals(filenameTo))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameTo, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filenameTo);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev130378.app175220.Radio71074.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filenameTo);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filenameTo, null);
				}
			}
		}
	}
	
	/**
	 * The STATUS extra reads the field, so callers set the status first; the filename and id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filenameTo, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev130378.app175220.Radio71074.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS", status.name());
		if (filenameTo != null) errorIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", filenameTo);
		if (playlistId != null) errorIntent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
}
