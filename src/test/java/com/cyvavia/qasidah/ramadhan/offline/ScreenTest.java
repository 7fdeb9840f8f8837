/*
 * Opens each of the three screens and checks its first state, its options menu, and what survives
 * recreation. Only Audio506170 is expandable and has a refresh item; the expandable flag switches
 * those checks. The constructor builds and sets up the screen, then runs pending work, so every
 * test starts on a freshly opened screen.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/** On each screen: opening it, its options menu, and a rotation. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each entry holds the screen class, its expected toolbar title, and whether it has the
        // refresh item.
        return Arrays.asList(new Object[][]{{Audio506152.class, "Audio 506152", false},
                {Audio506162.class, "Audio 506162", false}, {Audio506170.class, "Audio 506170", true}});
    }

    private final Host host = new Host();
    private final ActivityController<? extends Activity> controller;
    private final String title;
    private final boolean expandable;

    public ScreenTest(Class<? extends Activity> screen, String title, boolean expandable) {
        this.title = title;
        this.expandable = expandable;
        controller = Robolectric.buildActivity(screen).setup();
        host.run();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private Menu menu() {
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void opensWithItsTitleTracksAndIdleControls() {
        Activity activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(title, toolbar.getTitle());
        // These screens have no parent screen, so the toolbar shows no Up arrow.
        assertNull("no Up arrow without a parent screen", toolbar.getNavigationIcon());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        // Nothing is playing on opening: play is visible and pause is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // The music controls must use the same background color as the toolbar.
        int toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        assertEquals(toolbarColor, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertNotNull(((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void theMenuHasItsActionsAndGoToCurrentTrackSaysThereIsNone() {
        Menu menu = menu();
        assertNotNull(menu.findItem(R.id.share));
        // The refresh item is present exactly when the screen is expandable.
        assertEquals(expandable, menu.findItem(R.id.refresh) != null);
        assertEquals(2, menu.findItem(R.id.shuffle_mode).getSubMenu().size());
        assertEquals(3, menu.findItem(R.id.repeat_mode).getSubMenu().size());
        // The check marks are read only after onPrepareOptionsMenu, which sets them from the
        // current modes; both modes are off on a new screen.
        controller.get().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertNotNull(menu.findItem(R.id.stop));
        // With no track chosen, this entry only shows a toast.
        shadowOf(controller.get()).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRotationKeepsTheStatusTextAndTheRefreshSpinner() {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Clicking row 1 changes the track title, and that text must be the same after the screen
        // is recreated.
        list.getChildAt(1).performClick();
        host.run();
        String playing = text(R.id.track_title);
        controller.recreate();
        host.run();
        assertEquals(playing, text(R.id.track_title));
        if (expandable) {
            ((AppCompatActivity) controller.get()).onOptionsItemSelected(menu().findItem(R.id.refresh));
            // The manager's worker has taken up the expansion when the screen turns.
            controller.get().getSharedPreferences("com.cyvavia.qasidah.ramadhan.offline.Audio506170.PlaylistManager", 0)
                    .edit().putString("STATUS", "EXPANDING").commit();
            controller.recreate();
            // The new screen shows the spinner straight away, and hides it once the pending work
            // has run.
            assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
            host.run();
            assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        }
    }
}
