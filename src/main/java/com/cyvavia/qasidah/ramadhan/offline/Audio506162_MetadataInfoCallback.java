/*
 * Receives the tags read for one AudioItem and turns them into the fields Audio506162 shows in its
 * track-info dialog. Title and description always come from the item, artist, album and year come
 * from the tags, and the shoutcast line is cleared. Every field is written before showDialog(2),
 * which presents them.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * Fills the activity's track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio506162_MetadataInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio506162 activity;

    Audio506162_MetadataInfoCallback(Audio506162 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so the previous track's values do not remain.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
