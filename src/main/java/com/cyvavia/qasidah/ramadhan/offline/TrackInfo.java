/*
 * Holder for a track's tags, built from a metadata read and passed on through TrackInfoCallback.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * Tags read from a track; each is null when the track does not carry it.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    /**
     * The year is kept as text, in the same form as the other tags.
     */
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
