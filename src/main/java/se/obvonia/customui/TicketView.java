/*
 * Draws a pattern ticket onto its own canvas, either as a time-sliced animation with overlays or
 * as a matrix barcode, and turns taps on drawn buttons into listener callbacks. draw() picks the
 * mode from the view type. drawAnimation then chooses a PatternTimeSlice from the ticket state and
 * the online status, draws it, and adds an overlay layer or wrapped text on top. Slices and
 * overlays receive the shared buttons list, which onTouch hit-tests. While attached, the view
 * listens on EventBus so that fetched regions replace its region and trigger a redraw. draw reads
 * region.colors whenever a ticket is set, so setTicket needs a non-null region.
 */
package se.obvonia.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.TicketResetEvent;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Barcode.Helpers.AndroidMatrixBarcodeDrawer;
import se.obvonia.android.mobitime.patternticket.Fragments.TicketFragment;
import se.obvonia.android.mobitime.patternticket.Models.PTLogEvent;
import se.obvonia.android.mobitime.patternticket.Models.PatternLayer;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.android.mobitime.patternticket.Models.PatternTimeSlice;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.android.util.ui.WordWrap;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.util.Reversed;
import se.obvonia.util.XUtils;

/**
 * The view is its own touch listener, which init installs, so every constructor path wires up
 * touch handling.
 */
public class TicketView extends View implements View.OnTouchListener {

    private Region region;

    /**
     * Buttons are handed to the slice or overlay draw calls and read by onTouch; the list is
     * cleared only when the drawn slice or overlay changes, so it survives redraws of the same
     * one.
     */
    private List<TicketButton> buttons = new ArrayList<>();
    /**
     * Together with lastSliceType, this identifies the slice that last filled buttons; the initial
     * type -1 differs from every slice type used, so the first drawn slice always clears the list.
     */
    long lastSliceTime = 0;
    int lastSliceType = -1;
    int lastOverlayType = -1;

    private PatternTicket mTicket;
    private PTLogEvent[] mLog;

    /**
     * p fills the background and is passed to slices, pl is text at 1.25 times the base size, and
     * ps is 0.8 times.
     */
    private XPaint p, pl, ps;

    /**
     * Fully transparent by default; it is painted only while overrideColor is set.
     */
    private int ticketBackground = 0x00000000;
    private boolean overrideColor = false;

    /**
     * Position of the last ACTION_DOWN, compared against the ACTION_UP position by isAClick.
     */
    private float startX, startY;

    /**
     * Both paddings come from the TicketView styled attributes in init; parrentWidht is subtracted
     * from the wrap width of the past-end-time message.
     */
    private float parrentWidht;
    private float parrentHeight;

    private TicketFragment.ITicketFragmentListener listener;

    // Decides whether the ticket or a barcode is displayed
    private VIEW_TYPE type = VIEW_TYPE.TICKET;

    public enum VIEW_TYPE {
        TICKET, BARCODE
    }

    public TicketView(final Context context) {
        super(context);
        init(null);
    }

    public TicketView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TicketView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Synchronized with getTicket; draw copies mTicket into a local once, so a swap mid-frame does
     * not mix two tickets.
     */
    public synchronized void setTicket(final PatternTicket t, final Region region) {
        this.mTicket = t;
        this.region = region;
    }

