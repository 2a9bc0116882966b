package se.obvonia.android.mobitime.stoparea.Models;

import org.oscim.core.GeoPoint;

import se.obvonia.util.ProtocolBufferInput;

/**
 * A live vehicle of the vehicle stream. Each update packet is read into the same object; fields
 * that an update leaves out keep their value, and a position is added to coords.
 */
public class Vehicle {
	public static final byte KEY_LATITUDE = 1;		// int32, degrees * 1E6 (the stream's res)
	public static final byte KEY_LONGITUDE = 2;		// int32, degrees * 1E6
	public static final byte KEY_TIME = 3;			// int64, ms, when the vehicle reported
	public static final byte KEY_LINE_NAME = 4;
	public static final byte KEY_LINE_TOWARDS = 5;
	public static final byte KEY_SPEED = 6;			// int32, km/h
	public static final byte KEY_DEPTIME = 7;		// int64, ms, departure from the stop of the request
	public static final byte KEY_LATENESS = 8;		// sint32, seconds, negative when early

	/** Lateness types, the indexes of DrawUtils.RES_RTIMAGE. */
	public static final int LATENESS_ON_TIME = 0;
	public static final int LATENESS_LATE = 1;
	public static final int LATENESS_EARLY = 2;

	public final int id;
	public final Coords coords = new Coords();
	public long time;
	public String lineName;
	public String lineTowards;
	public int speed;
	public long deptime;
	/** Seconds; Integer.MIN_VALUE while the vehicle has sent none. */
	public int lateness = Integer.MIN_VALUE;

	public Vehicle(int id) {
		this.id = id;
	}

	public void read(ProtocolBufferInput input) {
		if (input.getLong(KEY_LATITUDE) != null && input.getLong(KEY_LONGITUDE) != null)
			coords.add(new GeoPoint(input.getInt32(KEY_LATITUDE), input.getInt32(KEY_LONGITUDE)));
		time = input.getInt64(KEY_TIME, time);
		lineName = input.getString(KEY_LINE_NAME, lineName);
		lineTowards = input.getString(KEY_LINE_TOWARDS, lineTowards);
		speed = input.getInt32(KEY_SPEED, speed);
		deptime = input.getInt64(KEY_DEPTIME, deptime);
		lateness = input.getSInt32(KEY_LATENESS, lateness);
	}

	/**
	 * LATENESS_ON_TIME within the first minute either way, else LATENESS_LATE or LATENESS_EARLY;
	 * Integer.MIN_VALUE without a lateness.
	 */
	public int getLatenessType() {
		if (lateness == Integer.MIN_VALUE)
			return Integer.MIN_VALUE;
		return lateness / 60 == 0 ? LATENESS_ON_TIME : lateness > 0 ? LATENESS_LATE : LATENESS_EARLY;
	}

	/**
	 * The lateness in whole minutes, e.g. "+3 min" or "-1 min"; "" without a lateness.
	 * roundingType is the stream's minute rounding type: 0 drops the seconds, 1 rounds to the nearest
	 * minute, 2 counts a started minute as a whole one.
	 */
	public String getLatenessLabel(byte roundingType) {
		if (lateness == Integer.MIN_VALUE)
			return "";
		int seconds = Math.abs(lateness);
		int minutes = roundingType == 1 ? (seconds + 30) / 60 : roundingType == 2 ? (seconds + 59) / 60 : seconds / 60;
		return (minutes == 0 ? "" : lateness > 0 ? "+" : "-") + minutes + " min";
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vehicle && ((Vehicle) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * The positions the vehicle has reported, oldest first, the last MAX_SIZE kept. A negative index
	 * counts from the newest: get(-1) is the newest position, and throws when there is none.
	 */
	public static class Coords {
		public static final int MAX_SIZE = 10;

		private GeoPoint[] points = new GeoPoint[0];

		public synchronized GeoPoint get(int index) {
			return points[index < 0 ? points.length + index : index];
		}

		public synchronized int size() {
			return points.length;
		}

		synchronized void add(GeoPoint point) {
			int keep = Math.min(points.length, MAX_SIZE - 1);
			GeoPoint[] next = new GeoPoint[keep + 1];
			System.arraycopy(points, points.length - keep, next, 0, keep);
			next[keep] = point;
			points = next;
		}
	}
}
