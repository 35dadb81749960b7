package com.brarovio.alluarjun.songs;

/**
 * The state of the playlist manager's last job, as it is stored and broadcast.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * The states are grouped by job: loading, expanding and saving, each group starting with its
     * in-progress state.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
