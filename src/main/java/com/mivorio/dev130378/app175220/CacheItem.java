package com.mivorio.dev130378.app175220;

/**
 * What the audio cache knows of one track, kept in an {@link AudioCacheMap} under the track's URI.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * NONE with downloaded false is how an emptyItem() reads as "not in the cache".
	 */
	public CacheState state = CacheState.NONE;
	/** Whether the track's file is downloaded and kept in the cache. */
	public boolean downloaded;
	/** Name of the track's file in the cache directory; "" before a download is set up. */
	public String fileName = "";
	/** Playback position within the track. */
	public int progress;

	/**
	 * @return a new item that stands for "not in the cache"
	 */
	public static CacheItem emptyItem() {
		// A fresh object on each call, so a caller may change the item it gets without touching
		// any other.
		return new CacheItem();
	}
}
