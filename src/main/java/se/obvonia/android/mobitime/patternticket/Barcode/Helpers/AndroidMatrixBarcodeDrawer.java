package se.obvonia.android.mobitime.patternticket.Barcode.Helpers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws a matrix barcode (rows of modules, true is dark) on white, scaled to fill the area.
 */
public class AndroidMatrixBarcodeDrawer {

	public static void draw(boolean[][] matrix, Canvas c, int x, int y, int w, int h) {
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.WHITE);
		c.drawRect(x, y, x + w, y + h, p);
		p.setColor(Color.BLACK);
		float mh = (float) h / matrix.length;
		for (int row = 0; row < matrix.length; row++) {
			float mw = (float) w / matrix[row].length;
			for (int col = 0; col < matrix[row].length; col++) {
				if (matrix[row][col])
					c.drawRect(x + col * mw, y + row * mh, x + (col + 1) * mw, y + (row + 1) * mh, p);
			}
		}
	}
}
