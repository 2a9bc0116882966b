package se.obvonia.stubs.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the map renderer, which cannot run here: VTM's OpenGL map view (it needs OpenGL and
 * native libraries) and Google Maps' map view (it needs Google Play services). A plain View that
 * keeps a center and a zoom level, draws the marker bitmaps and polylines it is given at simple
 * Web-Mercator positions on a plain background, and reports taps on markers.
 */
public class StandInMapView extends View {

	/** Told of a tap: the tag of the topmost marker under it, or null for a tap beside every marker. */
	public interface OnMarkerTapListener {
		void onMarkerTap(Object tag);
	}

	private static final int BACKGROUND = 0xFFEDE9DF;
	private static final double TILE_SIZE = 256;

	private static class Marker {
		double latitude, longitude;
		Bitmap bitmap;
		float scale;
	}

	private static class Polyline {
		double[] latitudes, longitudes;
		int color;
		float width;
	}

	private final LinkedHashMap<Object, Marker> markers = new LinkedHashMap<>();
	private final LinkedHashMap<Object, Polyline> polylines = new LinkedHashMap<>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final RectF rect = new RectF();
	private double centerLatitude, centerLongitude;
	private double zoom = 10;
	private boolean white;
	private OnMarkerTapListener listener;
	private float downX, downY;

	public StandInMapView(Context context) {
		super(context);
	}

	public void setOnMarkerTapListener(OnMarkerTapListener listener) {
		this.listener = listener;
	}

	public void setCenter(double latitude, double longitude) {
		centerLatitude = latitude;
		centerLongitude = longitude;
		invalidate();
	}

	public double getCenterLatitude() {
		return centerLatitude;
	}

	public double getCenterLongitude() {
		return centerLongitude;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
		invalidate();
	}

	public double getZoom() {
		return zoom;
	}

	/**
	 * Centres the bounds and takes the highest whole zoom level at which they fill at most four fifths of
	 * the view (of the screen before the view is laid out).
	 */
	public void fitBounds(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
		double x = (mercatorX(minLongitude) + mercatorX(maxLongitude)) / 2, y = (mercatorY(minLatitude) + mercatorY(maxLatitude)) / 2;
		centerLatitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		centerLongitude = x * 360 - 180;
		double width = (getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels) * 0.8;
		double height = (getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels) * 0.8;
		double dx = Math.max(mercatorX(maxLongitude) - mercatorX(minLongitude), 1E-9);
		double dy = Math.max(mercatorY(minLatitude) - mercatorY(maxLatitude), 1E-9);
		setZoom(Math.max(0, Math.min(20, Math.floor(Math.log(Math.min(width / dx, height / dy) / TILE_SIZE) / Math.log(2)))));
	}

	/** True paints only the plain white background, as a map view does while it is taken away. */
	public void setWhite(boolean white) {
		this.white = white;
		invalidate();
	}

	/** Adds the marker, or moves and redraws the one with the same tag. */
	public void setMarker(Object tag, double latitude, double longitude, Bitmap bitmap, float scale) {
		Marker marker = markers.get(tag);
		if (marker == null)
			markers.put(tag, marker = new Marker());
		marker.latitude = latitude;
		marker.longitude = longitude;
		marker.bitmap = bitmap;
		marker.scale = scale;
		invalidate();
	}

	public void removeMarker(Object tag) {
		if (markers.remove(tag) != null)
			invalidate();
	}

	public boolean hasMarker(Object tag) {
		return markers.containsKey(tag);
	}

	/** The tags of the markers, in drawing order (the last is on top). */
	public List<Object> getMarkerTags() {
		return new ArrayList<>(markers.keySet());
	}

	public Bitmap getMarkerBitmap(Object tag) {
		Marker marker = markers.get(tag);
		return marker == null ? null : marker.bitmap;
	}

	/** The screen position of the marker's point, or null without such a marker. */
	public PointF getMarkerPosition(Object tag) {
		Marker marker = markers.get(tag);
		return marker == null ? null : toScreen(marker.latitude, marker.longitude);
	}

	public void setPolyline(Object tag, double[] latitudes, double[] longitudes, int color, float width) {
		Polyline line = new Polyline();
		line.latitudes = latitudes;
		line.longitudes = longitudes;
		line.color = color;
		line.width = width;
		polylines.put(tag, line);
		invalidate();
	}

	public void removePolyline(Object tag) {
		if (polylines.remove(tag) != null)
			invalidate();
	}

	public boolean hasPolyline(Object tag) {
		return polylines.containsKey(tag);
	}

	/** The point's position on this view: Web-Mercator pixels of 256-pixel tiles at the zoom level. */
	public PointF toScreen(double latitude, double longitude) {
		double size = TILE_SIZE * Math.pow(2, zoom);
		return new PointF((float) ((mercatorX(longitude) - mercatorX(centerLongitude)) * size + getWidth() / 2.0),
				(float) ((mercatorY(latitude) - mercatorY(centerLatitude)) * size + getHeight() / 2.0));
	}

	private static double mercatorX(double longitude) {
		return (longitude + 180) / 360;
	}

	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (white) {
			canvas.drawColor(Color.WHITE);
			return;
		}
		canvas.drawColor(BACKGROUND);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		for (Polyline line : polylines.values()) {
			path.reset();
			for (int i = 0; i < line.latitudes.length; i++) {
				PointF p = toScreen(line.latitudes[i], line.longitudes[i]);
				if (i == 0)
					path.moveTo(p.x, p.y);
				else
					path.lineTo(p.x, p.y);
			}
			paint.setColor(line.color);
			paint.setStrokeWidth(line.width);
			canvas.drawPath(path, paint);
		}
		for (Marker marker : markers.values()) {
			if (marker.bitmap != null && !marker.bitmap.isRecycled())
				canvas.drawBitmap(marker.bitmap, null, bounds(marker), null);
		}
	}

	/** The marker's bitmap, scaled, centred on its point. */
	private RectF bounds(Marker marker) {
		PointF p = toScreen(marker.latitude, marker.longitude);
		float w = marker.bitmap.getWidth() * marker.scale / 2, h = marker.bitmap.getHeight() * marker.scale / 2;
		rect.set(p.x - w, p.y - h, p.x + w, p.y + h);
		return rect;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop && listener != null)
					listener.onMarkerTap(findMarker(event.getX(), event.getY()));
				return true;
			default:
				return true;
		}
	}

	private Object findMarker(float x, float y) {
		Object found = null;
		for (Map.Entry<Object, Marker> entry : markers.entrySet()) {
			Marker marker = entry.getValue();
			if (marker.bitmap != null && bounds(marker).contains(x, y))
				found = entry.getKey();
		}
		return found;
	}
}
