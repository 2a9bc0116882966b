/*
 * Tests StopAreaActivity's departure list for a stop area. start() loads the regions and launches
 * the screen with the stop area and its region, recording each controller in started so
 * stopScreens destroys every screen still open. Rows are StopAreaTextRow items wrapping
 * StopAreaData, and position 0 holds a DividerData header, so lines() and assertSortedByTime skip
 * it. The tests cover listing and opening a line, the sorting arrows and the persisted order, the
 * back stack across a pause, the empty-stop row, and the rule that a failed refresh after a
 * successful load shows no dialog.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Adapters.StopAreaAdapter;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaFragment;
import se.obvonia.android.net.XConnector;
import se.obvonia.customui.listAdapters.Simple_Text_Adapter;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.StopAreaData;
import se.obvonia.customui.listrows.StopAreaTextRow;
import se.obvonia.stubs.server.StandInServerRule;

@RunWith(RobolectricTestRunner.class)
public class StopAreaActivityTest {
    static final LayerPoint CENTRAL = new LayerPoint("1001", "Central Station", 1, 57708900, 11974600);

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /**
     * A test that destroys a screen itself removes it from this list first, so stopScreens never
     * destroys a screen twice.
     */
    private final List<ActivityController<StopAreaActivity>> started = new ArrayList<>();

    @After
    public void stopScreens() {
        for (ActivityController<StopAreaActivity> controller : started) controller.pause().stop().destroy();
    }

    private StopAreaActivity start(LayerPoint stopArea) throws Exception {
        MobiTimeApplication.instance.loadRegions();
        ActivityController<StopAreaActivity> controller = Robolectric.buildActivity(StopAreaActivity.class,
                new Intent().putExtra("key_stoparea", stopArea).putExtra("key_region_id", stopArea.region)).setup();
        started.add(controller);
        return controller.get();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the first idle. After 500 rounds of 20 ms, about 10 s,
        // the assertion fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static ListView list(StopAreaActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(android.R.id.list);
        // The adapter is set only once departures have loaded, so an unset adapter means still
        // loading.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static List<String> lines(ListView list) {
        List<String> lines = new ArrayList<>();
        // Starts at 1 to skip the divider; row() would fail casting it.
        for (int i = 1; i < list.getAdapter().getCount(); i++) lines.add(row(list, i).lineno + " " + row(list, i).destination);
        return lines;
    }

    @Test
    public void showsDeparturesAndARowOpensTheLine() throws Exception {
        StopAreaActivity activity = start(CENTRAL);
        ListView list = list(activity);
        assertTrue(list.getAdapter() instanceof StopAreaAdapter);
        assertTrue(list.getAdapter().getItem(0) instanceof DividerData);
        assertEquals(Arrays.asList("1 Harbour", "1 Hospital", "2 University", "10 Airport", "X4 Old Town"), lines(list));
        assertEquals("Central Station", activity.getSupportActionBar().getTitle());

        // Position 3 is University: 0 is the divider, 1 is Harbour, 2 is Hospital.
        list.performItemClick(null, 3, 3);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StopAreaDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("key_line_nr"));
        assertEquals("University", next.getStringExtra("key_line_name"));
        // The line screen receives the same stop area the list was opened with.
        assertEquals(CENTRAL, next.getSerializableExtra("key_stoparea"));
        assertEquals(1, next.getIntExtra("key_region_id", 0));
    }

    @Test
    public void arrowsSortAndTheOrderIsKeptAfterAPause() throws Exception {
        StopAreaActivity activity = start(CENTRAL);
        ListView list = list(activity);
        activity.findViewById(R.id.arrow_time).performClick();
        // The first tap sorts by ascending time and the second by descending, hence signs 1 and
        // -1.
        assertSortedByTime(list, 1);
        activity.findViewById(R.id.arrow_time).performClick();
        assertSortedByTime(list, -1);
        activity.findViewById(R.id.arrow_line).performClick();
        assertEquals("1 Harbour", lines(list).get(0));
        activity.findViewById(R.id.arrow_line).performClick();
        // The second tap on the line arrow reverses the line order.
        assertEquals(Arrays.asList("X4 Old Town", "10 Airport", "2 University", "1 Hospital", "1 Harbour"), lines(list));

        // The controller is removed before destroying so stopScreens skips it. The destroy leaves
        // the chosen order in PbDB, and a new screen reads it back and opens with X4 first.
        started.remove(0).pause().stop().destroy();
        assertEquals("ASCENDING_LINES_DESTINATION", new PbDB(activity, PbDB.NAME.GLOBAL).getString("key_stop_area_sortinngs", null));
        assertEquals("X4 Old Town", lines(list(start(CENTRAL))).get(0));
    }

    @Test
    public void aPauseKeepsTheScreensBackStack() throws Exception {
        FragmentManager fragments = start(CENTRAL).getSupportFragmentManager();
        fragments.beginTransaction().add(new Fragment(), "top").addToBackStack(null).commit();
        fragments.executePendingTransactions();
        started.get(0).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment added before the pause must still be the single back-stack entry after
        // resume.
        assertEquals(1, fragments.getBackStackEntryCount());
    }

    private static void assertSortedByTime(ListView list, int sign) {
        // Each row is compared with the one before it: Long.compare times sign must be at most 0.
        // For example, times 5 then 3 with sign -1 give 1 × -1 = -1, which passes.
        for (int i = 2; i < list.getAdapter().getCount(); i++)
            assertTrue(Long.compare(row(list, i - 1).getFirstTime(), row(list, i).getFirstTime()) * sign <= 0);
    }

    private static StopAreaData row(ListView list, int position) {
        return (StopAreaData) ((StopAreaTextRow) list.getAdapter().getItem(position)).getData();
    }

    @Test
    public void anEmptyStopAreaShowsTheNoDeparturesRow() throws Exception {
        // Depot Road has no departures, so the list gets a Simple_Text_Adapter with a single
        // no-departures row.
        StopAreaActivity activity = start(new LayerPoint("1003", "Depot Road", 1, 57700000, 11950000));
        ListAdapter adapter = list(activity).getAdapter();
        assertTrue(adapter instanceof Simple_Text_Adapter);
        assertEquals(1, adapter.getCount());
        assertEquals(activity.getString(R.string.tr_16_149), ((Simple_Text_Adapter) adapter).getItem(0).texts[0]);
    }

    @Test
    public void errorDialogOnlyBeforeTheFirstSuccessfulLoad() throws Exception {
        // Stop area 9999 makes the first load fail and show a dialog, which is then cleared.
        start(new LayerPoint("9999", "Nowhere", 1, 57700000, 11950000));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.reset();

        StopAreaActivity activity = start(CENTRAL);
        ListView list = list(activity);
        AtomicBoolean notified = new AtomicBoolean();
        // The observer flags when the adapter is notified after the refresh.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notified.set(true);
            }
        });
        // Pointing XConnector at port 1 on the local host makes the refresh request fail.
        XConnector.setServer("http://127.0.0.1:1");
        ((StopAreaFragment) activity.getSupportFragmentManager().findFragmentByTag(StopAreaFragment.TAG)).onRefresh();
        // The adapter is still notified on failure. Because a load already succeeded on this
        // screen, no dialog may appear.
        waitFor(notified::get);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
