package se.obvonia.android.util.ui;

import android.content.res.Resources;
import android.graphics.Canvas;

import se.obvonia.android.mobitime.R;

public class DrawUtils {

	/**
	 * The lateness images, indexed by Vehicle.getLatenessType(): on time, late, early.
	 */
	public static final int[] RES_RTIMAGE = {R.drawable.ic_rt_on_time, R.drawable.ic_rt_late, R.drawable.ic_rt_early};

	/**
	 * Saves the canvas and clips it to the rectangle; the caller restores it.
	 */
	public static void clipRect(Canvas c, int x, int y, int w, int h) {
		c.save();
		c.clipRect(x, y, x + w, y + h);
	}

	/** Pixels per inch of the screen along x. */
	public static float getXDpi() {
		return Resources.getSystem().getDisplayMetrics().xdpi;
	}

	/** Pixels per inch of the screen along y. */
	public static float getYDpi() {
		return Resources.getSystem().getDisplayMetrics().ydpi;
	}
}
