package se.obvonia.android.util.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public class WordWrap {

	/**
	 * Draws the text in lines no wider than width, breaking between words (a word wider than the
	 * width gets a line of its own). The first line's baseline is at y, each next one a line
	 * height (descent - ascent) below; x is used as the paint's alignment says.
	 */
	public static void drawWrapString(Canvas c, Paint p, String text, float x, float y, float width) {
		final Paint.FontMetrics fm = p.getFontMetrics();
		String line = null;
		for (String word : text.split(" +")) {
			final String longer = line == null ? word : line + " " + word;
			if (line != null && p.measureText(longer) > width) {
				c.drawText(line, x, y, p);
				y += fm.descent - fm.ascent;
				line = word;
			} else {
				line = longer;
			}
		}
		c.drawText(line, x, y, p);
	}
}
