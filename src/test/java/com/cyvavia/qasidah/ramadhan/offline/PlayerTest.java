/*
 * Parameterized tests run once for each of the three player screens. Each run makes a fresh Host,
 * builds the screen with setup and delivers its started services. The helpers tap rows, click
 * controls or menu items and then call host.run, so AudioService reacts before the views and the
 * service's playlist index and state are checked. endTrack advances the main looper by
 * TRACK_MILLIS, the length Host gives every track, to finish the current one.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** On each screen: playing, the controls, and the repeat and shuffle modes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The name pattern {0} puts the screen class into each test's name.
        return Arrays.asList(new Object[][]{{Audio506152.class}, {Audio506162.class}, {Audio506170.class}});
    }

    private final Class<? extends Activity> screen;
    private Host host;
    private Activity activity;

    public PlayerTest(Class<? extends Activity> screen) {
        this.screen = screen;
        // Host comes first, so its static resets and service binding are in place when the screen
        // starts.
        host = new Host();
        activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tapRow(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(index).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private void endTrack() {
        // Advancing by the track length lets the player reach the end of the current track.
        ShadowLooper.idleMainLooper(Host.TRACK_MILLIS, TimeUnit.MILLISECONDS);
        host.run();
    }

    private int current() {
        return host.audio.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tapPlaysAndPauseBlinksAndPlayResumes() {
        tapRow(1);
        assertEquals(host.audio.getPlaylist().getItem(1).title, text(R.id.track_title));
        // TRACK_MILLIS of 1000 formats as 0:01.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(true, shown(R.id.pause));
        assertEquals(false, shown(R.id.play));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertEquals(true, shown(R.id.play));
        boolean visible = shown(R.id.time_current);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // While paused the current time blinks, so after 600 ms of looper time its visibility has
        // flipped.
        assertNotEquals(visible, shown(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals(1, current());
        assertEquals(true, shown(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        tapRow(0);
        click(R.id.next);
        assertEquals(1, current());
        assertEquals(host.audio.getPlaylist().getItem(1).title, text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        // After next the index is 1; one prev gives 0, and the second wraps to the last of the
        // three tracks, 2.
        assertEquals("previous wraps to the last track", 2, current());
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener with fromUser set, as a drag would, at 600 ms of the 1000 ms track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.run();
        assertEquals(600, host.audio.getPosition());
    }

    @Test
    public void stopInTheMenuStopsAndResetsTheControls() {
        tapRow(0);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        assertEquals(true, shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void repeatModesDecideWhatFollowsTheEndOfATrack() {
        menu(R.id.repeat_mode_single);
        tapRow(1);
        endTrack();
        // Single repeat starts track 1 again when it ends.
        assertEquals(1, current());
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());

        menu(R.id.repeat_mode_all);
        tapRow(2);
        endTrack();
        // Repeat all wraps from the last track, 2, back to 0.
        assertEquals(0, current());
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());

        menu(R.id.repeat_mode_off);
        tapRow(2);
        endTrack();
        // With repeat off, the end of the last track stops playback.
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndIsStored() {
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
        tapRow(0);
        Set<Integer> played = new HashSet<Integer>();
        played.add(current());
        endTrack();
        played.add(current());
        endTrack();
        played.add(current());
        endTrack();
        // Three endTrack calls visit all three indices once each; the third one ends the shuffled
        // order, which stops playback.
        assertEquals(3, played.size());
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsWhy() throws Exception {
        // Replaces the playlist with one asset that does not exist, then rebuilds the screen so it
        // picks the new playlist up. Audio506170 needs the rebuild because it reads the saved
        // file.
        host.usePlaylist(screen, new AudioItem("missing.wav", "Missing", "", TrackType.asset));
        activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        tapRow(0);
        assertEquals(activity.getString(R.string.unable_to_play, "Missing"), text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
    }

    private android.content.SharedPreferences prefs() {
        // The preferences file named after AudioActivity, where all three screens store their
        // modes.
        return activity.getSharedPreferences("com.cyvavia.qasidah.ramadhan.offline.AudioActivity", Context.MODE_PRIVATE);
    }
}