    /**
     * Delivered on the main thread by EventBus; it swaps in the region with the same regionId from
     * the new list and redraws, and does nothing while no region is set.
     */
    public void onEventMainThread(final NewRegionsFetchedEvent event) {
        if (this.region != null) {
            this.region = ActivityX.findRegion(event.regions, this.region.regionId);
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration lasts only while attached, so region events reach just a view that is on
        // screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * After this, draw skips all ticket drawing until a new ticket is set.
     */
    public void cleanUp() {
        if (mTicket != null)
            mTicket.cleanUp();

        mTicket = null;
    }

    public synchronized void setLog(final PTLogEvent[] log) {
        this.mLog = log;
    }

    public synchronized PatternTicket getTicket() {
        return mTicket;
    }

    public int getXWidth() {
        return getDisplayWidth();
    }

    public int getXHeight() {
        return getDisplayHeight();
    }

    public int getDisplayWidth() {
        return super.getWidth();
    }

    public int getDisplayHeight() {
        return super.getHeight();
    }

    long lastVerify;
    public synchronized void setLastVerify(final long verifytime) {
        lastVerify = verifytime;
    }

    /**
     * Online means at most VALID_VERIFY_DELAY after the last verify, for example lastVerify 100000
     * keeps it true up to time 120000 inclusive.
     */
    protected synchronized boolean isOnline(final long time) {
        return time <= lastVerify + VALID_VERIFY_DELAY;
    }

    /**
     * No invalidate here; the colour shows on the next draw.
     */
    public void setTicketBackgroundColor(final int color, final boolean override) {
        ticketBackground = color;
        overrideColor = override;
    }

    /**
     * The animation occupies a square of side xParrentAnimationSize at the padding corner, while
     * the text messages are centred across the full width.
     */
    private void drawAnimation(final Canvas c, final XPaint p, final XPaint pl, final int xParrentLeft, final int xParrentTop,
            final int xParrentWidth, final int xParrentHeight, final int xParrentAnimationSize,
            final long time, final PatternTicket t,
            final int[] colors) {

        // Holds any failure from the drawing below so an error text can be drawn after the try
        // block.
        Exception e = null;
        // A fixed background color replaces the animation
        if (overrideColor) {
            c.drawColor(ticketBackground);
            return;
        }

        // Text height is used as the top offset for every wrapped message.
        final int h = pl.getTextHeight();
        pl.setColor(colors[3]);

        final boolean online = isOnline(time);

        // Snapshot taken before drawing, because preview calls below may change clientFlags; a
        // difference triggers a verify at the end.
        final int preview_state = t.preview.clientFlags;

        try {

            // Slice drawing is confined to the square animation area; the c.restore() after the
            // slice branch closes this section before overlays are drawn.
            DrawUtils.clipRect(c, xParrentLeft, xParrentTop, xParrentAnimationSize, xParrentAnimationSize);

            if (t.preview.resetTicketIfNeeded())
                EventBus.getDefault().post(new TicketResetEvent(t));

            if (t.preview.isValid()) {
                // Valid ticket
                if (time < t.data_endime) {
                    PatternTimeSlice ts = null;
                    int type = -1;
                    // Inside the temporal window an offline view prefers slice type 1 and falls
                    // back to type 0; an online view goes straight to type 0. Outside the window
                    // only type 5 is tried.
                    if (t.temporalIsValid(time)) {
                        // inner temporal validation of the ticket
                        if (!online) {
                            ts = t.findTimeSlice((byte) 1, time);
                            type = 1;
                        }
                        if (ts == null) {
                            ts = t.findTimeSlice((byte) 0, time);
                            type = 0;
                        }
                    } else {
                        ts = t.findTimeSlice((byte) 5, time);
                        type = 5;
                    }

                    // With no matching slice nothing is drawn in the square for a valid ticket.
                    if (ts != null) {
                        // Clearing only on a new slice time or type keeps the buttons a slice
                        // produced in its previous frame.
                        if (lastSliceTime != ts.time || lastSliceType != type) {
                            buttons.clear();
                            lastSliceTime = ts.time;
                            lastSliceType = type;
                        }

                        ts.draw(c, p, time, xParrentLeft, xParrentTop, xParrentAnimationSize, xParrentAnimationSize, region, buttons);
                    }
                } else {
                    // Past data_endime, a wrapped message is centred horizontally, narrowed by the
                    // width padding.
                    pl.setTextAlign(Paint.Align.CENTER);
                    WordWrap.drawWrapString(c, pl, getResources().getString(R.string.tr_16_727), xParrentWidth / 2, xParrentTop + h, xParrentWidth - this.parrentWidht);
                }
            } else {
                PatternTimeSlice ts = null;
                // Either the ticket is not active yet, or it`s already used up.
                int type = -1;
                // When not valid in the future only type 2 is tried; otherwise types 4, 3 and 2
                // are tried in that order. The inline assignments leave type equal to the slice
                // actually found.
                if (!t.preview.isValidInFuture()) {
                    type = 2;
                    ts = t.findTimeSlice((byte) 2, time);
                } else {
                    if ((ts = t.findTimeSlice((byte) (type = 4), time)) == null)
                        if ((ts = t.findTimeSlice((byte) (type = 3), time)) == null)
                            ts = t.findTimeSlice((byte) (type = 2), time);
                }

                if (ts != null) {
                    if (lastSliceTime != ts.time || lastSliceType != type) {
                        buttons.clear();
                        lastSliceTime = ts.time;
                        lastSliceType = type;
                    }
                    ts.draw(c, p, time, xParrentLeft, xParrentTop, xParrentAnimationSize, xParrentAnimationSize, region, buttons);
                } else {
                    // A red square marks that no slice matched at all.
                    p.setColor(Color.RED);
                    c.drawRect(xParrentLeft, xParrentTop, xParrentLeft + xParrentAnimationSize, xParrentTop + xParrentAnimationSize, p);
                }
            }
            c.restore();

            // Overlay priority: the refunded flag first (index 2), then a ticket neither valid now
            // nor later (index 0), then a valid online ticket with a verify log event (index 1).
            int overlay_type = -1;
            PatternLayer overlay = null;
            String text = null;
            // Next are all of the overlays:

            if ((t.preview.flags & PatternTicket.Preview.FLAG_REFUNDED) != 0) {
                overlay_type = 2;
                overlay = t.overlays[2];
                if (overlay == null) {
                    text = getResources().getString(R.string.tr_16_346);
                }
            } else if (!t.preview.isValid()) {
                if (!t.preview.isValidInFuture()) {
                    overlay_type = 0;
                    overlay = t.overlays[0];
                    if (overlay == null)
                        text = getResources().getString(R.string.tr_16_137);
                }
            } else if (online) {
                PTLogEvent le = t.lastVerifyLogEvent;
                if (le != null) {
                    overlay_type = 1;
                    overlay = t.overlays[1];
                    text = (MobiTimeApplication.instance.resolveString(18, le.event) + " " + le.text);
                }
            }

            // A present overlay layer wins over text; text is drawn only when no layer exists.
            if (overlay != null) {
                if (lastOverlayType != overlay_type) {
                    buttons.clear();
                    lastOverlayType = overlay_type;
                }

                overlay.draw(c, p, time, xParrentLeft, xParrentTop, xParrentAnimationSize, xParrentAnimationSize, region, buttons);

            } else if (text != null) {

                pl.setTextAlign(Paint.Align.CENTER);
                WordWrap.drawWrapString(c, pl, text, xParrentWidth / 2, xParrentTop + h, xParrentWidth);
            }

        } catch (final Exception ae) {
            e = ae;
        }
        if (e != null) {
            pl.setColor(colors[4]);
            pl.setTextAlign(Paint.Align.CENTER);
            WordWrap.drawWrapString(c, pl, e.toString(), xParrentWidth / 2, xParrentTop + h, xParrentWidth);
        }

        // listener is used without a null check here, so it has to be set before a frame can
        // change clientFlags.
        if (preview_state != t.preview.clientFlags) {
            // Tell upstream that we need to take action
            listener.onTriggerVerify();
        }
    }

    private void init(final AttributeSet attrs) {
        // Each paint is a clone of the shared XPaint.p, so the size and colour changes below stay
        // local to this view.
        p = XPaint.p.clone();
        pl = XPaint.p.clone();
        ps = XPaint.p.clone();
        pl.setTextSize(pl.getTextSize() * 1.25f);
        ps.setTextSize(ps.getTextSize() * 0.8f);

        setOnTouchListener(this);

        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TicketView);
            // Index 1 of the styled attributes holds the width padding and index 0 holds the
            // height padding. Both default to 0 when absent.
            parrentWidht = a.getDimension(1, 0f);
            parrentHeight = a.getDimension(0, 0f);
            a.recycle();
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent ev) {
        // The raw action is compared unmasked, and any other action returns false.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            startX = ev.getX();
            startY = ev.getY();

            // Buttons are searched from the end of the list, and only the first hit records the
            // touch point.
            for (final TicketButton tb : Reversed.reversed(buttons)) {
                if (tb.contains(ev.getX(), ev.getY())) {
                    tb.setTouchedAt(ev.getX(), ev.getY());
                    break;
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            boolean touched = false;
            // During a move, only the first button under the finger (searching from the end) keeps
            // the touch point; every other button is reset to (0, 0).
            for (final TicketButton tb : Reversed.reversed(buttons)) {
                if (tb.contains(ev.getX(), ev.getY()) && touched == false) {
                    tb.setTouchedAt(ev.getX(), ev.getY());
                    touched = true;
                } else {
                    tb.setTouchedAt(0, 0);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            final float aX = ev.getX();
            final float aY = ev.getY();

            // Every button's clicked and touched state is reset 300 ms after release, which leaves
            // time for the pressed look to be drawn.
            for (final TicketButton tb : Reversed.reversed(buttons)) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tb.setIsClicked(false);
                        tb.setTouchedAt(0, 0);
                    }
                }, 300);
            }
            // A release counts as a click only within 50 px of the press on both axes, for example
            // press (100,100) and release (140,160) gives dy 60, so no click.
            if (isAClick(startX, aX, startY, aY)) {
                LogUtils.d(ev.toString());
                for (final TicketButton tb : Reversed.reversed(buttons)) {
                    if (tb.contains(ev.getX(), ev.getY())) {
                        tb.setIsClicked(true);
                        handleTicketButtonClick(tb);
                        break;
                    }
                }
            }
            break;
        default:
            return false;
        }
        return true;

    }

