package com.mivorio.dev130378.app175220;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action SET_DOWNLOADED:
 * extra.KEY downloaded at extra.PATH in extra.AUDIO_CACHE_FILENAME) and saves that file. Broadcasts
 * SAVED with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or CANCELLED or ERROR.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private LocalBroadcastManager broadcastManager;
	private volatile CancellationToken cancellationToken;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Id 2 keeps this notification apart from the saver's id 1.
		AudioCacheSaver.startForeground(this, 2);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (cancellationToken != null)
			cancellationToken.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.PATH");
		String result = "ERROR";
		// Any other action, or a missing extra, broadcasts ERROR and touches no file.
		if ("com.mivorio.dev130378.app175220.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
				&& filename != null && key != null && path != null) {
			cancellationToken = new CancellableTask();
			try {
				// A map still held in memory is updated in place; otherwise the file is read
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					// A null callback, so deletes from this map are reported to no one.
					map = new AudioCacheMap(null);
					try {
						// A cancelled load leaves a partial map; the check below keeps it from
						// being saved over the file.
						map.load(this, filename, cancellationToken);
					} catch (FileNotFoundException e) {
						// Not saved yet: the file starts with this item
					}
				}
				if (!cancellationToken.isCancelled()) {
					// Path and flag are set before the state, so a listener told DOWNLOADED finds
					// the item complete.
					map.setPath(key, path);
					map.setDownloaded(key, true);
					map.setState(key, CacheItem.CacheState.DOWNLOADED);
					map.save(this, filename, cancellationToken);
				}
				// Only a cancel or an IOException keeps this from being SAVED.
				result = cancellationToken.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev130378.app175220.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra is copied, AUTOPLAY among them, so the receiver can carry on from
		// the broadcast alone.
		broadcast.putExtras(intent);
		broadcastManager.sendBroadcast(broadcast);
	}
}
