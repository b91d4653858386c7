package com.mivorio.dev130378.app175220;

/**
 * What a stream server's status page (Shoutcast's 7.html) tells of a live stream; for files, the
 * song title carries the file's tags.
 */
public class TrackInfo {

	/**
	 * Shared by every caller, so writing its fields would change every "no info" result.
	 */
	private static final TrackInfo EMPTY = new TrackInfo();

	/** Non-zero when the stream is online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;
	/**
	 * Starts as "", so getSongTitle gives "" when no task sets a title.
	 */
	String songTitle = "";

	/** @return the shared "no info" instance, compared by reference */
	public static TrackInfo empty() {
		return EMPTY;
	}

	/** @return the song title, "" when there is none */
	public String getSongTitle() {
		return songTitle;
	}
}
