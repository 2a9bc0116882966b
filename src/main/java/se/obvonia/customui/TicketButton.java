package se.obvonia.customui;

import android.graphics.RectF;

/**
 * A touch area that a ticket's pattern draws (PatternLayer) and TicketView hands to its listener
 * by its action: 1 refund, 2 activate, 3 details, 4 receipt, 5 buy.
 */
public class TicketButton {

    private final int action;
    private final RectF bounds;
    private float touchedX, touchedY;
    private boolean clicked;

    public TicketButton(final int action, final RectF bounds) {
        this.action = action;
        this.bounds = bounds;
    }

    public boolean contains(final float x, final float y) {
        return bounds.contains(x, y);
    }

    /** Where the finger is on the button; (0, 0) means it is not touched. */
    public void setTouchedAt(final float x, final float y) {
        touchedX = x;
        touchedY = y;
    }

    public boolean isTouched() {
        return touchedX != 0 || touchedY != 0;
    }

    public void setIsClicked(final boolean clicked) {
        this.clicked = clicked;
    }

    public boolean isClicked() {
        return clicked;
    }

    public int getAction() {
        return action;
    }

    public RectF getBounds() {
        return bounds;
    }
}
