/*
 * Tests StopAreaMapActivity, whose map fragment holds a StandInMapView whose markers, zoom and
 * centre the tests read directly. Screens are built through start(), which records each controller
 * so closeScreens destroys all of them, including any retry. The regions loaded in @Before supply
 * the Region extra. One test opens the map the way the departures screen does (fromDepartures) and
 * checks the preselected vehicle, the header texts and the centre toggle. The other opens the map
 * for the whole stop area and checks that the sign is centred and that taps select and deselect
 * vehicles. Helper methods read the header, read the toggle's title from a fresh RoboMenu, and
 * synthesise taps.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static se.obvonia.android.mobitime.journey.Activities.JourneyDetailsMapActivityTest.waitFor;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.stubs.map.StandInMapView;
import se.obvonia.stubs.server.StandInServerRule;

/**
 * StopAreaMapActivity as StopAreaDetailsActivity.onShowLargeMap starts it, for line 1 to Harbour at
 * Central Station (stubs/data: vehicle 101 is that line's only one, 90 s late at 36 km/h).
 */
@RunWith(RobolectricTestRunner.class)
public class StopAreaMapActivityTest {

    private static final String PARAMS = "region=1&said=1001&no=1&to=Harbour";

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private Region region;
    /**
     * Holds every map controller a test builds; the retry loop may add two.
     */
    private final List<ActivityController<StopAreaMapActivity>> started = new ArrayList<>();

    @Before
    public void loadRegions() throws Exception {
        region = ActivityX.findRegion(MobiTimeApplication.instance.loadRegions(), 1);
    }

    @After
    public void closeScreens() {
        for (ActivityController<StopAreaMapActivity> controller : started)
            controller.pause().stop().destroy();
    }

    private StopAreaMapActivity start(Intent extras) {
        ActivityController<StopAreaMapActivity> controller = Robolectric.buildActivity(StopAreaMapActivity.class, extras).setup();
        started.add(controller);
        return controller.get();
    }

    @Test
    public void selectsTheRequestedVehicleOnTheFirstUpdateAndTogglesTheCentre() throws Exception {
        // The departure is the line's next one; when it leaves between the list's load and the map's
        // first update, the vehicle serves the one after, so that case is tried once more.
        StopAreaMapActivity activity = null;
        MapFragment map = null;
        // The loop makes at most two attempts and makes the second only if the first ended with no
        // vehicle selected.
        for (int attempt = 0; attempt < 2 && (map == null || map.getSelectedVehicle() == null); attempt++) {
            activity = start(fromDepartures());
            map = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragmentContainer);
            StandInMapView view = (StandInMapView) map.getView();
            // The first update has been drawn once both vehicle 101's marker and the stop area's
            // sign are on the view.
            waitFor(() -> view.hasMarker(101) && view.hasMarker("stop_area"));
        }
        // After the possible retry, vehicle 101 must be the selected one.
        assertEquals(101, map.getSelectedVehicle().id);
        assertHeader(activity, true);
        assertEquals("1 Harbour", text(activity, R.id.vehicleName));
        assertEquals("+2 min", text(activity, R.id.textView3));   // rounding type 1 of region 1
        assertEquals("Moving", text(activity, R.id.textView2));   // 36 km/h, from 25 km/h
        assertEquals(activity.getString(R.string.tr_16_475), text(activity, R.id.textView1));
        // The departure time is shown as two-digit hours and minutes.
        assertTrue(text(activity, R.id.textView00).matches("\\d\\d:\\d\\d"));

        // Selected with the map centred on it: the toggle shows the vehicle, then the stop area
        // (there is no location to go to), then the vehicle again.
        StandInMapView view = (StandInMapView) map.getView();
        // With false the title is only read, without triggering the item.
        assertEquals("Vehicle", toggle(activity, false));
        assertEquals("Stop", toggle(activity, true));
        // 57.7089 is the stop's latitude 57708900 from extras(), divided by one million.
        assertEquals(57.7089, view.getCenterLatitude(), 1E-6);
        assertEquals("Vehicle", toggle(activity, true));
        Vehicle selected = map.getSelectedVehicle();
        // Toggling back centres the map on the position the selected vehicle's coords.get(-1)
        // returns.
        assertEquals(selected.coords.get(-1).getLatitude(), view.getCenterLatitude(), 1E-6);

