/*
 * Holds one stream's listener counts, online flag, bitrate and song title as fixed values.
 * ParseHtml builds an instance from a status page. When a page cannot be read it hands back the
 * shared empty instance instead, so callers test for that instance with == rather than checking
 * each field.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * A live stream's statistics, as its server's status page gives them.
 */
public class MediaSource {
    /**
     * All counts are zero and the title is "". ParseHtml returns this same object for every
     * unreadable page, so identity alone tells missing statistics from a real page that shows
     * zeros.
     */
    private static final MediaSource EMPTY = new MediaSource(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream is online. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    public MediaSource(int currentListeners, int online, int peakListeners, int maxListeners,
                       int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that means "no statistics"; it is compared by identity. */
    public static MediaSource empty() {
        return EMPTY;
    }

    /** The song playing now, "" when unknown. */
    public String getTitle() {
        return songTitle;
    }
}
