package com.mivorio.dev130378.app175220;

/**
 * What a playlist manager last did with its playlist; stored by name in its preferences.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant stops it matching a status already saved under the
	 * old name.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
