/*
 * The callback through which a track-info task hands back a status page and its outcome.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * Receives a stream's raw status page, on the main thread; the page is null unless the result is
 * SUCCESS.
 */
public interface OnInfoLoadedListener {
    void onInfoLoaded(Result result, String html);
}
