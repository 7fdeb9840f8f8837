package com.cyvavia.qasidah.ramadhan.offline;

import android.app.PendingIntent;

/**
 * The operations of the audio cache that a bound client can call. Keys are the tracks' uris.
 */
public interface AudioCacheApi {
    void mergeCache(String fileName);

    void switchFile(String fileName);

    void setProgress2(String key, int progress);

    void setSaved(String key, boolean saved);

    void setStatus(String key, CacheItem.Status status);

    boolean queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getLocalPath(String key);
}
