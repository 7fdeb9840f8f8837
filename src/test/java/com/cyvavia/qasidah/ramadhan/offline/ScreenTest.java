package com.cyvavia.qasidah.ramadhan.offline;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void opensAudio506152() {
        Host host = new Host();
        ActivityController<Audio506152> c = Robolectric.buildActivity(Audio506152.class).setup();
        host.run();
        Audio506152 a = c.get();
        RecyclerView list = a.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("No track", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void opensAudio506170() {
        Host host = new Host();
        ActivityController<Audio506170> c = Robolectric.buildActivity(Audio506170.class).setup();
        host.run();
        Audio506170 a = c.get();
        RecyclerView list = a.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
