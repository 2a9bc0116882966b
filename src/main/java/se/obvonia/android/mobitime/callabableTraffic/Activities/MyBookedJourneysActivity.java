/*
 * Shows the region's booked journeys as list rows. onCreate builds the request path with the
 * region id and hands a loader to showRows, which runs it off the UI thread. The loader fetches
 * the bookings message, formats each booking as a bookings_row text, and falls back to one
 * bookings_none row when there are none.
 */
package se.obvonia.android.mobitime.callabableTraffic.Activities;

import android.os.Bundle;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;

/**
 * The user's booked journeys of the region (call-up traffic), as the server holds them: departure
 * time, from and to.
 */
public class MyBookedJourneysActivity extends ActivityX {
    public static final String BOOKINGS_PATH = "/cgi/mtc/bookings";
    /** The answer's bookings, repeated, each {1: from, 2: to, 3: departure (ms)}. */
    public static final int KEY_BOOKINGS = 1;
    public static final int KEY_FROM = 1;
    public static final int KEY_TO = 2;
    public static final int KEY_DEPARTURE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout);
        setToolbarTitle(R.string.tr_16_666);
        // Built on the UI thread before the work starts; e.g. region 7 gives
        // "/cgi/mtc/bookings?r=7".
        final String path = BOOKINGS_PATH + "?r=" + getRegionID();
        showRows(() -> {
            List<String> rows = new ArrayList<>();
            // A failed load throws out of the Callable, and showRows turns that into one error
            // row.
            ProtocolBufferInput[] bookings = new ProtocolBufferInput(XConnector.load(path)).getProtocolBufferInputArray(KEY_BOOKINGS);
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            // A missing bookings field gives null, which the loop condition treats as no bookings.
            for (int i = 0; bookings != null && i < bookings.length; i++) {
                // A booking without a departure shows time 0, the epoch, in the device's locale
                // and time zone.
                rows.add(getString(R.string.bookings_row, format.format(new Date(bookings[i].getInt64(KEY_DEPARTURE, 0))),
                        bookings[i].getString(KEY_FROM), bookings[i].getString(KEY_TO)));
            }
            if (rows.isEmpty()) rows.add(getString(R.string.bookings_none));
            return rows;
        });
    }
}
