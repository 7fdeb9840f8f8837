/*
 * Opens the "Track info" context entry on each screen and checks the dialog it shows for a bundled
 * track, a tagged file and a live stream. Live stream statistics come from a LoopbackServer, which
 * each case closes in stopServer; the cases set its body and hold and read its hits. AsyncTask
 * work runs inline by default, so a fetch finishes within the call that starts it; one case
 * switches back to the thread pool to cancel a fetch while it is in progress.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/** On each screen: the context menu's "Track info" and its dialogs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Audio506170 is run with showsTags false, so its tag fields are expected to stay empty.
        return Arrays.asList(new Object[][]{{Audio506152.class, true}, {Audio506162.class, true}, {Audio506170.class, false}});
    }

    private final Class<? extends Activity> screen;
    /** Audio506170 shows only the title and description of a tagged file. */
    private final boolean showsTags;
    private final Host host = new Host();
    private final LoopbackServer server;
    private ActivityController<? extends Activity> controller;

    public TrackInfoTest(Class<? extends Activity> screen, boolean showsTags) throws Exception {
        this.screen = screen;
        this.showsTags = showsTags;
        server = new LoopbackServer();
        // Running AsyncTask work on the calling thread means results are already in place when
        // showInfo reads the latest dialog.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Opens the screen on a playlist of a live stream and a tagged file, as one saved or handed over before. */
    private Activity openWithOwnTracks() throws Exception {
        // The file is empty; its artist and year come only from the metadata registered for its
        // path on the Robolectric retriever shadow.
        File file = new File(host.app.getFilesDir(), "tagged.wav");
        new FileOutputStream(file).close();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Row 0 is a live stream served by the loopback server and row 1 is the tagged file.
        host.usePlaylist(screen, new AudioItem(server.url("/stream"), "Live", "A live stream", TrackType.live),
                new AudioItem(file.getPath(), "Tagged", "A tagged file", TrackType.file));
        return open();
    }

    private Activity open() {
        controller = Robolectric.buildActivity(screen).setup();
        host.run();
        return controller.get();
    }

    private Dialog showInfo(Activity activity, int row) {
        activity.onContextItemSelected(Host.contextItem(activity, row, R.string.audio_context_menu_track_info));
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as "", so "" in an assertion covers both hidden and blank.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void aBundledTrackShowsItsTitleAndDescription() {
        Dialog dialog = showInfo(open(), 0);
        assertTrue(dialog.isShowing());
        assertEquals(host.audio.getPlaylist().getItem(0).title, field(dialog, R.id.title_text));
        assertEquals(host.audio.getPlaylist().getItem(0).description, field(dialog, R.id.description_text));
        // A bundled track shows no artist.
        assertEquals("", field(dialog, R.id.artist_text));
    }

    @Test
    public void aTaggedFileShowsItsTags() throws Exception {
        Dialog dialog = showInfo(openWithOwnTracks(), 1);
        assertEquals("Tagged", field(dialog, R.id.title_text));
        assertEquals(showsTags ? "Some Artist" : "", field(dialog, R.id.artist_text));
        assertEquals(showsTags ? "1999" : "", field(dialog, R.id.year_text));
        // No album was registered for the file, so the album field stays empty on every screen.
        assertEquals("", field(dialog, R.id.album_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatistics() throws Exception {
        // In the same field order that RulesTest checks, this page means 5 listeners, 4 unique,
        // 128 kbps and the title "Song X".
        server.body = "<html><body>5,1,9,100,4,128,Song X</body></html>".getBytes("UTF-8");
        Dialog dialog = showInfo(openWithOwnTracks(), 0);
        assertTrue(field(dialog, R.id.title_text).endsWith("Song X"));
        assertTrue(field(dialog, R.id.shoutcast_text).contains("5 listeners (4 unique)"));
        assertTrue(field(dialog, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void anUnparsablePageIsNotFetchedAgain() throws Exception {
        server.body = "no statistics here".getBytes("UTF-8");
        Activity activity = openWithOwnTracks();
        Dialog first = showInfo(activity, 0);
        // When the page can't be parsed, the dialog falls back to the item's own title.
        assertEquals("Live", field(first, R.id.title_text));
        first.dismiss();
        showInfo(activity, 0);
        // A single hit means the second dialog reused the failed result instead of fetching the
        // page again.
        assertEquals(1, server.hits.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // The fetch has to run on a background thread here so that the server can hold it on the
        // latch while the progress dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        server.body = "5,1,9,100,4,128,Song X".getBytes("UTF-8");
        server.hold = new CountDownLatch(1);
        Activity activity = openWithOwnTracks();
        Dialog progress = showInfo(activity, 0);
        progress.cancel();
        server.hold.countDown();
        // After the latch is released, the sleep leaves time for the background fetch to finish
        // before host.run delivers its result.
        Thread.sleep(300);
        host.run();
        // No AlertDialog may appear after the cancel, so the cancelled fetch shows no info dialog.
        assertNotSame(android.support.v7.app.AlertDialog.class, ShadowDialog.getLatestDialog().getClass());
    }

    @Test
    public void aRotationKeepsTheOpenInfoDialog() {
        // The dialog for row 2 is open when the screen is recreated, and the new screen must show
        // it again with the same title.
        showInfo(open(), 2);
        String title = host.audio.getPlaylist().getItem(2).title;
        controller.recreate();
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, field(dialog, R.id.title_text));
    }
}