    /**
     * The limit is inclusive: a difference of exactly 50 on an axis still counts as a click.
     */
    private boolean isAClick(final float startX, final float endX, final float startY, final float endY) {
        final float differenceX = StrictMath.abs(startX - endX);
        final float differenceY = StrictMath.abs(startY - endY);
        if (differenceX > 50 || differenceY > 50)
            return false;
        return true;
    }

    /**
     * Codes 1 to 5 map to listener callbacks; other codes, or a missing listener, do nothing.
     */
    private void handleTicketButtonClick(final TicketButton tb) {
        if (listener == null)
            return;
        switch (tb.getAction()) {
        case 1:
            listener.onRefundTicket();
            break;
        case 2:
            listener.onTicketActivated(getTicket(), 1);
            break;
        case 3:
            listener.onShowTicketDetails();
            break;
        case 4:
            listener.onRequestReceipt();
            break;
        case 5:
            listener.onGoBuyTicket();
            break;
        }
    }

    public void setListener(final TicketFragment.ITicketFragmentListener listener) {
        this.listener = listener;
    }

    public void setViewType(final VIEW_TYPE type) {
        this.type = type;
    }

    /**
     * Any type other than BARCODE becomes BARCODE. Neither setter here redraws the view.
     */
    public void toggleType() {
        switch (type) {
        case BARCODE:
            type = VIEW_TYPE.TICKET;
            break;
        default:
            type = VIEW_TYPE.BARCODE;
        }
    }

