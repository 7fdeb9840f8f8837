/*
 * Drives Audio506170 and its playlist manager under Robolectric and checks which broadcasts the
 * manager sends, in what order, and what status each carries. Each case starts the screen through
 * open() and then reads broadcasts.received by index. The file Audio506170_playlist.json ties the
 * cases together: the first start writes it, a later start loads it back, and an aged copy makes
 * the manager expand the list again.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

/** Audio506170's expandable playlist, loaded, expanded, saved and refreshed through its manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The manager's actions and broadcasts are this prefix plus "action." or "broadcast."; the
     * STATUS extra key uses a different prefix that has no Audio506170 in it.
     */
    private static final String PREFIX = "com.cyvavia.qasidah.ramadhan.offline.Audio506170.PlaylistManager.";
    private static final String STATUS = "com.cyvavia.qasidah.ramadhan.offline.PlaylistManager.extra.STATUS";

    private final Host host = new Host();
    /**
     * Listens for these five actions; the assertions compare names() with short names such as
     * PLAYLIST_SAVED, in the order they arrived.
     */
    private final Broadcasts broadcasts = new Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    private ActivityController<Audio506170> open() {
        // Cleared before setup so that broadcasts from an earlier start in the same test don't
        // shift the indexes the assertions read.
        broadcasts.received.clear();
        ActivityController<Audio506170> controller = Robolectric.buildActivity(Audio506170.class).setup();
        host.run();
        return controller;
    }

    private int rows(Audio506170 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void firstStartExpandsAndSavesAndARestartLoadsTheFile() {
        Audio506170 first = open().get();
        // A first start finds no file, so the order is NOT_LOADED (status NOT_FOUND), then the
        // expansion, then the save; subList(0, 3) leaves any later broadcasts unchecked.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names().subList(0, 3));
        assertEquals("NOT_FOUND", broadcasts.received.get(0).getStringExtra(STATUS));
        assertEquals(3, rows(first));
        assertTrue(first.getFileStreamPath("Audio506170_playlist.json").exists());
        // Repeat-all is chosen before finishing; the second start expects ALL_TRACKS on the loaded
        // playlist, so the choice has to survive the restart.
        shadowOf(first).clickMenuItem(R.id.repeat_mode_all);
        first.finish();

        Audio506170 second = open().get();
        assertEquals("PLAYLIST_LOADED", broadcasts.names().get(0));
        assertEquals(3, rows(second));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        // After a plain load, readStatus still reports SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio506170_PlaylistManager.readStatus(second));
    }

    @Test
    public void aFileOlderThanADayIsStaleAndExpandedAgain() {
        Audio506170 first = open().get();
        File file = first.getFileStreamPath("Audio506170_playlist.json");
        first.finish();
        // Moves the file's time back two days, 2 * 24 * 60 * 60 * 1000 = 172800000 ms, which is
        // past the one-day limit.
        file.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);

        open();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), broadcasts.names().subList(0, 2));
        assertEquals("STALE", broadcasts.received.get(0).getStringExtra(STATUS));
    }

    @Test
    public void refreshSpinsUntilTheListIsExpandedAgain() {
        Audio506170 activity = open().get();
        // Cleared so that index 0 is the broadcast caused by the refresh, not one left over from
        // opening.
        broadcasts.received.clear();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The spinner shows as soon as refresh is selected, before any queued work runs, and it is
        // gone once PLAYLIST_EXPANDED has arrived.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertEquals("PLAYLIST_EXPANDED", broadcasts.names().get(0));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aCancelAndALoadWithoutFileAreReported() {
        // A shell playlist that has only its id set is made current, CANCEL is sent, and then
        // EXPAND is handled; the expansion must report CANCELLED_EXPANDING.
        Audio506170_PlaylistManager manager = host.service(Audio506170_PlaylistManager.class.getName());
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(host.app);
        shell.playlistId = Audio506170.class.getName();
        Audio506170_PlaylistManager.setCurrentPlaylist(shell.build());
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        Host.handle(manager, new Intent(PREFIX + "action.EXPAND"));
        host.run();
        assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(0).getStringExtra(STATUS));

        broadcasts.received.clear();
        // A freshly created service is asked to LOAD in a test that has saved no file, and it must
        // report ERROR_LOADING.
        Host.handle(Robolectric.buildService(Audio506170_PlaylistManager.class).create().get(),
                new Intent(PREFIX + "action.LOAD"));
        host.run();
        assertEquals("ERROR_LOADING", broadcasts.received.get(0).getStringExtra(STATUS));
    }
}
