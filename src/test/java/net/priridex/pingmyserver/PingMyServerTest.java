package net.priridex.pingmyserver;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PingMyServerTest {
    @Test
    public void emptyListToasts() {
        PingMyServer activity = Robolectric.buildActivity(PingMyServer.class).setup().get();
        assertEquals("Ping my server", activity.getTitle().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getCount());
        assertEquals("Add an item to start monitoring!", ShadowToast.getTextOfLatestToast());
    }
}
