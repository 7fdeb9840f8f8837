/*
 * Single-method callback through which a metadata read delivers its result.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * Receives the tags a metadata task read, on the main thread; null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
