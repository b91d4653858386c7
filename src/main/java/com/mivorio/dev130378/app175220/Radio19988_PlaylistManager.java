/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist. Each job records its progress as a PlaylistStatus, kept both in a field and in
 * private preferences, and the static helpers read it from there through any Context. Results go
 * out as local broadcasts. A loaded or expanded playlist becomes the static current playlist that
 * later EXPAND and SAVE jobs work on. CANCEL is acted on in onStartCommand by flagging the running
 * loader or expander.
 */
package com.mivorio.dev130378.app175220;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio19988_PlaylistManager extends IntentService {
	/**
	 * Prefix for every extra key; the key name, such as FILENAME or STATUS, is appended to it.
	 */
	private static final String extraBaseIntent = "com.mivorio.dev130378.app175220.PlaylistManager.extra.";
	private static final String broadcastAction = "broadcast.";
	
	/**
	 * Shared by all instances and static callers; it is set after a successful LOAD or EXPAND and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These are written on the worker thread and read by onStartCommand and onDestroy on the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Returns the loaded playlist, or null on cancellation, failure, a missing file or staleness,
	 * with the reason left in status. A cancelled load keeps the LOADING status for the caller to
	 * replace.
	 */
	private Playlist loadPlaylist(final String absoluteFilePath, final long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from the moment loading began.
				long now = System.currentTimeMillis();
				
				loader.load(this, absoluteFilePath);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				long age = now - loader.timestamp;
				
				// A maxAgeMillis of zero or less turns the age check off. A negative age means a
				// timestamp in the future and also counts as stale. Example: with a limit of one
				// day (86,400,000 ms) and a file saved two days ago, age is 172,800,000, so the
				// status becomes STALE and null is returned.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}				
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio19988_PlaylistManager.class);
		intent.putExtra(extraBaseIntent + "FILENAME", fileName);
		// A max age of 0 makes a load started from this intent skip the staleness check.
		intent.putExtra(extraBaseIntent + "MAX_AGE_MILLISECS", 0l);
		
		return intent;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preferences file name is the action prefix without its trailing dot, which is the
		// same file setStatus writes to.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public Radio19988_PlaylistManager() {
		super("Radio19988_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app175220.Radio19988.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING. Otherwise a
	 * loader built around the playlist writes it, and PLAYLIST_SAVED is broadcast with the file
	 * name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, fileName);					
					setStatus(PlaylistStatus.SAVED);
					
					Intent playlistSavedIntent = new Intent();
					
					playlistSavedIntent.setAction(getActionPrefix() + broadcastAction + "PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(extraBaseIntent + "FILENAME", fileName);
					broadcaster.sendBroadcast(playlistSavedIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);			
		}
	}
	
	/**
	 * Updates the field first, then persists the name with commit, which writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
		
		if (prefs != null) {
			Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers must set the status before calling; the file name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent playlistErrorIntent = new Intent();
		
		playlistErrorIntent.setAction(getActionPrefix() + broadcastAction + "ERROR");
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra(extraBaseIntent + "STATUS", status.name());
		
		if (fileName != null) {
			playlistErrorIntent.putExtra(extraBaseIntent + "FILENAME", fileName);
		}
		
		if (playlistId != null) {
			playlistErrorIntent.putExtra(extraBaseIntent + "PLAYLIST_ID", playlistId);
		}
		
		broadcaster.sendBroadcast(playlistErrorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading here and busy saving below.
	 */
	static boolean isLoading(final ContextWrapper context) {		
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusySaving(final ContextWrapper context) {		
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result is sent through the broadcaster, so it must exist before any job runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {		
		// A saving loader is left to finish its write; any other pending or running loader is
		// marked CANCELLED, and the same applies to a pending or running expander.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is recorded before the file name is checked, so the helpers report
				// loading for the whole job.
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(extraBaseIntent + "FILENAME");
				// Without this extra the age limit defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(extraBaseIntent + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
							
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// Cancellation is checked before the result, so a playlist that loaded just
					// before a cancel is reported as cancelled and not kept.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							
							playlistLoadedIntent.setAction(getActionPrefix() + broadcastAction + "PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(extraBaseIntent + "FILENAME", fileName);
							playlistLoadedIntent.putExtra(extraBaseIntent + "PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// Here loadPlaylist returned null without a cancel; the broadcast carries
						// the reason it stored, such as NOT_FOUND, STALE or ERROR_LOADING.
						Intent playlistErrorIntent = new Intent();
						
						playlistErrorIntent.setAction(getActionPrefix() + broadcastAction + "PLAYLIST_NOT_LOADED");
						playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistErrorIntent.putExtra(extraBaseIntent + "STATUS", status.name());
						playlistErrorIntent.putExtra(extraBaseIntent + "FILENAME", fileName);
						broadcaster.sendBroadcast(playlistErrorIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
					
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				
				if (playlist != null) {
					playlistId = playlist.id;
					
					// Resource ids default to 0 when absent; the four arrays are passed to
					// addTracks in this order.
					final int filesResId = intent.getIntExtra(extraBaseIntent + "FILES_RES_ID", 0); 
					final int titlesResId = intent.getIntExtra(extraBaseIntent + "TITLES_RES_ID", 0); 
					final int descriptionsResId = intent.getIntExtra(extraBaseIntent + "DESCRIPTIONS_RES_ID", 0); 
					final int trackTypesResId = intent.getIntExtra(extraBaseIntent + "TRACK_TYPES_RES_ID", 0); 
					final String fileName = intent.getStringExtra(extraBaseIntent + "FILENAME"); 
					// A null file name passes the empty check, so with the flag set, savePlaylist
					// receives null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(extraBaseIntent + "SAVE_AFTER_EXPANDING", false);
					
					if (!cancelled) {
						if (playlist != null) {
							final Resources res = getResources();
							
							if (res != null) {
								// The expander starts from the current playlist's id and name and
								// copies its description, author, image and category.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								
								if (expander != null) {									
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									expander.category = playlist.category;
									
									expandedPlaylist = expander.addTracks(res.getStringArray(filesResId),
											res.getStringArray(titlesResId),
											res.getStringArray(descriptionsResId),
											res.getStringArray(trackTypesResId)).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					// A cancel that arrived during addTracks is reported in place of the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							
							playlistExpandedIntent.setAction(getActionPrefix() + broadcastAction + "PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one only after
							// AudioService has been notified of it.
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(extraBaseIntent + "PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(playlistExpandedIntent);
						}
						
						// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see
						// the expansion before any save outcome.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) { 
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is nothing to save.
				setStatus(PlaylistStatus.SAVING);
				
				final String fileName = intent.getStringExtra(extraBaseIntent + "FILENAME");
				final Playlist playlist = currentPlaylist;
				
				savePlaylist(playlist, fileName);				
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) { 
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs queued intents one at a time on its worker thread, so CANCEL is
		// handled here, as soon as it is delivered, to reach a job that is already running.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {		
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// The intent still goes to super, so a CANCEL is also queued and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
