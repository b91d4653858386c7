package com.mivorio.dev130378.app175220;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset track's tags into the info's song title. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetTrackInfoTask(TrackInfoTask.Callback callback) {
		super(callback);
	}

	/**
	 * Reads only the first descriptor and always closes it, whatever the outcome.
	 */
	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		final AssetFileDescriptor file = files[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return RemoteTrackInfoTask.fromTags(retriever);
		} catch (RuntimeException e) {
			return TrackInfo.empty();
		} finally {
			// Runs on every path, the successful return included.
			release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				// nothing is left to read from it
			}
		}
	}

	/**
	 * Failures while releasing are swallowed, because the retriever is not used again.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// it holds nothing more
		}
	}
}
