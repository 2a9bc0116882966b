/*
 * Renders TicketView into a 400×400 bitmap with Robolectric's native graphics and checks which
 * colour lands at sample pixels. The helpers encode tickets as protocol-buffer messages in which
 * each slice type fills the view with its own colour. The colour at the sample point therefore
 * tells which slice the view chose for the ticket's validity, activation and verify state. Other
 * tests cover overlays and texts, the barcode toggle, taps on the details button, and the reset
 * client flag posting an event and calling the listener. Each draw builds a new view, and redraw
 * repaints the last one.
 */
package se.obvonia.customui;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import se.obvonia.android.events.TicketResetEvent;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.patternticket.Fragments.TicketFragment.ITicketFragmentListener;
import se.obvonia.android.mobitime.patternticket.Models.*;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketViewTest {
    /**
     * TEXT is passed as region colour 3, which the view uses for its texts. ALL sets the six slice
     * type bits: 0b111111 = 63.
     */
    static final int TEXT = Color.BLUE, OVERLAY = Color.CYAN, ALL = 0b111111;
    /** The colour of each slice type's full-area rectangle. */
    static final int[] SLICE = {Color.GREEN, 0xFFFF8000, Color.GRAY, Color.MAGENTA, Color.YELLOW, Color.BLACK};
    /**
     * NOW is fixed once when the class loads, so every validity window is measured from the same
     * instant.
     */
    static final long NOW = System.currentTimeMillis(), H = DateUtils.HOUR_IN_MILLIS;

    /**
     * Records, in order, the tickets posted as TicketResetEvent and the names of the listener
     * methods called.
     */
    final List<Object> calls = new ArrayList<>();
    TicketView view;

    /**
     * EventBus calls this method by its name once the test object is registered.
     */
    public void onEvent(TicketResetEvent e) { calls.add(e.ticket); }

    static ProtocolBufferOutput pb(int... keyValues) {
        ProtocolBufferOutput pb = new ProtocolBufferOutput();
        // Arguments come in key, value pairs: pb(1, 5, 2, 7) writes key 1 = 5, then key 2 = 7.
        for (int i = 0; i < keyValues.length; i += 2) pb.write(keyValues[i], keyValues[i + 1]);
        return pb;
    }

    static ProtocolBufferOutput layer(ProtocolBufferOutput layer, int kind, int y, int h, int color, int action) {
        // Slices built here use y 0 and h 1000 for their rectangle, and y 800 and h 200 for the
        // button, which the tap test reaches near the bottom of the view.
        return layer.write(PatternLayer.KEY_SHAPE, pb(PatternLayer.KEY_SHAPE_KIND, kind, PatternLayer.KEY_SHAPE_Y, y,
                PatternLayer.KEY_SHAPE_H, h, PatternLayer.KEY_SHAPE_COLOR, color, PatternLayer.KEY_SHAPE_ACTION, action));
    }

    /** A ticket valid in [from, to) with a slice for each type bit (slice 0 with a details button at the bottom). */
    static ProtocolBufferOutput ticket(int flags, long from, long to, int types) {
        ProtocolBufferOutput t = new ProtocolBufferOutput().write(PatternTicket.KEY_ID, "t1");
        t.write(PatternTicket.KEY_PREVIEW, pb(PatternTicket.Preview.KEY_FLAGS, flags)
                .write(PatternTicket.Preview.KEY_VALID_FROM, from).write(PatternTicket.Preview.KEY_VALID_TO, to));
        for (int type = 0; type < 6; type++) {
            // For example, ALL & ~2 = 61 skips type 1, and types 0 yields no slice at all.
            if ((types & 1 << type) == 0) continue;
            ProtocolBufferOutput s = layer(pb(PatternTimeSlice.KEY_TYPE, type), PatternLayer.KIND_RECT, 0, 1000, SLICE[type], 0);
            // Only slice type 0 carries the details button, with action 3.
            t.write(PatternTicket.KEY_TIME_SLICE, type == 0 ? layer(s, PatternLayer.KIND_BUTTON, 800, 200, Color.RED, 3) : s);
        }
        return t;
    }

    static ProtocolBufferOutput withOverlay(ProtocolBufferOutput t, int slot) {
        // The overlay rectangle covers only a top band (h 100), so tests sample it at y 20 rather
        // than at the centre point.
        return t.write(PatternTicket.KEY_OVERLAY, layer(pb(PatternLayer.KEY_SLOT, slot), PatternLayer.KIND_RECT, 0, 100, OVERLAY, 0));
    }

    Bitmap draw(ProtocolBufferOutput ticket, long lastVerify) {
        // Colour 0 is the white that shows when no slice is drawn; colour 3 is the text colour.
        ProtocolBufferOutput r = pb(Region.KEY_REGION_ID, 1).writeFixed(Region.KEY_COLORS, new int[] {Color.WHITE, 0, 0, TEXT, 0});
        view = new TicketView(RuntimeEnvironment.getApplication());
        view.setTicket(new PatternTicket(new ProtocolBufferInput(ticket.toByteArray())), new Region(new ProtocolBufferInput(r.toByteArray())));
        view.setLastVerify(lastVerify);
        // A dynamic proxy stands in for the listener and logs every method name called on it.
        view.setListener((ITicketFragmentListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ITicketFragmentListener.class}, (p, m, a) -> calls.add(m.getName())));
        // Gives the view the same 400×400 size as the bitmap it is drawn into.
        view.layout(0, 0, 400, 400);
        return redraw();
    }

    Bitmap redraw() {
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    static int center(Bitmap b) { return b.getPixel(200, 250); }

    static boolean hasText(Bitmap b) {
        // A match needs a pixel in exactly the TEXT colour; blended edge pixels do not count.
        for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) if (b.getPixel(x, y) == TEXT) return true;
        return false;
    }

    @Test
    public void sliceOfTheTicketsStateIsDrawn() {
        // Valid now and verified at NOW gives slice 0. lastVerify 0 makes the ticket offline,
        // giving slice 1, and without slice 1 it falls back to slice 0.
        assertEquals(SLICE[0], center(draw(ticket(0, NOW - H, NOW + H, ALL), NOW)));
        assertEquals("offline", SLICE[1], center(draw(ticket(0, NOW - H, NOW + H, ALL), 0)));
        assertEquals("offline without 1", SLICE[0], center(draw(ticket(0, NOW - H, NOW + H, ALL & ~2), 0)));
        ProtocolBufferOutput outside = ticket(0, NOW - H, NOW + H, ALL);
        outside.write(PatternTicket.KEY_TEMPORAL, pb().write(PatternTicket.KEY_TEMPORAL_FROM, NOW + H / 2));
        // A temporal window starting half an hour ahead puts the ticket outside it, giving slice
        // 5.
        assertEquals(SLICE[5], center(draw(outside, NOW)));
        // Validity that starts in an hour gives slice 4. Not activated, with slice 4 left out,
        // gives slice 3. Already expired gives slice 2.
        assertEquals(SLICE[4], center(draw(ticket(0, NOW + H, NOW + 2 * H, ALL), NOW)));
        assertEquals(SLICE[3], center(draw(ticket(PatternTicket.Preview.FLAG_NOT_ACTIVATED, 0, 0, ALL & ~16), NOW)));
        assertEquals(SLICE[2], center(draw(ticket(0, NOW - 2 * H, NOW - H, ALL), NOW)));
        // An expired ticket with no slices at all reads red at the sample point.
        assertEquals(Color.RED, center(draw(ticket(0, NOW - 2 * H, NOW - H, 0), NOW)));

        // Data too old to show: no slice, a text in colour 3.
        Bitmap b = draw(ticket(0, NOW - H, NOW + H, ALL).write(PatternTicket.KEY_DATA_ENDTIME, NOW - 1), NOW);
        assertEquals(Color.WHITE, center(b));
        assertTrue(hasText(b));

        // An explicit background colour replaces the text state. After cleanUp, the view draws
        // nothing, so the pixel reads 0.
        view.setTicketBackgroundColor(0xFF123456, true);
        assertEquals(0xFF123456, center(redraw()));
        view.cleanUp();
        assertEquals(0, center(redraw()));
    }

    @Test
    public void overlaysOrTheirTexts() {
        ProtocolBufferOutput refunded = ticket(PatternTicket.Preview.FLAG_REFUNDED, NOW - 2 * H, NOW - H, ALL);
        // A refunded ticket without an overlay shows a text; an overlay in slot 2 is drawn instead
        // and the text disappears.
        assertTrue(hasText(draw(refunded, NOW)));
        Bitmap b = draw(withOverlay(refunded, 2), NOW);
        assertEquals(OVERLAY, b.getPixel(200, 20));
        assertFalse(hasText(b));
        // An expired ticket also shows an overlay placed in slot 0.
        assertEquals(OVERLAY, draw(withOverlay(ticket(0, NOW - 2 * H, NOW - H, ALL), 0), NOW).getPixel(200, 20));

        // Online with a verify event: its text, unless slot 1 holds a layer.
        ProtocolBufferOutput verified = ticket(0, NOW - H, NOW + H, ALL).write(PatternTicket.KEY_LAST_VERIFY_LOG_EVENT,
                pb(PTLogEvent.KEY_EVENT, 3).write(PTLogEvent.KEY_TEXT, "12:00"));
        assertTrue(hasText(draw(verified, NOW)));
        // With lastVerify 0, the verify text is not drawn.
        assertFalse(hasText(draw(verified, 0)));
        assertEquals(OVERLAY, draw(withOverlay(verified, 1), NOW).getPixel(200, 20));
    }

    @Test
    public void barcodeAfterToggleType() {
        // Two barcode rows, {1, 0} and {0, 1}, which are drawn only after toggleType switches the
        // view to barcode mode.
        draw(ticket(0, NOW - H, NOW + H, ALL).write(PatternTicket.KEY_MATRIX_BARCODE, new byte[] {1, 0})
                .write(PatternTicket.KEY_MATRIX_BARCODE, new byte[] {0, 1}), NOW);
        view.toggleType();
        Bitmap b = redraw();
        // Samples at size/4 and 3·size/4 on the line y = size/4; for example, at x 40 and 120 when
        // size is 160.
        int size = (int) Math.min(DrawUtils.getXDpi(), DrawUtils.getYDpi());
        assertEquals(Color.BLACK, b.getPixel(size / 4, size / 4));
        assertEquals(Color.WHITE, b.getPixel(size * 3 / 4, size / 4));
        view.toggleType();
        // A second toggle returns to the slice view.
        assertEquals(SLICE[0], center(redraw()));
    }

    void touch(int action, float x, float y) {
        // Uses down time and event time 0 with no meta state, so only the action and position
        // vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void tapOnAButtonReachesTheListener() {
        draw(ticket(0, NOW - H, NOW + H, ALL), NOW);
        // A down and an up a few pixels apart, both on the button, count as a tap.
        touch(MotionEvent.ACTION_DOWN, 100, 380);
        touch(MotionEvent.ACTION_UP, 150, 370);
        assertEquals(List.of("onShowTicketDetails"), calls);
        touch(MotionEvent.ACTION_DOWN, 100, 380);
        // The 60-pixel move turns this gesture into a drag.
        touch(MotionEvent.ACTION_MOVE, 160, 380);
        touch(MotionEvent.ACTION_UP, 160, 380);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertEquals("a drag and a tap beside the button do nothing", 1, calls.size());
    }

    @Test
    public void resetClientFlagTriggersVerify() {
        ProtocolBufferOutput active = ticket(0, NOW - 2 * H, NOW - H, ALL);
        // Registered only for this test and unregistered in finally, so the default bus holds no
        // reference once the test ends.
        EventBus.getDefault().register(this);
        try {
            draw(active, NOW);
            assertTrue(calls.isEmpty());
            // The second draw appends another preview, carrying the active client flag, to the
            // same ticket bytes.
            draw(active.write(PatternTicket.KEY_PREVIEW, pb(PatternTicket.Preview.KEY_CLIENT_FLAGS, PatternTicket.Preview.CLIENT_FLAG_ACTIVE)
                    .write(PatternTicket.Preview.KEY_VALID_TO, NOW - H)), NOW);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // The event carries the view's own ticket and comes before the listener call.
        assertEquals(List.of(view.getTicket(), "onTriggerVerify"), calls);
        redraw();
        // Drawing again with the flag unchanged neither posts an event nor calls the listener.
        assertEquals("only a change triggers it", 2, calls.size());
    }
}
