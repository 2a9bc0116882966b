package se.obvonia.android.mobitime.patternticket.Models;

import se.obvonia.util.ProtocolBufferInput;

/**
 * The shapes a ticket shows in one state from a start time on: a layer (its shapes in field 1)
 * with its type (field 3: 0 valid, 1 valid offline, 2 used up, 3 not yet valid, 4 to be
 * activated, 5 outside the temporal window) and start time (field 4, ms).
 */
public class PatternTimeSlice extends PatternLayer {
	public static final byte KEY_TYPE = 3;
	public static final byte KEY_TIME = 4;

	public final byte type;
	public final long time;

	public PatternTimeSlice(ProtocolBufferInput input) {
		super(input);
		this.type = (byte) input.getInt32(KEY_TYPE, 0);
		this.time = input.getInt64(KEY_TIME, 0);
	}
}
