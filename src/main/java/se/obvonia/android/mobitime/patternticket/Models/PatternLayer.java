package se.obvonia.android.mobitime.patternticket.Models;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.customui.TicketButton;
import se.obvonia.util.ProtocolBufferInput;

/**
 * A layer of a pattern ticket: shapes (field 1, repeated) drawn in order into a square area.
 * An overlay layer also names its slot (field 2) in PatternTicket.overlays.
 */
public class PatternLayer {
	public static final byte KEY_SHAPE = 1;
	public static final byte KEY_SLOT = 2;

	/** Shape fields; positions and sizes are thousandths of the area's side. */
	public static final byte KEY_SHAPE_KIND = 1;
	public static final byte KEY_SHAPE_X = 2;
	public static final byte KEY_SHAPE_Y = 3;
	public static final byte KEY_SHAPE_W = 4;
	public static final byte KEY_SHAPE_H = 5;
	/** ARGB colour. */
	public static final byte KEY_SHAPE_COLOR = 6;
	public static final byte KEY_SHAPE_TEXT = 8;
	/** A button's action (TicketButton.getAction()). */
	public static final byte KEY_SHAPE_ACTION = 9;
	/** Milliseconds: the shape moves right across the area once a period and comes back in at the left. */
	public static final byte KEY_SHAPE_PERIOD = 10;

	public static final int KIND_RECT = 0;
	/** Text in the shape's box, as high as the box. */
	public static final int KIND_TEXT = 2;
	/** A rectangle with its text that becomes a TicketButton; buttons do not move. */
	public static final int KIND_BUTTON = 3;

	public final int slot;
	private final ProtocolBufferInput[] shapes;

	public PatternLayer(ProtocolBufferInput input) {
		this.slot = input.getInt32(KEY_SLOT, 0);
		ProtocolBufferInput[] s = input.getProtocolBufferInputArray(KEY_SHAPE);
		this.shapes = s == null ? new ProtocolBufferInput[0] : s;
	}

	/**
	 * Draws the shapes into the area (x, y, w, h) at the given time. Each button is added to
	 * buttons unless the list already holds one with the same action and place, which is then
	 * kept (with its touched state, drawn darker).
	 */
	public void draw(Canvas c, Paint p, long time, int x, int y, int w, int h, Region region, List<TicketButton> buttons) {
		for (ProtocolBufferInput s : shapes) {
			int kind = s.getInt32(KEY_SHAPE_KIND, KIND_RECT);
			int color = (int) s.getInt64(KEY_SHAPE_COLOR, Color.BLACK);
			float left = x + w * s.getInt32(KEY_SHAPE_X, 0) / 1000f;
			float top = y + h * s.getInt32(KEY_SHAPE_Y, 0) / 1000f;
			float width = w * s.getInt32(KEY_SHAPE_W, 1000) / 1000f;
			float height = h * s.getInt32(KEY_SHAPE_H, 1000) / 1000f;
			long period = s.getInt64(KEY_SHAPE_PERIOD, 0);
			if (period > 0 && kind != KIND_BUTTON) {
				left = x + ((left - x) + w * (float) (time % period) / period) % w;
			}
			RectF r = new RectF(left, top, left + width, top + height);
			String text = s.getString(KEY_SHAPE_TEXT);

			p.setStyle(Paint.Style.FILL);
			p.setColor(color);
			switch (kind) {
			case KIND_TEXT:
				drawText(c, p, text, r);
				break;
			case KIND_BUTTON:
				TicketButton b = findButton(buttons, s.getInt32(KEY_SHAPE_ACTION, 0), r);
				if (b.isTouched() || b.isClicked())
					p.setColor(darker(color));
				c.drawRect(r, p);
				p.setColor(isLight(color) ? Color.BLACK : Color.WHITE);
				drawText(c, p, text, new RectF(r.left, r.top + r.height() / 4, r.right, r.bottom - r.height() / 4));
				break;
			default:
				c.drawRect(r, p);
			}
		}
	}

	private static TicketButton findButton(List<TicketButton> buttons, int action, RectF r) {
		for (TicketButton b : buttons) {
			if (b.getAction() == action && b.getBounds().equals(r))
				return b;
		}
		TicketButton b = new TicketButton(action, r);
		buttons.add(b);
		return b;
	}

	/** The text centred in the box, its line as high as the box. */
	private static void drawText(Canvas c, Paint p, String text, RectF r) {
		if (text == null)
			return;
		float size = p.getTextSize();
		Paint.Align align = p.getTextAlign();
		p.setTextSize(r.height());
		p.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = p.getFontMetrics();
		float scale = r.height() / (fm.descent - fm.ascent);
		p.setTextSize(r.height() * scale);
		c.drawText(text, r.centerX(), r.top - fm.ascent * scale, p);
		p.setTextSize(size);
		p.setTextAlign(align);
	}

	private static boolean isLight(int color) {
		return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000;
	}

	private static int darker(int color) {
		return Color.argb(Color.alpha(color), Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4);
	}
}
