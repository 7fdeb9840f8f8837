/*
 * The outcome of a track-info task; an OnInfoLoadedListener gets a page only with SUCCESS.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * Whether a track-info task got its data.
 */
public enum Result {
    SUCCESS,
    FAILURE
}
