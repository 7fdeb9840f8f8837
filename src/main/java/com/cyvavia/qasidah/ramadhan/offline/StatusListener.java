/*
 * Callback that the audio cache calls with an entry's key and its new status.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * Hears every change of an audio cache entry, with the entry's status after it.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
