/*
 * Runnable for Audio506152 that opens the track-info dialog without tag data. Dialog 3 is removed,
 * title and description come from the item, the other fields are emptied, and showingTrackInfo is
 * set before showDialog(2).
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * Shows track info with only the item's title and description. All other fields are blanked.
 */
final class Audio506152_TrackInfoErrorRunnable implements Runnable {
    final AudioItem item;
    final Audio506152 activity;

    Audio506152_TrackInfoErrorRunnable(Audio506152 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