    public float getParrentPaddingWidth() {
        return this.parrentWidht;
    }

    public float getParrentPaddingHeight() {
        return this.parrentHeight;
    }

    @Override
    public void draw(final Canvas c) {
        final PatternTicket t = mTicket;

        if (t != null) {
            // Clear the canvas with our background color
            final int width = getWidth();
            final int height = getHeight();
            final int paddingLeft = getPaddingLeft();
            final int paddingTop = getPaddingTop();

            // region must be set whenever a ticket is, since its colors supply the background
            // (index 0), text (3) and errors (4).
            final int colors[] = region.colors;
            p.setColor(colors[0]);

            // The background rect starts at the left and top padding but runs to the full width
            // and height.
            c.drawRect(paddingLeft, paddingTop, width, height, p);

            final long time = XUtils.getTime();

            // The animation square is the shorter side, for example 1080 by 1920 gives 1080.
            final int m = Math.min(width, height);

            // Check the current status of the "ticket" and display accordingly!
            switch (type) {
            case TICKET:
                drawAnimation(c, p, pl, paddingLeft, paddingTop, width, height, m, time, t, colors);
                break;
            default:
                // The barcode side is the smaller of the two DrawUtils values, and it is drawn at
                // the canvas origin without padding.
                final int size = (int)Math.min(DrawUtils.getXDpi(), DrawUtils.getYDpi());
                if (t.matrixBarcode != null)
                    AndroidMatrixBarcodeDrawer.draw(t.matrixBarcode, c, 0, 0, size, size);
            }
        }
        // super.draw runs after the ticket drawing, so anything the base View paints lands on top.
        super.draw(c);
    }

    /**
     * With lastVerify, this sets how long isOnline stays true after a verify.
     */
    public static final long VALID_VERIFY_DELAY = 20 * 1000;
}
