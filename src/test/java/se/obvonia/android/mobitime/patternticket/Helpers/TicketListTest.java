/*
 * Checks the ticket list reached from ActivityX. An order created through BillingHandler is listed
 * only once marked paid, and choosing it opens a TicketFragment whose TicketView holds that order.
 * The barcode menu item switches between barcode and ticket, and taps at fixed fractions of the
 * view refund the ticket and then try to buy again. nextDialog and await run the main looper until
 * a new dialog or a condition appears.
 */
package se.obvonia.android.mobitime.patternticket.Helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Fragments.TicketFragment;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.customui.TicketView;
import se.obvonia.stubs.server.BillingHandler;
import se.obvonia.stubs.server.StandInServerRule;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketListTest {

    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 20 ms, then asserts, so a timeout surfaces as an assertion
        // failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static AlertDialog nextDialog(Runnable action) throws InterruptedException {
        // The previous latest dialog is captured so the wait ends only on a dialog shown by this
        // action; the cast assumes that dialog is an AlertDialog.
        final Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        await(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void tap(TicketView view, float x, float y) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // A down event and an up event at the same point, both at time 0, make up one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int corner(TicketView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Pixel (1,1) sits inside the top-left corner and is compared before and after each
        // barcode toggle.
        return bitmap.getPixel(1, 1);
    }

    @Test
    public void onlyAPaidTicketIsListedAndOpensInTicketFragment() throws Exception {
        MobiTimeApplication.instance.loadRegions();
        final ActivityX activity = Robolectric.buildActivity(ActivityX.class, new Intent().putExtra("key_region_id", 1)).setup().get();
        String user = TicketBlobbServiceHelper.getUserId(activity);
        BillingHandler.Order order = BillingHandler.order(user, 1, "single");

        AlertDialog list = nextDialog(activity.ticketBlobbServiceHelper::showTicketList);
        // With no paid ticket, the dialog has a message but no list view.
        assertNull(list.getListView());
        assertEquals(activity.getString(R.string.tickets_none), message(list));

        BillingHandler.markPaid(order.id);
        list = nextDialog(activity.ticketBlobbServiceHelper::showTicketList);
        ListView items = list.getListView();
        assertEquals(1, items.getCount());
        assertEquals("Single ticket", items.getItemAtPosition(0));
        items.performItemClick(null, 0, 0);
        await(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof TicketFragment);

        final TicketView view = (TicketView) activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        // Both tap and corner need a laid-out view; creating a bitmap with zero width throws.
        await(() -> view.getWidth() > 0);
        assertEquals(order.id, view.getTicket().id);

        // The menu item shows the barcode, one black or white module at the corner, and the ticket again.
        Menu menu = new RoboMenu(activity);
        // The RoboMenu must be filled by the activity before the barcode item can be found and
        // selected.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem barcode = menu.findItem(R.id.menu_ticket_barcode);
        int ticketCorner = corner(view);
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, barcode));
        assertTrue(corner(view) == Color.BLACK || corner(view) == Color.WHITE);
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, barcode));
        // Selecting the item a second time brings back exactly the ticket's corner pixel.
        assertEquals(ticketCorner, corner(view));

        // The valid ticket's buttons: details, receipt, refund along the bottom.
        float m = Math.min(view.getWidth(), view.getHeight());
        tap(view, m * 5 / 6, m * 0.875f);
        await(() -> (view.getTicket().preview.flags & PatternTicket.Preview.FLAG_REFUNDED) != 0);

        // Used up: buy, details, receipt. Buying again stays unpaid and lists no second ticket.
        AlertDialog unpaid = nextDialog(() -> tap(view, m / 6, m * 0.875f));
        assertEquals(activity.getString(R.string.tickets_unpaid), message(unpaid));
        // The new order is never marked paid, so the user still has exactly one paid order.
        assertEquals(1, BillingHandler.paidOrders(user).size());
    }
}
