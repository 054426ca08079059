/*
 * Each operation has an in-progress value followed by its outcome values, and UNKNOWN means no
 * state reported yet.
 */
package com.pribevia.radioapp;

/** The state of the playlist manager's last load, expand or save, as it broadcasts it. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    CANCELLED_LOADING,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
