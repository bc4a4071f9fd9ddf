/*
 * Names the stages of loading, expanding and saving a playlist, each as in progress, done,
 * cancelled or failed.
 */
package com.ralsavel.dzikirdandoamp3;

/** What a PlaylistManager last did; persisted by name. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
