/*
 * Names how a playlist entry is reached, and parses a name from the track-type arrays into one of
 * these constants.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import java.util.Locale;

/**
 * The kind of a playlist entry, as named in the R.array.*_track_types arrays.
 */
public enum TrackType {
    /** A file bundled in the app's assets, under the playlist's folder. */
    asset,
    /** A local file path. */
    file,
    /** A remote file that can be downloaded into the cache. */
    url,
    /** A live stream. */
    live,
    /** An .m3u list, bundled or remote, that is replaced by the tracks it lists. */
    playlist;

    public boolean isLive() {
        return this == live;
    }

    /** Unknown names are taken as ordinary local files. */
    public static TrackType parse(String name) {
        try {
            // Trimming and lower-casing with Locale.US makes " URL " match url on any device
            // locale. Both an unknown name and a null name throw a RuntimeException, which is
            // caught below, so either one yields file.
            return valueOf(name.trim().toLowerCase(Locale.US));
        } catch (RuntimeException e) {
            return file;
        }
    }
}