        activity.onBackPressed();
        // Back finishes the screen rather than staying on it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheSignAndTapsSelectAndDeselectVehicles() throws Exception {
        // There is no selected departure and the parameters have no line filter, so every vehicle
        // of the stop area is shown and none is preselected.
        StopAreaMapActivity activity = start(extras(null).putExtra("key_vehicle_params", "region=1&said=1001"));
        MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragmentContainer);
        StandInMapView view = (StandInMapView) map.getView();
        // A width above zero means the view has been laid out, which the marker-position checks
        // below depend on.
        waitFor(() -> view.hasMarker("stop_area") && view.hasMarker(104) && view.getWidth() > 0);
        assertNull(map.getSelectedVehicle());
        assertHeader(activity, false);
        // The stop area's sign, centred at zoom 14.
        assertEquals(14, view.getZoom(), 0);
        PointF sign = view.getMarkerPosition("stop_area");
        // The sign's screen position must be within half a pixel of the view's centre on both
        // axes.
        assertEquals(view.getWidth() / 2f, sign.x, 0.5);
        assertEquals(view.getHeight() / 2f, sign.y, 0.5);

        view.setZoom(16);   // no other marker near the vehicle
        // The tap lands on the screen position where vehicle 104's marker is drawn.
        tap(view, view.getMarkerPosition(104));
        assertEquals(104, map.getSelectedVehicle().id);
        assertHeader(activity, true);
        assertEquals("10 Airport", text(activity, R.id.vehicleName));
        // INVISIBLE rather than GONE keeps the header's layout unchanged when there is no lateness
        // icon.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView1).getVisibility());   // no lateness
        assertEquals("Vehicle", toggle(activity, false));

        // A tap in the top-left corner hits no marker and clears the selection.
        tap(view, new PointF(1, 1));
        assertNull(map.getSelectedVehicle());
        assertHeader(activity, false);
        assertEquals("Stop", toggle(activity, false));
    }

    /**
     * The departure may be null, in which case the key_selected_departure extra is put with a null
     * value.
     */
    private Intent extras(String departure) {
        return new Intent().putExtra("key_region_id", 1).putExtra("key_region", region)
                .putExtra("key_vehicle_params", PARAMS)
                .putExtra("key_layerpoint", new LayerPoint("1001", "Central Station", 1, 57708900, 11974600))
                .putExtra("key_selected_departure", departure).putExtra("key_line_name", "Harbour");
    }

    /** The map as the line's departures screen opens it, with the first departure that /cgi/mtc/sa gives. */
    private static Intent fromDepartures() throws Exception {
        Intent line = new Intent().putExtra("key_line_nr", "1").putExtra("key_line_name", "Harbour")
                .putExtra("key_stoparea", StopAreaActivityTest.CENTRAL).putExtra("key_region_id", 1);
        ActivityController<StopAreaDetailsActivity> details = Robolectric.buildActivity(StopAreaDetailsActivity.class, line).setup();
        ListView list = details.get().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // The map button builds the intent from the loaded departures, so the list must have its
        // adapter before the click.
        details.get().findViewById(R.id.btnMap).performClick();
        Intent map = shadowOf(details.get()).getNextStartedActivity();
        // The details screen is torn down here and never added to started, because only its
        // captured intent is needed.
        details.pause().stop().destroy();
        assertEquals(PARAMS, map.getStringExtra("key_vehicle_params"));
        return map;
    }

    /** The empty header shows the hint and the stop's name; a vehicle's shows its texts too. */
    private static void assertHeader(StopAreaMapActivity activity, boolean vehicle) {
        // The stop's name is shown whether or not a vehicle is selected.
        assertEquals("Central Station", text(activity, R.id.textView0));
        assertEquals(vehicle ? View.VISIBLE : View.GONE, activity.findViewById(R.id.vehicleName).getVisibility());
        assertEquals(vehicle ? View.VISIBLE : View.GONE, activity.findViewById(R.id.textView00).getVisibility());
        assertEquals(vehicle ? View.VISIBLE : View.GONE, activity.findViewById(R.id.textView2).getVisibility());
        if (!vehicle)
            assertEquals(activity.getString(R.string.tr_16_574), text(activity, R.id.textView1));
    }

    /** The toggle item's title, after selecting it when select is true. */
    private static String toggle(StopAreaMapActivity activity, boolean select) {
        // A fresh menu on each call keeps titles from earlier calls from leaking in.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        if (select) {
            activity.onOptionsItemSelected(menu.findItem(R.id.menu_map_toggle));
            // The menu is built again after the selection, and the toggle item's title is then
            // read from it.
            activity.onCreateOptionsMenu(menu);
        }
        return menu.findItem(R.id.menu_map_toggle).getTitle().toString();
    }

    private static void tap(View view, PointF at) {
        // Down and up share one timestamp, so the view sees a tap rather than a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y, 0));
        // Idling runs whatever the view posted in response to the touch events before the test
        // checks the selection.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(StopAreaMapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
