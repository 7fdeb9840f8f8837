/*
 * Names each stage and outcome of loading, expanding and saving a playlist, with its own error and
 * cancel value for each task.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * The state of a playlist manager's last task. The names are stored in preferences and sent in
 * broadcasts, so they must not be renamed.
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
