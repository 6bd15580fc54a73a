/*
 * Lists the stages a playlist manager reports: unknown, then loading, expanding and saving, each
 * followed by its possible outcomes.
 */
package com.melvilia.dupahit;

/**
 * Status of a playlist manager's last job, kept in its shared preferences under "STATUS" and sent
 * in the extra STATUS of its broadcasts.
 */
public enum PlaylistStatus {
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
