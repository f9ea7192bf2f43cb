/*
 * Steps and outcomes of a playlist manager's load, expand and save work, kept and reported by
 * name.
 */
package com.mivorio.dev614087.app1006430;

/**
 * Where a playlist manager stands; stored by name in its shared preferences and sent in its error
 * broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVED,
    ERROR_SAVING
}
