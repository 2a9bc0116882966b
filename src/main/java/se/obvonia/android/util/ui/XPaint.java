package se.obvonia.android.util.ui;

import android.content.res.Resources;
import android.graphics.Paint;

/**
 * A Paint that knows the height of its text. {@link #p} is the base paint that views clone.
 */
public class XPaint extends Paint {

	/** Anti-aliased, 16sp text. */
	public static final XPaint p = new XPaint(Paint.ANTI_ALIAS_FLAG);

	static {
		p.setTextSize(16 * Resources.getSystem().getDisplayMetrics().scaledDensity);
	}

	public XPaint(int flags) {
		super(flags);
	}

	public XPaint(Paint paint) {
		super(paint);
	}

	@Override
	public XPaint clone() {
		return new XPaint(this);
	}

	/** The height of one line of text in pixels, rounded up. */
	public int getTextHeight() {
		FontMetrics fm = getFontMetrics();
		return (int) Math.ceil(fm.descent - fm.ascent);
	}
}
