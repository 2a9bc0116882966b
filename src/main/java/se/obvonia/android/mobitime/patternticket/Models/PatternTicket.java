package se.obvonia.android.mobitime.patternticket.Models;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

/**
 * A ticket as the ticket service sends it: what it is, whether and when it is valid (preview),
 * the time slices and overlays that draw it, and its matrix barcode.
 */
public class PatternTicket {
	public static final byte KEY_ID = 1;
	public static final byte KEY_NAME = 2;
	public static final byte KEY_PREVIEW = 3;
	/** After this time (ms) the ticket's data is too old to show; it must be fetched again. */
	public static final byte KEY_DATA_ENDTIME = 4;
	/** Repeated windows {1: from, 2: to} (ms) in which a valid ticket may be used; none means always. */
	public static final byte KEY_TEMPORAL = 5;
	public static final byte KEY_TIME_SLICE = 6;
	/** Repeated PatternLayer, each with its slot (0 used up, 1 verified online, 2 refunded). */
	public static final byte KEY_OVERLAY = 7;
	public static final byte KEY_LAST_VERIFY_LOG_EVENT = 8;
	/** Repeated rows of the barcode, a byte a module: 0 light, else dark. */
	public static final byte KEY_MATRIX_BARCODE = 9;

	public static final byte KEY_TEMPORAL_FROM = 1;
	public static final byte KEY_TEMPORAL_TO = 2;

	public final String id;
	public final String name;
	public final Preview preview;
	public final long data_endime;
	private final long[][] temporal;
	private PatternTimeSlice[] timeSlices;
	public final PatternLayer[] overlays = new PatternLayer[3];
	public final PTLogEvent lastVerifyLogEvent;
	public boolean[][] matrixBarcode;

	public PatternTicket(ProtocolBufferInput input) {
		this.id = input.getString(KEY_ID);
		this.name = input.getString(KEY_NAME, "");
		this.preview = new Preview(input.getProtocolBufferInput(KEY_PREVIEW));
		this.data_endime = input.getInt64(KEY_DATA_ENDTIME, Long.MAX_VALUE);

		ProtocolBufferInput[] t = input.getProtocolBufferInputArray(KEY_TEMPORAL);
		this.temporal = new long[t == null ? 0 : t.length][];
		for (int i = 0; i < temporal.length; i++)
			temporal[i] = new long[] { t[i].getInt64(KEY_TEMPORAL_FROM, 0), t[i].getInt64(KEY_TEMPORAL_TO, Long.MAX_VALUE) };

		ProtocolBufferInput[] s = input.getProtocolBufferInputArray(KEY_TIME_SLICE);
		this.timeSlices = new PatternTimeSlice[s == null ? 0 : s.length];
		for (int i = 0; i < timeSlices.length; i++)
			timeSlices[i] = new PatternTimeSlice(s[i]);

		ProtocolBufferInput[] o = input.getProtocolBufferInputArray(KEY_OVERLAY);
		if (o != null) {
			for (ProtocolBufferInput pb : o) {
				PatternLayer layer = new PatternLayer(pb);
				overlays[layer.slot] = layer;
			}
		}

		ProtocolBufferInput le = input.getProtocolBufferInput(KEY_LAST_VERIFY_LOG_EVENT);
		this.lastVerifyLogEvent = le == null ? null : new PTLogEvent(le);

		byte[][] rows = input.getByteArrayArray(KEY_MATRIX_BARCODE);
		if (rows != null) {
			matrixBarcode = new boolean[rows.length][];
			for (int y = 0; y < rows.length; y++) {
				matrixBarcode[y] = new boolean[rows[y].length];
				for (int x = 0; x < rows[y].length; x++)
					matrixBarcode[y][x] = rows[y][x] != 0;
			}
		}
	}

	/** True when time is inside one of the ticket's temporal windows, or it has none. */
	public boolean temporalIsValid(long time) {
		if (temporal.length == 0)
			return true;
		for (long[] window : temporal) {
			if (window[0] <= time && time < window[1])
				return true;
		}
		return false;
	}

	/** The slice of that type that started last at or before time, or null. */
	public PatternTimeSlice findTimeSlice(byte type, long time) {
		PatternTimeSlice found = null;
		for (PatternTimeSlice ts : timeSlices) {
			if (ts.type == type && ts.time <= time && (found == null || ts.time > found.time))
				found = ts;
		}
		return found;
	}

	/** Lets go of what draws the ticket. */
	public void cleanUp() {
		timeSlices = new PatternTimeSlice[0];
		for (int i = 0; i < overlays.length; i++)
			overlays[i] = null;
		matrixBarcode = null;
	}

	/**
	 * Whether and when the ticket is valid: the service's flags (field 1), valid from (2) and
	 * to (3) in ms, and the client state it tells this device to keep (4).
	 */
	public static class Preview {
		public static final byte KEY_FLAGS = 1;
		public static final byte KEY_VALID_FROM = 2;
		public static final byte KEY_VALID_TO = 3;
		public static final byte KEY_CLIENT_FLAGS = 4;

		/** The ticket waits to be activated; its validity starts when it is. */
		public static final int FLAG_NOT_ACTIVATED = 1;
		public static final int FLAG_REFUNDED = 2;

		/** The ticket is in use on this device. */
		public static final int CLIENT_FLAG_ACTIVE = 1;

		public final int flags;
		public final long validFrom;
		public final long validTo;
		public int clientFlags;

		public Preview(ProtocolBufferInput input) {
			this.flags = input.getInt32(KEY_FLAGS, 0);
			this.validFrom = input.getInt64(KEY_VALID_FROM, 0);
			this.validTo = input.getInt64(KEY_VALID_TO, 0);
			this.clientFlags = input.getInt32(KEY_CLIENT_FLAGS, 0);
		}

		/**
		 * A ticket still in use on this device after its validity ended is no longer so; true
		 * when that was the case now.
		 */
		public boolean resetTicketIfNeeded() {
			if ((clientFlags & CLIENT_FLAG_ACTIVE) != 0 && XUtils.getTime() >= validTo) {
				clientFlags &= ~CLIENT_FLAG_ACTIVE;
				return true;
			}
			return false;
		}

		/** Activated, and now is in [validFrom, validTo). */
		public boolean isValid() {
			long now = XUtils.getTime();
			return (flags & FLAG_NOT_ACTIVATED) == 0 && validFrom <= now && now < validTo;
		}

		/** Still to be activated, or its validity has not started yet. */
		public boolean isValidInFuture() {
			return (flags & FLAG_NOT_ACTIVATED) != 0 || XUtils.getTime() < validFrom;
		}
	}
}
