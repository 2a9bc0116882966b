package se.obvonia.android.mobitime.stoparea.Activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static se.obvonia.android.mobitime.stoparea.Activities.StopAreaActivityTest.CENTRAL;
import static se.obvonia.android.mobitime.stoparea.Activities.StopAreaActivityTest.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.stubs.server.StandInServerRule;

@RunWith(RobolectricTestRunner.class)
public class StopAreaDetailsActivityTest {

    /**
     * Gives each test the server that the screen loads its regions and departures from.
     */
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private ActivityController<StopAreaDetailsActivity> controller;

    @After
    public void stopScreen() {
        // Runs the activity through pause, stop and destroy in Android's order, so no resumed
        // screen outlives the test.
        controller.pause().stop().destroy();
    }

    /** Started as StopAreaActivity starts it for a row of line 2 towards University. */
    private StopAreaDetailsActivity start() throws Exception {
        // Regions are loaded before the activity is built because its extras refer to region 1 by
        // id.
        MobiTimeApplication.instance.loadRegions();
        Intent intent = new Intent().putExtra("key_line_nr", "2").putExtra("key_line_name", "University")
                .putExtra("key_stoparea", CENTRAL).putExtra("key_region_id", 1);
        // setup() takes the activity through create, start and resume, so its first departures
        // request is already under way when this returns.
        controller = Robolectric.buildActivity(StopAreaDetailsActivity.class, intent).setup();
        return controller.get();
    }

    private static ListView list(StopAreaDetailsActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(android.R.id.list);
        // The adapter stays null until the departures have loaded, so the list is returned only
        // after waitFor sees an adapter.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void showsTheLineAndOpensTheMapAndADeparture() throws Exception {
        StopAreaDetailsActivity activity = start();
        ListView list = list(activity);
        assertEquals("2 University", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.btnStreetView).getVisibility());
        ListAdapter adapter = list.getAdapter();
        // More than one row is needed so the ordering check below compares at least one pair; ten
        // is the upper bound the screen is expected to show.
        assertTrue(adapter.getCount() > 1 && adapter.getCount() <= 10);
        for (int i = 0; i < adapter.getCount(); i++) {
            StopAreaJourneyLink departure = (StopAreaJourneyLink) adapter.getItem(i);
            assertEquals("2 University", departure.lineNr + " " + departure.towards);
            // Each departure's time must be no earlier than the previous one's; equal times pass.
            assertTrue(i == 0 || departure.getTime() >= ((StopAreaJourneyLink) adapter.getItem(i - 1)).getTime());
        }
        StopAreaJourneyLink first = (StopAreaJourneyLink) adapter.getItem(0);

        activity.findViewById(R.id.btnMap).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(StopAreaMapActivity.class.getName(), map.getComponent().getClassName());
        // The map gets region 1, stop area 1001 (Central Station), the line number and the towards
        // name joined as query-style parameters.
        assertEquals("region=1&said=1001&no=2&to=University", map.getStringExtra("key_vehicle_params"));
        // The first row's deptime is passed as a decimal string, so the map can preselect that
        // departure's vehicle.
        assertEquals(Long.toString(first.deptime), map.getStringExtra("key_selected_departure"));
        assertEquals(CENTRAL, map.getSerializableExtra("key_layerpoint"));

        // A click on row 0 with no view and id 0 is enough for the list's item listener to open
        // that departure's deviations.
        list.performItemClick(null, 0, 0);
        Intent deviations = shadowOf(activity).getNextStartedActivity();
        assertEquals(StopAreaDetailsDeviationsActivity.class.getName(), deviations.getComponent().getClassName());
        StopAreaJourneyLink link = (StopAreaJourneyLink) deviations.getSerializableExtra("key_journey_link");
        // The link passed on is the row's own object, carrying the deviation text from the server
        // data.
        assertEquals("Stop Park Road is closed, use Park Square.", link.deviations[0]);
        // The deviations screen is built from the captured intent, so it shows exactly what the
        // details screen passed on.
        StopAreaDetailsDeviationsActivity shown = Robolectric.buildActivity(StopAreaDetailsDeviationsActivity.class, deviations).setup().get();
        ListView rows = (ListView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        // The deviations list is the first child of the content view, and two rows are expected
        // for this departure.
        assertEquals(2, rows.getAdapter().getCount());

        // A true return means the help item was handled; the dialog's fragment commit is posted,
        // so the looper is idled before the tag lookup.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("icon_description_dialog"));
    }

    @Test
    public void reloadsAtMostEveryFiveSeconds() throws Exception {
        StopAreaDetailsActivity activity = start();
        ListView list = list(activity);
        ListAdapter loaded = list.getAdapter();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reload_reload));
        // A reload installs a new adapter object, so the wait ends when the one from the first
        // load has been replaced.
        waitFor(() -> list.getAdapter() != loaded);
        // No toast yet, which means the first reload was accepted.
        assertNull(ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reload_reload));
        // A reload issued immediately after the previous one is refused, and the refusal is shown
        // as this string in a toast.
        assertEquals(activity.getString(R.string.tr_16_471), ShadowToast.getTextOfLatestToast());
    }
}
