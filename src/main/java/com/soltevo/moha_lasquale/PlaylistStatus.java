package com.soltevo.moha_lasquale;

/**
 * What a playlist manager last did with its playlist. The managers keep it in their preferences
 * under its name().
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING
}
