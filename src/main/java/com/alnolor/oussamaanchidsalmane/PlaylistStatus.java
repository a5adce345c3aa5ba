/*
 * Groups outcomes by phase: loading, expanding and saving each have a running value plus end
 * values for success and failure.
 */
package com.alnolor.oussamaanchidsalmane;

/** Where a playlist manager stands; the managers persist its name so screens can read it. */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
