/*
 * Names the stages and outcomes of a playlist manager's load, expand and save work, plus UNKNOWN.
 * Radio72204 compares stored values against EXPANDED, SAVED and ERROR_EXPANDING.
 */
package com.mivorio.dev396765.app388447;

/**
 * What a playlist manager last did with its playlist. The managers keep it in their shared
 * preferences by name() and send it in the STATUS extra, so valueOf() reads it back.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
