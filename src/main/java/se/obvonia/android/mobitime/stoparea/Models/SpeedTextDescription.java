package se.obvonia.android.mobitime.stoparea.Models;

import se.obvonia.util.ProtocolBufferInput;

/**
 * A text for a vehicle's speed, e.g. "Standing still", that applies from minSpeed (km/h) up to the
 * next description's minSpeed. The vehicle stream sends the region's list as a config parameter.
 */
public class SpeedTextDescription {
	public static final byte KEY_MIN_SPEED = 1;
	public static final byte KEY_TEXT = 2;

	public int minSpeed;
	public String text;

	public SpeedTextDescription(ProtocolBufferInput input) {
		this.minSpeed = input.getInt32(KEY_MIN_SPEED, 0);
		this.text = input.getString(KEY_TEXT, "");
	}
}
