/*
 * Holds the mutable state of one tracked track; copies made with the copy constructor no longer
 * follow later changes to the source.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * One entry of the audio cache: its status, whether its file is in the cache, where that file is
 * and the playback position kept for it.
 */
public class CacheItem {
    public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    public Status status = Status.NONE;
    /** True when the file is in the cache. */
    public boolean saved;
    /** The path of the cached file, "" when there is none. */
    public String fileName = "";
    public int progress;

    CacheItem() {
    }

    /**
     * Copies field by field; every field is a primitive, an enum or an immutable String, so the
     * copy shares no mutable state.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        saved = other.saved;
        fileName = other.fileName;
        progress = other.progress;
    }

    /** An untracked entry. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
