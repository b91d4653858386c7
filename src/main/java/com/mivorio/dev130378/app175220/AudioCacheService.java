/*
 * Keeps a cache of downloaded audio files for one cache file at a time, and coordinates the
 * separate downloader, loader, saver and updater services through local broadcasts. Requests
 * arrive as start intents or as direct calls. download starts FileDownloader, and the nested
 * receivers turn the broadcasts that come back into item states and AudioCache broadcasts of their
 * own. The AudioCacheMap for the current file lives in cache and is shared with the helper
 * services through the static cacheMaps table, keyed by filename. A counter of active downloads
 * keeps the service in the foreground, and when the counter reaches zero the cache is saved if it
 * changed after the last finished save began.
 */
package com.mivorio.dev130378.app175220;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Each receiver is created and registered once in onCreate, and unregistered and set back to
	 * null in onDestroy.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private NotificationManager notificationManager;
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Name of the cache file whose map is held in cache. An empty string means no file has been
	 * chosen yet, and switchFile then adopts the first name it is given with a merge.
	 */
	private String currentFile = "";
	/**
	 * File to load after a save ends. The saver receiver starts its load, and startLoader or a
	 * finished load clears it.
	 */
	private String nextFile = "";
	/**
	 * Filename of the save in progress. startSaver skips a second save of the same name, and the
	 * saver receiver only reacts to broadcasts for this name.
	 */
	private String savingFile;
	/**
	 * Filename of the load in progress. startLoader uses it to drop duplicate loads, and the
	 * loader receiver matches it against broadcasts.
	 */
	private String loadingFile;
	private long changeTime;		// Time of last change to cache
	private long saveTime;			// Start time of the last save that finished
	private long saveStartTime;		// Start time of the save in progress
	/**
	 * URIs whose download this service started and still waits on. The set is created on first add
	 * and set back to null when it becomes empty, so null means none are pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Count of download requests that have not finished yet. download adds one and
	 * onDownloadFinished takes one away, so the two calls must stay paired on every path, or the
	 * foreground notification stays up or drops too early.
	 */
	private int activeDownloads;

	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Optional outside listener, told of each item state change after the broadcast is sent.
	 */
	private AudioCacheControl.StatusListener callback;

	/**
	 * Reports file deletions done by the cache map: a success becomes a DELETED broadcast, and a
	 * failure becomes an ERROR broadcast carrying the cache key and a formatted message.
	 */
	private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public void onFileDeleted(String cacheKey, String path, boolean success)
		{
			if(success)
				broadcastDeleted(cacheKey, path);
			else
				broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * This initializer runs in declaration order, so mapListener is already set here. itemListener
	 * is declared below and is still null at this point, which is why onCreate attaches it
	 * afterwards.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);

	/**
	 * Runs for each item state change. It stamps changeTime so the next save check sees unsaved
	 * work, then broadcasts STATUS_CHANGE and forwards the change to callback.
	 */
	private AudioCacheControl.StatusListener itemListener = new AudioCacheControl.StatusListener()
	{
		@Override
		public void onStatusChanged(String cacheKey, CacheItem.CacheState state)
		{
			updateChangeTime();
			broadcastStateChange(cacheKey, state);
			if(callback != null) {
				callback.onStatusChanged(cacheKey, state);
			}
		}
	};

	/**
	 * Maps shared across service instances and helper services, keyed by cache filename. The
	 * loader, saver and merge steps find a file's map here by its name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	private void updateChangeTime()
	{
		changeTime = System.currentTimeMillis();
	}

	/**
	 * Does nothing when cache is null, which is the case after onDestroy.
	 */
	public void setStatus(String cacheKey, CacheItem.CacheState state)
	{
		if(cache != null)
			cache.setState(cacheKey, state);
	}

	/**
	 * Asks AudioCacheLoader to load another cache file so it can be merged into the current one
	 * and deleted. The key must be non-null. It is skipped when it names the current file, or when
	 * an earlier merge attempt recorded it as not found. The result comes back as a LOADED
	 * broadcast with MERGE_AND_DELETE set, which calls deleteMerged.
	 */
	public void mergeAndDelete(String cacheKey)
	{
		if(cacheKey.length() > 0) {
			// Only delete the file if we don't have a record of trying to do it and not finding the file
			boolean wasNotFound = false;
			if(cacheKey.length() > 0) {
				SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if(pref != null)
					wasNotFound = pref.getBoolean("notfound_" + cacheKey, false);
			}
			if(!wasNotFound && !cacheKey.equals(currentFile)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.mivorio.dev130378.app175220.extra.FILENAME", cacheKey);
				loadIntent.putExtra("com.mivorio.dev130378.app175220.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * Takes the map the loader registered under cacheKey and calls merge on it with the current
	 * cache. It then adopts that map as the current cache under currentFile, deletes the merged
	 * file in the background, marks it not found so it is not loaded again, and drops its entry
	 * from cacheMaps. It returns false when the key is empty, when the key is the current file, or
	 * when no map is registered, and the caller then sends no LOADED broadcast.
	 */
	private boolean deleteMerged(String cacheKey)
	{
		if((cacheKey != null) && (cacheKey.length() > 0) && !cacheKey.equals(currentFile)) {
			AudioCacheMap mergeMap = getCacheMap(cacheKey);
			if(mergeMap != null) {
				if(mergeMap != null) {
					// Reattach this service's listeners, so deletions and state changes on the
					// adopted map reach the broadcasts.
					mergeMap.deleteCallback = mapListener;
					mergeMap.statusListener = itemListener;
					// Make sure merge happens on current cache
					if((mergeMap != cache) && (cache != null)) {
						mergeMap.merge(cache);
					}
					cache = mergeMap;
					putCacheMap(currentFile, cache);
				}
				// Delete the merged file
				File mergedFile = getFileStreamPath(cacheKey);
				String path = mergedFile.getAbsolutePath();
				if(mergedFile.exists())
					(new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
					{
						@Override
						public void onDeleteFinished(boolean success)
						{
							// Do nothing
						}
					})).execute(new String[]{path});
				// Recorded even when the file was already gone, so a later mergeAndDelete call for
				// this key ends early.
				markNotFound(this, cacheKey);
				// Remove map from static list
				if((cacheKey != null) && (cacheKey.length() > 0) && (cacheMaps != null))
					cacheMaps.remove(cacheKey);
				return true;
			}
		}
		return false;
	}

	/**
	 * Registers or, when map is null, unregisters the map for a filename. The null and empty
	 * checks keep null keys and values out of the ConcurrentHashMap, which would reject them, and
	 * the table is only created on the first put.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map)
	{
		if((filename != null) && (filename.length() > 0)) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if(cacheMaps != null) {
				if(map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map has been registered, or when none is
	 * registered for that name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Takes the start time of the save, not its end, as the saved point. For example, a save that
	 * starts at 2000 with a change at 2500 and ends at 3000 leaves saveTime at 2000, so the change
	 * at 2500 still counts as unsaved.
	 */
	private void updateSaveTime()
	{
		saveTime = saveStartTime;
	}

	private boolean hasChanged()
	{
		// The timestamps are in milliseconds. For example, a change at 1000 and a finished save
		// that started at 1500 give false, while a later change at 1600 gives true.
		return changeTime > saveTime;
	}

	/**
	 * Saves under currentFile. startSaver ignores an empty name, so nothing is saved before a file
	 * is chosen.
	 */
	private void saveIfChanged()
	{
		if(hasChanged()) {
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Stores a per-file flag in the service's private preferences. mergeAndDelete reads the same
	 * key prefix. apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Follows FileDownloader broadcasts. A broadcast is handled when it names the current cache
	 * file, or when its URI is already an item in the current cache. A finished download for
	 * another cache file is handed to AudioCacheUpdater instead.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.AUDIO_CACHE_FILENAME");
			// Downloads started while another cache file was current carry that file's name. Those
			// broadcasts can still update this cache only if the URI is an item here.
			boolean cacheFileMatch = (cacheFilename != null) && cacheFilename.equals(currentFile);

			if("com.mivorio.dev130378.app175220.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0) && (cacheFileMatch || cache.hasItem(fromUri))) {
					String outPath = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.TO_PATH");
					cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, outPath);
				}
			}
			if("com.mivorio.dev130378.app175220.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0)) {
					if(cacheFileMatch || cache.hasItem(fromUri)) {
						String outPath = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.TO_PATH");
						cache.setDownloaded(fromUri, true);
						cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						// Check for autoplay
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
						if(autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch(PendingIntent.CanceledException e) {
									// Do nothing
								}
							}
						}
						// Read before the URI leaves the pending set, so a download this service
						// started still balances the counter that download raised.
						boolean updateCache = cacheFileMatch || isPending(fromUri);
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, outPath);
						if(updateCache) {
							onDownloadFinished();
						}
					}
					// Export downloaded file as cache file
					if(!cacheFileMatch) {
						String outPath = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.TO_PATH");
						startCacheUpdate(cacheFilename, fromUri, outPath, intent);
					}
				}
			}
			if("com.mivorio.dev130378.app175220.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0) && (cacheFileMatch || cache.hasItem(fromUri))) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev130378.app175220.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev130378.app175220.extra.TOTAL_BYTES", 0);
					String outPath = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.TO_PATH");
					String filename = "";
					if(outPath != null) {
						filename = getFileName(outPath);
					}
					// Reuses the shared builder, so each progress broadcast replaces the one
					// notification shown under the same id. The byte counts are cast to int for
					// the progress bar, with the total as the maximum.
					Notification notification = getNotificationBuilder().setContentText(filename)
							.setProgress((int)totalBytes, (int)progressBytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if("com.mivorio.dev130378.app175220.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0) && (cacheFileMatch || cache.hasItem(fromUri))) {
					cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
					// Only downloads this service counted, or ones for the current file, call
					// onDownloadFinished, which keeps the counter from being lowered for downloads
					// started elsewhere.
					if(cacheFileMatch || isPending(fromUri)) {
						removePendingDownload(fromUri);
						onDownloadFinished();
					}
				}
			}
			if("com.mivorio.dev130378.app175220.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0) && (cacheFileMatch || cache.hasItem(fromUri))) {
					cache.setState(fromUri, CacheItem.CacheState.ERROR);
					String errorMsg = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
					if(errorMsg != null && errorMsg.length() > 0) {
						broadcastErrorMessage(errorMsg);
					} else {
						broadcastError();
					}
					if(cacheFileMatch || isPending(fromUri)) {
						removePendingDownload(fromUri);
						onDownloadFinished();
					}
				}
			}
		}
	}

	/**
	 * Ends the save named by savingFile. On success, cancel or error it clears savingFile and
	 * starts the load queued in nextFile. Broadcasts for other names are ignored. Only SAVED
	 * advances saveTime, so a cancelled or failed save leaves the cache counted as changed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Handle completed cache save
			if("com.mivorio.dev130378.app175220.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FILENAME");
				if((filename != null) && filename.equals(savingFile)) {
					updateSaveTime();
					broadcastSaved(filename);
					savingFile = "";
					// Start load of waiting file
					if((nextFile != null) && (nextFile.length() > 0)) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}
			// Handle cancelled save
			if("com.mivorio.dev130378.app175220.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FILENAME");
				if(filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					// Start load of waiting file
					if((nextFile != null) && (nextFile.length() > 0)) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}
			// Handle errors during save
			if("com.mivorio.dev130378.app175220.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FILENAME");
				if(filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					// Start load of waiting file
					if((nextFile != null) && (nextFile.length() > 0)) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}

	/**
	 * Ends loads. A load with MERGE_AND_DELETE goes through deleteMerged and not through
	 * loadingFile. A normal load is applied only if it is still for the current file, so a load
	 * for a file switched away from is dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Handle completed cache load
			if("com.mivorio.dev130378.app175220.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FILENAME");
				if((filename != null) && (filename.length() > 0)) {
					if(intent.getBooleanExtra("com.mivorio.dev130378.app175220.extra.MERGE_AND_DELETE", false)) {
						if(deleteMerged(filename)) {
							updateChangeTime();
							broadcastLoaded(filename);
						}
					} else if(filename.equals(currentFile)) {
						// loadingFile is still this filename here, so if no map was registered,
						// the startLoader call inside setCurrentFile is stopped by its duplicate
						// check and does not load the file again.
						setCurrentFile(filename,true);
						if(filename.equals(nextFile)) {
							nextFile = "";
						}
						updateChangeTime();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}
			// Load was cancelled
			if("com.mivorio.dev130378.app175220.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FILENAME");
				if(filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			// Load failed due to file not found
			if("com.mivorio.dev130378.app175220.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FILENAME");
				// A merge source that is missing is only marked, so that no later merge tries it
				// again. No error is broadcast.
				if(intent.getBooleanExtra("com.mivorio.dev130378.app175220.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if(filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			// Handle errors during load
			if("com.mivorio.dev130378.app175220.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FILENAME");
				// Errors from merge loads are ignored. Only the tracked normal load reports an
				// error and clears loadingFile.
				if(!intent.getBooleanExtra("com.mivorio.dev130378.app175220.extra.MERGE_AND_DELETE", false)) {
					if(filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Follows AudioCacheUpdater, which writes downloads into another cache file's map. Success
	 * rebroadcasts DOWNLOADED and may fire the autoplay intent. If the key is still pending, each
	 * outcome removes it and calls onDownloadFinished so the active count goes down.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev130378.app175220.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.KEY");
				if((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.PATH");
					// Check for autoplay
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
					if(autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException e) {
								// Do nothing
							}
						}
					}
					if(isPending(key)) {
						removePendingDownload(key);
						broadcastDownloaded(key, path);
						onDownloadFinished();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}
			if("com.mivorio.dev130378.app175220.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.KEY");
				if((key != null) && (key.length() > 0)) {
					if(isPending(key)) {
						removePendingDownload(key);
						onDownloadFinished();
					}
				}
			}
			if("com.mivorio.dev130378.app175220.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.KEY");
				if((key != null) && (key.length() > 0)) {
					if(isPending(key)) {
						removePendingDownload(key);
						onDownloadFinished();
					}
				}
			}
		}
	}


	/**
	 * Setting the set back to null when it becomes empty lets isPending and addPendingDownload
	 * treat null as the empty state.
	 */
	private void removePendingDownload(String uri)
	{
		if(pendingDownloads != null) {
			pendingDownloads.remove(uri);
			if(pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	private void addPendingDownload(String uri)
	{
		if(pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(uri);
	}

	/**
	 * Returns false for a null URI or when nothing is pending.
	 */
	boolean isPending(String uri)
	{
		return ((pendingDownloads != null) && (uri != null)) && pendingDownloads.contains(uri);
	}

	private void broadcastStateChange(String id, CacheItem.CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app175220.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state travels as its enum name string, so receivers must compare names and not
		// ordinals.
		intent.putExtra("com.mivorio.dev130378.app175220.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev130378.app175220.extra.FILE", id);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app175220.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app175220.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app175220.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app175220.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app175220.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app175220.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app175220.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app175220.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app175220.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app175220.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app175220.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app175220.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app175220.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app175220.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike the two-argument form, this puts the message in the FILE extra and sets no
	 * ERROR_MESSAGE extra.
	 */
	void broadcastErrorMessage(String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app175220.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app175220.extra.FILE", errorMessage);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String filename, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app175220.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev130378.app175220.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app175220.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev130378.app175220.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Plain download: no overwrite of an existing cached file, and no autoplay.
	 */
	public boolean enqueueDownload(String uri)
	{
		return download(uri, false, false, null);
	}

	/**
	 * Sends a cancel to FileDownloader only for an item that is QUEUED or DOWNLOADING. The state
	 * change and the counter update come later, from its CANCELLED broadcast in
	 * FileDownloaderReceiver.
	 */
	public void cancelDownload(String uri)
	{
		if(cache != null && uri != null && uri.length() > 0) {
			CacheItem.CacheState status = cache.getState(uri);
			if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent downloadIntent = new Intent("com.mivorio.dev130378.app175220.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", uri);
				downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.TIMESTAMP", System.currentTimeMillis());
				downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(downloadIntent);
			}
		}
	}

	/**
	 * Needs a non-null cache, a non-empty URI, a network connection and a cached item, or it
	 * returns false. If the file exists it is deleted in the background, and the item is reset to
	 * READY and not downloaded in the callback, with DELETED or ERROR broadcast. If the file is
	 * already gone, the item is reset at once with no broadcast. Every case that passes the first
	 * check returns true, even when the path is empty.
	 */
	public boolean deleteCachedFile(final String fromUri)
	{
		if(cache != null && (fromUri != null) && (fromUri.length() > 0) && NetworkState.isConnected() && cache.isInCache(fromUri)) {
			final String path = cache.getPath(fromUri);
			if((path != null) && (path.length() > 0)) {
				File file = new File(path);
				if(file.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
					{
						@Override
						public void onDeleteFinished(boolean success)
						{
							if(success) {
								cache.setDownloaded(fromUri, false);
								cache.setState(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, path);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(new String[]{path});
					return true;
				} else {
					cache.setDownloaded(fromUri, false);
					cache.setState(fromUri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	public boolean isInCache(String uri)
	{
		if(cache != null)
			return cache.isInCache(uri);
		return false;
	}

	public String getFilePath(String uri)
	{
		if(cache != null)
			return cache.getPath(uri);
		return "";
	}

	/**
	 * A URI already pending returns true before the counter rises, so repeated requests are not
	 * counted twice. Otherwise the counter rises and the service enters the foreground before any
	 * check, so every early exit calls onDownloadFinished. A cached file that exists is reported
	 * as ALREADY_IN_CACHE unless overwrite is set. Without a network connection, or with an empty
	 * URI, it returns false.
	 */
	public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if(isPending(uri))
			return true;		// Already in queue
		Notification notification = getNotificationBuilder().setContentText("").build();
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		if(cache != null && uri != null && uri.length() > 0) {
			if(!overwrite && cache.isInCache(uri)) {
				String path = cache.getPath(uri);
				if((new File(path)).exists()) {
					cache.setState(uri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(uri, path);
					onDownloadFinished();
					return true;
				}
			}
			if(NetworkState.isConnected()) {
				// The item is marked QUEUED, and its storage path is generated and stored before
				// FileDownloader starts, so the TO_PATH extra and later lookups through
				// getFilePath agree.
				cache.setState(uri, CacheItem.CacheState.QUEUED);
				File file = new File(cache.getDirectory());
				file.mkdirs();
				String path = cache.generatePath(uri);
				cache.setPath(uri, path);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", uri);
				downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.TO_PATH", cache.getPath(uri));
				ArrayList<String> badTypes = new ArrayList<>();
				badTypes.add("text/html");
				downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", autoplay);
				// Tags the request with the current cache file. The receiver uses that tag to tell
				// downloads for this file from those for a file switched away from.
				downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null) {
					downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadIntent.putExtra("com.mivorio.dev130378.app175220.extra.OVERWRITE", false);
				downloadIntent.putStringArrayListExtra("com.mivorio.dev130378.app175220.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
				startService(downloadIntent);
				// The URI is added after the service start call returns. onStartCommand of
				// FileDownloader and its broadcasts run later on the main thread, so the receiver
				// still finds the URI pending.
				addPendingDownload(uri);
				return true;
			}
		}
		onDownloadFinished();
		return false;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again
		// later.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		NetworkState.init(this);
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android O, notifications need a channel. Its id must match the "audio_cache" id
		// used by getNotificationBuilder. It is low importance, hidden on the lock screen, and has
		// no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(
					R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// cache is null after a previous onDestroy, so a fresh map is made. The EMPTY map is
		// replaced too, so items are never written into it.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(mapListener);
		}
		// The map built in the field initializer has no status listener yet, because itemListener
		// was still null when it was built.
		cache.statusListener = itemListener;
		// Register downloader broadcast receiver
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev130378.app175220.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev130378.app175220.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev130378.app175220.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev130378.app175220.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		// Register cache save broadcast receiver
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev130378.app175220.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev130378.app175220.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// A new registration starts with no save tracked, so stale names cannot block
				// startSaver.
				savingFile = "";
			}
		}
		// Register cache load broadcast receiver
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev130378.app175220.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev130378.app175220.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev130378.app175220.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		// Register cache update finished broadcast receiver
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev130378.app175220.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev130378.app175220.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs before cache is cleared, because saveIfChanged passes cache to the saver. The
		// listeners are then detached, so a map left in the static cacheMaps no longer calls back
		// into this destroyed service.
		saveIfChanged();
		if(cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Ends one counted download. For example, two downloads raise the count to 2. The first to
	 * finish leaves 1 and keeps the notification. The second brings it to 0, which saves a changed
	 * cache and removes the foreground notification. The count is clamped at 0 if it drops below.
	 */
	private void onDownloadFinished()
	{
		activeDownloads--;
		if(activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent and its action must be non-null, because equals is called on the action.
		String action = intent.getAction();
		if(action.equals("com.mivorio.dev130378.app175220.AudioCache.action.START")) {
			// Do nothing
		} else if(action.equals("com.mivorio.dev130378.app175220.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE fall back to the current file when no FILENAME extra is
			// given. With neither set, the name stays empty and the call does nothing.
			if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// With ONLY_IF_CHANGED set, the save runs only when hasChanged reports changes after
			// the last finished save began.
			if(!intent.getBooleanExtra("com.mivorio.dev130378.app175220.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
				saveCache(filename);
			}
		} else if(action.equals("com.mivorio.dev130378.app175220.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			startLoader(filename);
		} else if(action.equals("com.mivorio.dev130378.app175220.AudioCache.action.SET_ITEM")) {
			// Not handled
		} else if(action.equals("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev130378.app175220.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT"));
		} else if(action.equals("com.mivorio.dev130378.app175220.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FROM_URI"));
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// unless start requests are still waiting.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Returns the text after the last '/', or after the last '\' when the path has no '/'. For
	 * example, "a/b/c.mp3" gives "c.mp3", and "c.mp3" is returned unchanged.
	 */
	private static String getFileName(String path)
	{
		if(path == null)
			return "";
		int slashPos = path.lastIndexOf('/');
		if(slashPos < 0)
			slashPos = path.lastIndexOf('\\');
		if(slashPos >= 0)
			return path.substring(slashPos + 1);
		return path;
	}

	private void saveCache(String filename)
	{
		startSaver(filename, cache);
	}

	/**
	 * Registers the map in cacheMaps under the filename before the saver starts, so
	 * getCacheMap(filename) finds it. The save start time recorded here becomes saveTime once
	 * SAVED arrives. A save already running for the same name is not started again.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		if((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFile)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cache);
			saveIntent.putExtra("com.mivorio.dev130378.app175220.extra.FILENAME", filename);
			savingFile = filename;
			saveStartTime = System.currentTimeMillis();
			android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
		}
	}

	/**
	 * Skips a filename that is already loading. Starting a load also clears nextFile when it names
	 * the same file, so the load is not queued twice.
	 */
	void startLoader(String filename)
	{
		if((filename != null) && (filename.length() > 0) && !filename.equals(loadingFile)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.mivorio.dev130378.app175220.extra.FILENAME", filename);
			loadingFile = filename;
			startService(loadIntent);
			if(filename.equals(nextFile))
				nextFile = "";
		}
	}

	/**
	 * Copies all extras from the download broadcast first, so the explicit cache filename, key and
	 * path written after them take precedence over copies of the same keys. It does nothing unless
	 * all three are non-empty.
	 */
	private void startCacheUpdate(String cacheFileName, String key, String path, Intent srcIntent)
	{
		if((cacheFileName != null) && !cacheFileName.isEmpty() && (key != null) && !key.isEmpty() && (path != null) && !path.isEmpty()) {
			Intent updateIntent = new Intent("com.mivorio.dev130378.app175220.AudioCacheUpdater.action.SET_DOWNLOADED", null,
					getApplicationContext(), AudioCacheUpdater.class);
			if(srcIntent != null)
				updateIntent.putExtras(srcIntent.getExtras());
			updateIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUDIO_CACHE_FILENAME", cacheFileName);
			updateIntent.putExtra("com.mivorio.dev130378.app175220.extra.KEY", key);
			updateIntent.putExtra("com.mivorio.dev130378.app175220.extra.PATH", path);
			android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
		}
	}

	// Switches to the cache for the filename, saving the previous cache if one is set.
	public void switchFile(String filename)
	{
		// filename must be non-null. The previous map is registered and saved under its old name
		// before the switch, and no merge is requested, so items from the old file are not merged
		// into the new one.
		if(filename.length() > 0) {
			if(cache != null) {
				if(filename.equals(currentFile))		// Ignore if already set to this file
					return;
				else if(currentFile == null || currentFile.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}
				putCacheMap(currentFile, cache);
				saveCache(currentFile);
			}
			setCurrentFile(filename, false);
		}
	}

	public void setProgress(String cacheKey, int progress)
	{
		if(cache != null)
			cache.setProgress(cacheKey, progress);
	}

	public void setDownloaded(String cacheKey, boolean downloaded)
	{
		if(cache != null)
			cache.setDownloaded(cacheKey, downloaded);
	}

	public CacheItem getItem(String cacheKey)
	{
		if(cache != null)
			return cache.getItem(cacheKey);
		return CacheItem.emptyItem();
	}

	public boolean hasItem(String cacheKey)
	{
		if(cache != null)
			return cache.hasItem(cacheKey);
		return false;
	}

	/**
	 * If the file has no registered map, an empty map becomes current at once and the file is
	 * loaded in the background. The LOADED broadcast later calls this method again with merge set.
	 * Otherwise the registered map gets this service's listeners and, if merge is set and it
	 * differs from cache, merge is called on it with the current map. currentFile is set last on
	 * both paths.
	 */
	private void setCurrentFile(String filename, boolean merge)
	{
		AudioCacheMap map = getCacheMap(filename);
		if(map == null) {
			cache = new AudioCacheMap(mapListener);
			cache.statusListener = itemListener;
			putCacheMap(filename, cache);
			startLoader(filename);
		} else {
			map.deleteCallback = mapListener;
			map.statusListener = itemListener;
			// Make sure merge happens on current cache
			if(merge && (cache != null) && (map != cache)) {
				map.merge(cache);
			}
			cache = map;
		}
		currentFile = filename;
	}

	/**
	 * Built once and reused, so download and the progress broadcasts each change only the text and
	 * progress of one shared notification. The "audio_cache" channel id matches the channel
	 * created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
					.setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		return notificationBuilder;
	}
}
