package se.obvonia.android.mobitime.patternticket.Models;

import se.obvonia.util.ProtocolBufferInput;

/**
 * One event in a ticket's log: what happened (field 1, an index of the texts' table 18:
 * 1 bought, 2 activated, 3 verified, 4 refunded, 5 receipt sent), a text (field 2) and when (field 3, ms).
 */
public class PTLogEvent {
	public static final byte KEY_EVENT = 1;
	public static final byte KEY_TEXT = 2;
	public static final byte KEY_TIME = 3;

	public final int event;
	public final String text;
	public final long time;

	public PTLogEvent(ProtocolBufferInput input) {
		this.event = input.getInt32(KEY_EVENT, 0);
		this.text = input.getString(KEY_TEXT, "");
		this.time = input.getInt64(KEY_TIME, 0);
	}
}
