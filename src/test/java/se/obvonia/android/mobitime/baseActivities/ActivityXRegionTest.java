/*
 * Checks that loading the region list posts a NewRegionsFetchedEvent carrying the very list it
 * returns, and that ActivityX takes its region from the "key_region_id" extra. It also checks
 * that, with no such extra, ActivityX falls back to the region the previous screen used.
 */
package se.obvonia.android.mobitime.baseActivities;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;
import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.stubs.server.StandInServerRule;

@RunWith(RobolectricTestRunner.class)
public class ActivityXRegionTest {

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /**
     * A copy-on-write list, so onEvent can add from the posting thread while the test reads
     * without extra locking.
     */
    private final List<NewRegionsFetchedEvent> events = new CopyOnWriteArrayList<>();

    /**
     * EventBus finds this method by its onEvent name and its single event parameter, so both must
     * stay as they are for delivery to work.
     */
    public void onEvent(NewRegionsFetchedEvent event) {
        events.add(event);
    }

    @Test
    public void activityFindsItsRegionInTheServedList() throws Exception {
        // The test subscribes only around the load and unsubscribes in finally, so a failing load
        // never leaves this instance on the default bus.
        EventBus.getDefault().register(this);
        List<Region> regions;
        try {
            regions = MobiTimeApplication.instance.loadRegions();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // get(0) throws if no event was posted; assertSame requires that the event holds the
        // returned list itself.
        assertSame(regions, events.get(0).regions);

        ActivityX activity = Robolectric.buildActivity(ActivityX.class,
                new Intent().putExtra("key_region_id", 2)).setup().get();
        assertEquals(2, activity.getRegionID());
        Region region = activity.getRegion();
        assertEquals("Soderby", region.name);
        assertEquals(0xFFC62828, region.colors[22]);

        // A screen started without a region takes the last one used.
        ActivityX next = Robolectric.buildActivity(ActivityX.class, new Intent()).setup().get();
        // The fallback depends on the first screen having used region 2, so the two builds must
        // stay in this order.
        assertEquals(2, next.getRegionID());
    }
}
