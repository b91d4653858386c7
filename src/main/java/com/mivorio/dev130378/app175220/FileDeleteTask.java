package com.mivorio.dev130378.app175220;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether all are
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onDeleteFinished(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// An already absent file counts as deleted; only a file that still exists fails the
			// batch.
			if (!file.delete() && file.exists())
				success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// Runs on the main thread; the callback may be null.
		if (callback != null)
			callback.onDeleteFinished(success);
	}
}
