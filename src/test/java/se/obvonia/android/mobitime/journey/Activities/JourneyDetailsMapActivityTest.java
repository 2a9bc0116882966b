/*
 * Drives JourneyDetailsMapActivity under Robolectric with native graphics. start() loads the
 * regions and launches the screen with region 1, the three-link journey, a journey key and a list
 * code, and keeps the controller so close() tears the screen down after each test. The helpers
 * reach into the MapFragment's StandInMapView to read its polylines, marker tags and marker
 * bitmaps, while waitFor and idleForASecond run the main looper in real time until background
 * results arrive. The tests cover route drawing and sign selection, the error and no-key dialogs,
 * filtering of vehicles from the stream, and a region without a map.
 */
package se.obvonia.android.mobitime.journey.Activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.stubs.map.StandInMapView;
import se.obvonia.stubs.server.StandInServerRule;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * The journey map for a walk to Central Station, line 1 to Harbour (route 1 of stubs/data/vehicles.txt,
 * run 7: vehicle 101, 90 s late at 36 km/h) and a walk from North Square, in region 1 (vehicle map).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JourneyDetailsMapActivityTest {

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /**
     * Set by start() or by a test directly; close() tears down whichever screen was built last.
     */
    private ActivityController<JourneyDetailsMapActivity> controller;

    @After
    public void close() {
        // Stays null if a test fails before building a screen. The second test calls close()
        // itself before starting again, so this guard also covers that case.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Also the start command's journey (main.Start). */
    public static Journey journey() {
        return new Journey("2026-12-16", 7,
                new Journey.JourneyLink(new LayerPoint("1003", "Depot Road", 1, 57700000, 11950000), "08:00", new Journey.JourneyLine(null, "Walk")),
                new Journey.JourneyLink(new LayerPoint("1001", "Central Station", 1, 57708900, 11974600), "08:12", new Journey.JourneyLine("1", "Harbour")),
                new Journey.JourneyLink(new LayerPoint("1002", "North Square", 1, 57712000, 11990000), "08:20", new Journey.JourneyLine(null, "Walk")));
    }

    /**
     * Regions must be loaded before the screen starts so that region 1 can be found in the list.
     */
    private JourneyDetailsMapActivity start(String jrk) throws Exception {
        MobiTimeApplication.instance.loadRegions();
        Intent intent = new Intent().putExtra("key_region_id", 1).putExtra("key_journey", journey())
                .putExtra("key_jrk", jrk).putExtra("key_journey_list_code", "L1H");
        controller = Robolectric.buildActivity(JourneyDetailsMapActivity.class, intent).setup();
        return controller.get();
    }

    private StandInMapView mapView(JourneyDetailsMapActivity activity) {
        return (StandInMapView) map(activity).getView();
    }

    private static MapFragment map(JourneyDetailsMapActivity activity) {
        // Returns null when no fragment occupies the container, which is what the map-less region
        // test expects.
        return (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragmentContainer);
    }

    private static List<JourneyLinkData> signs(StandInMapView view) {
        List<JourneyLinkData> signs = new ArrayList<>();
        // Only JourneyLinkData tags count as signs; for example, Integer vehicle tags are skipped.
        // The tests rely on tag order matching the journey: index 0 is the first walk, 1 the ride,
        // and 2 the last walk.
        for (Object tag : view.getMarkerTags())
            if (tag instanceof JourneyLinkData) signs.add((JourneyLinkData) tag);
        return signs;
    }

    @Test
    public void fetchesThePathZoomsDrawsTheRouteAndSelectsTheFirstRide() throws Exception {
        JourneyDetailsMapActivity activity = start("1");
        StandInMapView view = mapView(activity);
        // The width check matters because toScreen and the bounds checks below mean nothing until
        // the view is laid out.
        waitFor(() -> view.hasPolyline("journey_route") && signs(view).size() == 3 && view.getWidth() > 0);
        assertEquals("2026-12-16 08:00", activity.getSupportActionBar().getTitle().toString());

        // The whole route (57.7000,11.9500 to 57.7120,11.9900) is on the map.
        assertEquals(11.97, view.getCenterLongitude(), 1E-6);
        // The route's two extreme corners must both map strictly inside the view.
        for (double[] p : new double[][]{{57.70, 11.95}, {57.712, 11.99}}) {
            PointF at = view.toScreen(p[0], p[1]);
            assertTrue(at.x > 0 && at.x < view.getWidth() && at.y > 0 && at.y < view.getHeight());
        }
        // A walking sign at both walks, the stop sign at the ride; only the selected ride's is in full.
        List<JourneyLinkData> signs = signs(view);
        // Both walks share one bitmap object, and the ride's sign is a different one.
        assertSame(view.getMarkerBitmap(signs.get(0)), view.getMarkerBitmap(signs.get(2)));
        assertNotSame(view.getMarkerBitmap(signs.get(0)), view.getMarkerBitmap(signs.get(1)));
        // Alpha is read at each sign's centre pixel: 255 for the selected ride and
        // ALPHA_UNSELECTED for the others.
        assertEquals(255, alpha(view, signs.get(1)));
        assertEquals(JourneyDetailsMapActivity.ALPHA_UNSELECTED, alpha(view, signs.get(0)));

        assertEquals("Central Station", text(activity, R.id.textView0));
        assertEquals("08:12", text(activity, R.id.textView00));
        assertEquals("Departure", text(activity, R.id.textViewPartDesc));
        assertEquals("1 Harbour", text(activity, R.id.vehicleName));

        // A tap on the last walk's sign selects it.
        map(activity).onMarkerTap(signs.get(2));
        // The tap's UI update only shows after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("North Square", text(activity, R.id.textView0));
        assertEquals("08:20", text(activity, R.id.textView00));
        assertEquals("Walk", text(activity, R.id.textViewPartDesc));
        assertEquals(255, alpha(view, signs.get(2)));
    }

    @Test
    public void anUnknownKeyShowsTheErrorAndNoKeyTheNoPathMessageWithoutARequest() throws Exception {
        JourneyDetailsMapActivity activity = start("99");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The message contains the unknown key, the journey's run number 7 and the region.
        assertEquals("Unknown journey: 99 7 (region 1)", message(ShadowDialog.getLatestDialog()));
        assertFalse(mapView(activity).hasPolyline("journey_route"));
        // The first screen is closed and the dialog record reset so that the latest dialog can
        // only come from the second start.
        close();
        ShadowDialog.reset();

        activity = start(null);
        // A fixed second of idling is used because success here means no error dialog appears, so
        // there is no condition to wait for; every shown dialog must be the no-key message.
        idleForASecond();
        assertFalse(ShadowDialog.getShownDialogs().isEmpty());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertEquals(activity.getString(R.string.tr_16_96), message(dialog));
        assertFalse(mapView(activity).hasPolyline("journey_route"));
    }

    @Test
    public void theJourneysVehiclesComeFromTheStreamAndTheHeaderShowsTheSelectedOne() throws Exception {
        JourneyDetailsMapActivity activity = start("1");
        StandInMapView view = mapView(activity);
        waitFor(() -> view.hasMarker(101) && signs(view).size() == 3);
        // Waiting in real time lets the stream deliver another batch. The idle then applies it,
        // and afterwards every Integer marker tag must still be vehicle 101.
        Thread.sleep(1500);   // another batch of the stream
        shadowOf(Looper.getMainLooper()).idle();
        for (Object tag : view.getMarkerTags())
            assertTrue("only the journey's vehicle: " + tag, !(tag instanceof Integer) || tag.equals(101));
        // The status text stays hidden until a vehicle is selected.
        assertEquals(View.GONE, activity.findViewById(R.id.textView2).getVisibility());

        map(activity).onMarkerTap(101);
        assertEquals(101, map(activity).getSelectedVehicle().id);
        assertEquals("1 Harbour", text(activity, R.id.vehicleName));
        // The 90 s delay from the class comment shows as +2 min.
        assertEquals("+2 min", text(activity, R.id.textView3));
        assertEquals("Moving", text(activity, R.id.textView2));
        assertEquals(activity.getString(R.string.tr_16_475), text(activity, R.id.textView1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());
        assertEquals("Central Station", text(activity, R.id.textView0));
    }

    @Test
    public void aRegionWithoutAMapShowsTheJourneyWithoutOne() throws Exception {
        MobiTimeApplication.instance.loadRegions();
        Journey journey = journey();
        // The path holds a single point, written as latitude and longitude arrays, encoded to
        // bytes and read back into a JourneyMapPath. The intent carries no journey key.
        journey.path = new JourneyMapPath(new ProtocolBufferInput(new ProtocolBufferOutput()
                .write(JourneyMapPath.KEY_LATITUDES, new int[] {57700000}).write(JourneyMapPath.KEY_LONGITUDES, new int[] {11950000}).toByteArray()));
        controller = Robolectric.buildActivity(JourneyDetailsMapActivity.class,
                new Intent().putExtra("key_region_id", 2).putExtra("key_journey", journey)).setup();
        // Each resume lays out the path again and makes its signs.
        for (int resume = 0; resume < 2; resume++, controller.pause().resume())
            idleForASecond();
        // Region 2 gets no MapFragment, yet the title still shows.
        assertNull(map(controller.get()));
        assertEquals("2026-12-16 08:00", controller.get().getSupportActionBar().getTitle().toString());
    }

    private static int alpha(StandInMapView view, Object tag) {
        android.graphics.Bitmap b = view.getMarkerBitmap(tag);
        // Only the centre pixel's alpha is compared, so the sign must be drawn over the middle of
        // its bitmap.
        return android.graphics.Color.alpha(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(JourneyDetailsMapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idleForASecond() throws InterruptedException {
        // Idles every 20 ms for one second of wall-clock time, with no condition to stop earlier.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (15 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The check runs before each sleep, so the test fails once 15 s of real time have
            // passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
