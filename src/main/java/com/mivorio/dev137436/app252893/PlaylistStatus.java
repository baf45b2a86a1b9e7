package com.mivorio.dev137436.app252893;

/**
 * What a playlist manager is doing or last did; kept in its preferences and sent by name.
 */
public enum PlaylistStatus
{
	/**
	 * Stored in preferences and sent in broadcasts by name, so renaming a constant breaks saved
	 * and received values.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
