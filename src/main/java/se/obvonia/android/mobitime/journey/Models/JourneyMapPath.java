package se.obvonia.android.mobitime.journey.Models;

import java.io.Serializable;

import org.oscim.core.GeoPoint;

import se.obvonia.util.ProtocolBufferInput;

/**
 * The route of a journey on the map: its points in order, from fields 1 (latitudes) and 2
 * (longitudes), packed int32 in degrees * 1E6.
 */
public class JourneyMapPath implements Serializable {
	public static final byte KEY_LATITUDES = 1;
	public static final byte KEY_LONGITUDES = 2;

	public GeoPoint[] points;

	public JourneyMapPath(ProtocolBufferInput input) {
		int[] latitudes = input.getInt32Array(KEY_LATITUDES);
		int[] longitudes = input.getInt32Array(KEY_LONGITUDES);
		this.points = new GeoPoint[latitudes.length];
		for (int i = 0; i < points.length; i++)
			points[i] = new GeoPoint(latitudes[i], longitudes[i]);
	}
}
