/*
 * Loads an audio cache map from a named file on an IntentService worker thread and reports the
 * result through local broadcasts. Each request gets a new cancellation token, kept in a field so
 * that a CANCEL intent or onDestroy can stop the running load. A successful, uncancelled load is
 * published to AudioCacheService under its filename before the LOADED broadcast. Other outcomes
 * are reported as CANCELLED, FILE_NOT_FOUND or ERROR, and every broadcast copies the request's
 * extras.
 */
package com.mivorio.dev130378.app175220;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the token of the load in progress so that the main thread can cancel it.
     */
    private CancellationToken cancellationToken;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancellationToken != null) {
            cancellationToken.cancel();
            cancellationToken = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
            // A new token is made for each request and replaces the previous one in the field.
            CancellationToken token = new CancellableTask();
            cancellationToken = token;
            try {
                AudioCacheMap audioCacheMap = new AudioCacheMap(null);
                audioCacheMap.load(this, filename, token);
                // Cancellation is checked after load returns, and a cancelled map is discarded
                // rather than published.
                if (token.isCancelled()) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev130378.app175220.AudioCacheLoader.broadcast.CANCELLED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // The original extras are copied first, then the filename is written again
                        // so the broadcast always carries the file name that was loaded.
                        broadcast.putExtras(intent.getExtras());
                    }
                    // The filename is written after the copied extras, so the broadcast always
                    // carries the name that was loaded.
                    broadcast.putExtra("com.mivorio.dev130378.app175220.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    // The map is stored before the LOADED broadcast, so receivers can fetch it
                    // from AudioCacheService by filename.
                    AudioCacheService.putCacheMap(filename, audioCacheMap);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev130378.app175220.AudioCacheLoader.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            } catch (FileNotFoundException e) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev130378.app175220.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                // After the stack trace, control falls through to the ERROR broadcast below.
                e.printStackTrace();
            }
        }
        // Reached when the file name is null or empty, or on an IOException other than
        // FileNotFoundException.
        Intent broadcast = new Intent();
        // Reached when the filename is null or empty, or on an IOException other than
        // FileNotFoundException.
        broadcast.setAction("com.mivorio.dev130378.app175220.AudioCacheLoader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A cancel returns START_NOT_STICKY without calling super, so it is never queued for
            // onHandleIntent. It cancels the running load's token and stops the service.
            if (action != null && action.equals("com.mivorio.dev130378.app175220.AudioCacheLoader.action.CANCEL")) {
                if (cancellationToken != null) {
                    cancellationToken.cancel();
                }
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
