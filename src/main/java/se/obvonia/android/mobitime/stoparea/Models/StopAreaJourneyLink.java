package se.obvonia.android.mobitime.stoparea.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

/**
 * One departure of a line from a stop area, as /cgi/mtc/sa sends it. Times are in milliseconds
 * since the epoch; a departure without real-time information has no expected time (0).
 */
public class StopAreaJourneyLink implements Serializable {
    public static final byte KEY_LINE_NR = 1;
    public static final byte KEY_TOWARDS = 2;
    public static final byte KEY_DEPTIME = 3;
    public static final byte KEY_RT_DEPTIME = 4;
    public static final byte KEY_TRACK = 5;
    public static final byte KEY_DEVIATIONS = 6;

    public String lineNr;
    public String towards;
    public long deptime;
    public long rtDeptime;
    public String track;
    public String[] deviations;

    public StopAreaJourneyLink(ProtocolBufferInput input) {
        this.lineNr = input.getString(KEY_LINE_NR, "");
        this.towards = input.getString(KEY_TOWARDS, "");
        this.deptime = input.getInt64(KEY_DEPTIME);
        this.rtDeptime = input.getInt64(KEY_RT_DEPTIME, 0);
        this.track = input.getString(KEY_TRACK);
        String[] deviations = input.getStringArray(KEY_DEVIATIONS);
        this.deviations = deviations != null ? deviations : new String[0];
    }

    public boolean hasRealtime() {
        return rtDeptime != 0;
    }

    /** The expected departure time, else the timetable's. */
    public long getTime() {
        return hasRealtime() ? rtDeptime : deptime;
    }
}
