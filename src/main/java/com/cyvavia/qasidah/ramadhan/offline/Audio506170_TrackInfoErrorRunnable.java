/*
 * Runnable for Audio506170 that opens the track-info dialog with no tag data. Dialog 3 is removed,
 * title and description come from the item, artist, album, year and shoutcast are emptied, and
 * showingTrackInfo is set before showDialog(2).
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * Runnable used to prepare and start the dialog on screen.
 */
final class Audio506170_TrackInfoErrorRunnable implements Runnable {
    /**Enclosing Audio instance.*/
    final Audio506170 audio;
    /**
     * Supplies only the title and description on this path.
     */
    final AudioItem item;

    /**
     * Runnable main constructor.
     * @param audio A valid Audio506170 instance.
     * @param item The item whose track info is shown.
     */
    Audio506170_TrackInfoErrorRunnable(Audio506170 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This follows the null-result path of the track info callback.
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
