/*
 * Receives the tags read for one AudioItem of Audio506170 and fills the activity's track-info
 * fields from them, with title and description taken from the item in every case. All fields are
 * written before showDialog(2), which presents them, and showingTrackInfo is set true alongside.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * Callback used to provide track info data.
 */
final class Audio506170_MetadataInfoCallback implements TrackInfoCallback {
    /**
     * Enclosing Audio instance.
     */
    final Audio506170  audio;
    /**
     * Supplies the title and description, which the tags never override.
     */
    final AudioItem item;

    /**
     * Constructor.
     * @param audio A valid instance of audio.
     * @param item The item whose track info is shown.
     */
    Audio506170_MetadataInfoCallback(Audio506170 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Remove loading dialog
        audio.removeDialog(3);

        // Set dialog labels with available data
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
