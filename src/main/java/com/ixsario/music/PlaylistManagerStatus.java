/*
 * Names the steps of loading, expanding and saving a playlist, each with a done and an error
 * outcome, and a cancelled one for loading and expanding.
 */
package com.ixsario.music;

/**
 * What the playlist manager last did, stored in its preferences.
 */
public enum PlaylistManagerStatus {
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
