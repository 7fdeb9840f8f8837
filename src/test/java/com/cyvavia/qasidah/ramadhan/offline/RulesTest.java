/*
 * Checks the model and helpers the screens rely on, without opening any screen: the playlist
 * cursor and repeat modes, matching of playlists and items, the JSON playlist file, parcelling,
 * track type parsing, time formatting, and the status page parser. Each case builds its data with
 * playlist(), which makes the same shaped tracks every time, so the expected values can be written
 * directly.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** The rules the screens rest on: the playlist's cursor and modes, its file, and the parsers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Track i has uri "ti.wav", title "Track i", artist "A" and year "2001"; the folder is always
     * "folder".
     */
    private static Playlist playlist(String id, int tracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.playlistId = id;
        builder.name = "folder";
        for (int i = 0; i < tracks; i++) {
            builder.items.add(new AudioItem("t" + i + ".wav", "Track " + i, "", TrackType.asset, "A", null, "2001"));
        }
        return builder.build();
    }

    @Test
    public void theCursorWrapsByHandAndFollowsTheRepeatModeAtTheEnd() {
        Playlist list = playlist("p", 3);
        // An index equal to the size is out of range and gives null, and -1 is not a valid index.
        assertNull(list.getItem(3));
        assertFalse(list.isValidIndex(-1));
        list.setCurrentIndex(2);
        // From the last of 3 tracks, a manual advance wraps to 0, and previous() from 0 wraps back
        // to 2.
        assertEquals(0, list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.previous());
        // At the end of the last track with the default repeat mode, advance gives -1, meaning
        // play stops.
        assertEquals(-1, list.advance(Playlist.AdvanceReason.END_OF_TRACK));
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK gives back the same index, 2, at the end of a track.
        assertEquals(2, list.advance(Playlist.AdvanceReason.END_OF_TRACK));
        // An empty playlist gives -1 even for a manual advance.
        assertEquals(-1, playlist("e", 0).advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void playlistsMatchByIdAndItemsByUriAndType() {
        Playlist list = playlist("p", 2);
        // matches looks at the id alone: a playlist with id "p" and no tracks matches one with id
        // "p" and two tracks, and null never matches.
        assertTrue(list.matches(playlist("p", 0)));
        assertFalse(list.matches(null));
        // Two lists built the same way are still not isEqualTo each other.
        assertFalse(list.isEqualTo(playlist("p", 2)));
        assertEquals(1, list.indexOf("t1.wav"));
        // indexOf by uri string finds 1, but an item with the same uri and type and a different
        // title is not found, so indexOf with an item compares more than areSame does.
        assertEquals(-1, list.indexOf(new AudioItem("t1.wav", "Other", "", TrackType.asset)));
        assertTrue(AudioItem.areSame(list.getItem(1), new AudioItem("t1.wav", null, null, TrackType.asset)));
        assertFalse(AudioItem.areSame(list.getItem(1), AudioItem.empty()));
        // areSame is false when both sides are null.
        assertFalse(AudioItem.areSame(null, null));
    }

    @Test
    public void thePlaylistFileKeepsTracksModesAndPositionAndReportsAMissingOrBadFile() throws Exception {
        Playlist list = playlist("p", 2);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(1);
        // Saves a list with ALL_TRACKS and current index 1, then opens and reads it back as a new
        // object.
        new Playlist.PlaylistFile(list).save(RuntimeEnvironment.getApplication(), "x.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(RuntimeEnvironment.getApplication(), "x.json");
        Playlist read = file.readPlaylist(RuntimeEnvironment.getApplication());
        assertEquals("p", read.id);
        assertEquals("folder", read.audioFolder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        assertEquals("2001", read.getItem(1).year);
        // open records the file's timestamp, which the managers use for the one-day staleness
        // check.
        assertTrue(file.timestamp > 0);
        try {
            new Playlist.PlaylistFile().open(RuntimeEnvironment.getApplication(), "missing.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
            // a missing file is NOT_FOUND for the managers
        }
        // A lone "{" is not valid JSON, so open throws an IOException and hasError() is true
        // afterwards.
        FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bad.json", 0);
        out.write("{".getBytes());
        out.close();
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        try {
            bad.open(RuntimeEnvironment.getApplication(), "bad.json");
            throw new AssertionError("no IOException");
        } catch (IOException expected) {
            assertTrue(bad.hasError());
        }
    }

    @Test
    public void anItemSurvivesAParcelAndTrackTypesParse() {
        Parcel parcel = Parcel.obtain();
        playlist("p", 1).getItem(0).writeToParcel(parcel, 0);
        // Moves back to the start of the parcel so that CREATOR reads what was just written.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals("Track 0", back.title);
        assertEquals("A", back.artist);
        assertTrue(back.isAsset());
        // An unrecognised type name falls back to file, and " LIVE " parses despite its spaces and
        // capitals.
        assertSame(TrackType.file, TrackType.parse("unknown"));
        assertTrue(TrackType.parse(" LIVE ").isLive());
        assertTrue(new AudioItem("https://h/x.mp3", "", "", TrackType.url).shouldShowUri());
    }

    @Test
    public void timesAreMinutesAndSeconds() {
        assertEquals("0:00", TimeFormat.format(0));
        // Negative times show as 0:00, the same as zero.
        assertEquals("0:00", TimeFormat.format(-1));
        // 65999 ms is 65 whole seconds once the fraction is dropped, so it shows 1:05 and not
        // 1:06.
        assertEquals("1:05", TimeFormat.format(65999));
        // 3600000 ms is one hour, shown as h:mm:ss.
        assertEquals("1:00:00", TimeFormat.format(3600000));
    }

    @Test
    public void aStatusPageParsesOnlyWithItsNumbers() {
        // The fields are comma-separated: the 1st (3) is currentListeners, the 5th (2) is
        // uniqueListeners, the 6th (96) is the bitrate, and the rest ("A, B") is the title with
        // its comma kept.
        MediaSource source = ParseHtml.parse("u", "<html><body>3,1,7,50,2,96,A, B</body></html>");
        assertEquals(3, source.currentListeners);
        assertEquals(2, source.uniqueListeners);
        assertEquals(96, source.bitrate);
        assertEquals("A, B", source.getTitle());
        // A non-number among the number fields, or an empty page, gives the shared empty instance,
        // checked by identity.
        assertSame(MediaSource.empty(), ParseHtml.parse("u", "1,2,x,4,5,6"));
        assertSame(MediaSource.empty(), ParseHtml.parse("u", ""));
        // A stream URL with host, port and a trailing ";" maps to /7.html on the same host and
        // port.
        assertEquals("http://h:8000/7.html", Fetcher.statusPageUrl("http://h:8000/stream;"));
    }
}
