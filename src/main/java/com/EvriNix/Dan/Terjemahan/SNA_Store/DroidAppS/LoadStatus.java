/*
 * Names the states of a playlist's load, expansion and save, plus UNKNOWN for when none is known
 * yet.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

/** Where a playlist manager stands with its playlist. */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
