package com.mivorio.dev130378.app175220;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService published under extra.FILENAME to the app's file of
 * that name, and broadcasts SAVED, CANCELLED or ERROR with the filename. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {

	private LocalBroadcastManager broadcastManager;
	private volatile CancellationToken cancellationToken;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Puts a cache service started with startForegroundService in the foreground, on the
	 * "audio_cache" channel that AudioCacheService creates.
	 */
	static void startForeground(Service service, int id) {
		// On Android 8 and later the channel must already exist when this is posted.
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync).setShowWhen(false).build();
		// A service started with startForegroundService must call this shortly after starting, or
		// the system stops it.
		service.startForeground(id, notification);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every start, before the intent is queued. Id 1 keeps this notification apart
		// from the updater's id 2.
		startForeground(this, 1);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Stops a save still running on the worker thread. A cancelled save leaves the old file as
		// it was.
		if (cancellationToken != null)
			cancellationToken.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FILENAME");
		// Null when the service no longer holds that map; the result then stays ERROR.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			// A fresh token per intent. It is volatile so onDestroy on the main thread sees the
			// current one.
			cancellationToken = new CancellableTask();
			try {
				map.save(this, filename, cancellationToken);
				// save returns normally when cancelled, so the token decides between the two
				// results.
				result = cancellationToken.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev130378.app175220.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename goes back so receivers can match the result to their request; it may be
		// null.
		broadcast.putExtra("com.mivorio.dev130378.app175220.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}
}
