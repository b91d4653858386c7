/*
 * An IntentService that downloads one URI per queued intent on its worker thread and writes it to
 * a file or into a directory. It reports each stage as a local broadcast: downloading, progress,
 * downloaded, cancelled or error. Each broadcast carries the request intent's extras so a receiver
 * can match it to its request. Cancellation arrives on the main thread as a CANCEL action in
 * onStartCommand, or from onDestroy. Both set the shared cancelled flag and the flag on the
 * current progress listener, which the download loop reads through onProgress.
 */
package com.mivorio.dev130378.app175220;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
		super("FileDownloader");
    }

	/**
	 * Volatile because onHandleIntent writes these fields on the worker thread while
	 * onStartCommand reads them on the main thread.
	 */
	private volatile boolean cancelled;
	private volatile String currentUri;
	private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    DownloadProgressListener progressListener;

	@Override
	protected void onHandleIntent(Intent intent) {
		// extract parameters
		currentUri = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FROM_URI");
		// A missing timestamp reads as 0, and 0 turns off the stale-cancel check in
		// onStartCommand.
		timestamp = intent.getLongExtra("com.mivorio.dev130378.app175220.extra.TIMESTAMP", 0L);
		String path = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev130378.app175220.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev130378.app175220.extra.OVERWRITE", true);

		// A missing URI or path sends an ERROR broadcast instead, and currentUri may be null in
		// it.
		if (currentUri != null && path != null) {
			File file = downloadFile(currentUri, path, acceptHeader, unacceptableMimeTypes,
                    overwrite, intent);

			// Cancellation is checked first, so a download stopped midway reports CANCELLED even
			// though a file was returned.
			if (cancelled) {
                broadcastCancelled(currentUri, intent);
			} else if (file != null) {
				// A null file means an IOException, which downloadFile has already broadcast as
				// ERROR.
				broadcastDownloaded(currentUri, file.getAbsolutePath(), intent);
			}
		} else {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	/**
	 * Resolves the target file, keeps a Wi-Fi lock while the download runs, and broadcasts
	 * DOWNLOADING before the transfer. Returns the file, or null after an IOException.
	 */
	private File downloadFile(String uri, String path, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwrite, Intent data) {
		if (uri == null || path == null) {
			return null;
		}
		File file = new File(path);
		if (file.isDirectory()) {
			// Get filename from URL
			String name = URLUtil.guessFileName(uri, null, null);
			if (name == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, name);
		}

		// Keep an existing file unless asked to overwrite it
		if (!overwrite && file.exists()) {
			// An existing file goes straight to a DOWNLOADED broadcast, with no DOWNLOADING
			// broadcast and no network access.
			return file;
		}

		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			// Stop Wifi connection from dropping off during this activity
			if (wl != null) {
                // Without reference counting, the single release in finally undoes the acquire.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			// Determine output path
            String targetPath = file.getAbsolutePath();

            // Broadcast a notification that the download is starting
            Intent i = new Intent();
            i.setAction("com.mivorio.dev130378.app175220.FileDownloader.broadcast.DOWNLOADING");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (data != null) {
                // The caller's extras are copied first, so the FROM_URI and TO_PATH set next
                // overwrite the request's values with the resolved ones.
                i.putExtras(data.getExtras());
            }
            i.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", uri);
            i.putExtra("com.mivorio.dev130378.app175220.extra.TO_PATH", targetPath);
            broadcastManager.sendBroadcast(i);

            // Download the resource
            progressListener = new DownloadProgressListener(uri, new Intent(data));
			// Blocks until the transfer ends. The listener sets the chunk size and receives each
			// progress update, and it returns the cancel flag to DownloadUtils.
			DownloadUtils.download(uri, file, acceptHeader, unacceptableMimeTypes, progressListener);

			return file;
		} catch (IOException e) {
			e.printStackTrace();
            broadcastError(uri, e.getMessage(), data);
		} finally {
			// Runs on every exit from the try, so the lock is released after both success and
			// IOException.
			if (wl != null && wl.isHeld()) {
				wl.release();
			}
		}
		return null;
	}


    /**
	 * Broadcasts a message indicating the download has been cancelled
     */
    private void broadcastCancelled(String uri, Intent data) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app175220.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (data != null) {
            intent.putExtras(data.getExtras());
        }
        intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcast message on successful download
     */
    private void broadcastDownloaded(String uri, String path, Intent data) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app175220.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (data != null) {
            intent.putExtras(data.getExtras());
        }
        intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev130378.app175220.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcast message on error
     */
    private void broadcastError(String uri, String message, Intent data) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app175220.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (data != null) {
            intent.putExtras(data.getExtras());
        }
        intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast needs this field, and onCreate runs before any intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
		// Flagging the listener lets a download still running on the worker thread see the stop at
		// its next progress callback.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev130378.app175220.FileDownloader.action.CANCEL")) {
				String cancelFromUri = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.FROM_URI");
				long timestampLong = intent.getLongExtra("com.mivorio.dev130378.app175220.extra.TIMESTAMP", 0L);
				// A cancel request older than the current download does not apply to it
				boolean uriAndTimestampMatch = !(timestampLong != 0L
						&& timestamp != 0L
						&& timestampLong < timestamp);
				// A null URI cancels whatever is downloading. An empty URI matches nothing.
				if (cancelFromUri == null || 
						(cancelFromUri.length() > 0 && cancelFromUri.equals(currentUri)
						&& uriAndTimestampMatch)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(currentUri, intent);
					stopSelf();
				}
			}	
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Relays DownloadUtils progress as PROGRESS broadcasts and carries the per-download cancel
	 * flag back to it.
	 */
	final private class DownloadProgressListener implements DownloadUtils.ProgressListener {
		
		private String fromUri;
        private Intent requestIntent;
		private long totalBytes;

        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

		@Override
		public int getChunkSize() {
			// 5% of the total size
			int chunkSize = (int) (totalBytes * 0.05);
			return Math.max(chunkSize, 2*1024*1024); // 2MB min.
		}

		@Override
		public void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public boolean onProgress(long progressBytes) {
			// After cancellation it stops broadcasting but keeps returning true.
			if (!this.cancelled) {
				broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.requestIntent);
			}
			return this.cancelled;
		}
		
	}
	
    /**
     * Like the other broadcasts, it copies the request extras and then adds the byte counts. The
     * total is 0 until setTotalBytes is called.
     */
    private void broadcastProgress(String uri, long progressBytes, long totalBytes, Intent data) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app175220.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (data != null) {
            intent.putExtras(data.getExtras());
        }
        intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev130378.app175220.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev130378.app175220.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
