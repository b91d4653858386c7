/*
 * Reads a remote file's artist, title, album, year and genre tags on the task's background thread
 * and joins the non-blank ones into a TrackInfo's song title; a source that will not open, or one
 * with none of these tags, gives the shared TrackInfo.empty() instead.
 */
package com.mivorio.dev130378.app175220;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's tags into the info's song title. */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

	private static final int[] TAGS = { MediaMetadataRetriever.METADATA_KEY_ARTIST,
			MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
			MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_GENRE };

	public RemoteTrackInfoTask(TrackInfoTask.Callback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first URI is read; the empty map sends no extra request headers.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return fromTags(retriever);
		} catch (RuntimeException e) {
			return TrackInfo.empty();
		} finally {
			AssetTrackInfoTask.release(retriever);
		}
	}

	/** @return the tags found, as "artist - title - album - year - genre", or TrackInfo.empty() */
	static TrackInfo fromTags(MediaMetadataRetriever retriever) {
		final StringBuilder tags = new StringBuilder();
		for (int key : TAGS) {
			final String value = retriever.extractMetadata(key);
			if (value != null && value.trim().length() > 0) {
				// Trimmed values are joined in TAGS order: artist "A", no title and album " B "
				// give "A - B".
				tags.append(tags.length() > 0 ? " - " : "").append(value.trim());
			}
		}
		if (tags.length() == 0) {
			return TrackInfo.empty();
		}
		final TrackInfo info = new TrackInfo();
		info.songTitle = tags.toString();
		return info;
	}
}
