package com.mivorio.dev130378.app175220;

import android.os.AsyncTask;

/**
 * Gets a track's info in the background and hands it to the callback on the UI thread; null or
 * {@link TrackInfo#empty()} means it could not be had.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

	public interface Callback {
		void onTrackInfo(TrackInfo info);
	}

	private final Callback callback;

	protected TrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// Called on the UI thread, and not at all if the task was cancelled.
		callback.onTrackInfo(info);
	}
}
