package com.mivorio.dev130378.app175220;

/**
 * The audio cache as its owner, {@link AudioCacheService}, offers it.
 */
public interface AudioCacheControl {

	/**
	 * Told of every change of an item's state.
	 */
	interface StatusListener {
		/**
		 * Called on the caller's thread from AudioCacheMap.setState, and only when the state
		 * really changes.
		 */
		void onStatusChanged(String cacheKey, CacheItem.CacheState state);
	}
}
