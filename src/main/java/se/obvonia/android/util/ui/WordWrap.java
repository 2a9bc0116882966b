package se.obvonia.android.util.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class WordWrap {

	/**
	 * Draws the text in lines no wider than width, breaking between words (a word wider than the
	 * width gets a line of its own). The first line's baseline is at y, each next one a line
	 * height (descent - ascent) below; x is used as the paint's alignment says.
	 */
	public static void drawWrapString(Canvas c, Paint p, String text, float x, float y, float width) {
		final Paint.FontMetrics fm = p.getFontMetrics();
		final float lineHeight = fm.descent - fm.ascent;
		for (String line : wrap(p, text, width)) {
			c.drawText(line, x, y, p);
			y += lineHeight;
		}
	}

	private static List<String> wrap(Paint p, String text, float width) {
		final List<String> lines = new ArrayList<String>();
		for (String paragraph : text.split("\n")) {
			String line = null;
			for (String word : paragraph.split(" +")) {
				final String longer = line == null ? word : line + " " + word;
				if (line != null && p.measureText(longer) > width) {
					lines.add(line);
					line = word;
				} else {
					line = longer;
				}
			}
			lines.add(line == null ? "" : line);
		}
		return lines;
	}
}
