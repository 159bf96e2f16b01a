package com.weldenia.shirine2016;

/**
 * What a playlist manager last did with its playlist. Stored and broadcast by name.
 */
public enum PlaylistStatus {
    UNKNOWN, STALE, FRESH, NOT_FOUND, LOADING, CANCELLED_LOADING, ERROR_LOADING,
    SAVING, SAVED, ERROR_SAVING, EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING
}
