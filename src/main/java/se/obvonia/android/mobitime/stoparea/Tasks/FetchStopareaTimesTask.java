/*
 * doInBackground loads and parses the answer off the main thread, then onPostExecute passes the
 * outcome to the callback on the main thread. The background step returns either a Table or the
 * Exception it caught, and onPostExecute picks onSuccess or onError by the result's type. The
 * three display settings do not travel in the result: doInBackground stores them in fields, and
 * onPostExecute reads them from there.
 */
package se.obvonia.android.mobitime.stoparea.Tasks;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.Table;
import se.obvonia.customui.listdata.StopAreaData;
import se.obvonia.util.ProtocolBufferInput;

/**
 * Loads a stop area's departures (the path passed to execute, "/cgi/mtc/sa?...") and hands them on
 * as a Table of StopAreaData, one line and destination a row, with the answer's display settings.
 */
public class FetchStopareaTimesTask extends AsyncTask<String, Void, Object> {
    public static final byte KEY_DEPARTURE = 1;
    public static final byte KEY_VIEW_TYPE = 2;
    public static final byte KEY_MINUTE_ROUNDING_TYPE = 3;
    public static final byte KEY_SHOW_MISSING_REALTIME = 4;

    public interface IOnDownloaded {
        void onSuccess(Table table, byte viewType, byte minuteRoundingType, boolean showMissingRealtime);
        void onError(Exception exception);
    }

    /**
     * Held weakly so that a pending task does not keep its caller alive; if the caller has been
     * collected, the result is dropped.
     */
    private final WeakReference<IOnDownloaded> callbackRef;
    private byte viewType;
    private byte minuteRoundingType;
    private boolean showMissingRealtime;

    public FetchStopareaTimesTask(IOnDownloaded callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            // params[0] is the request path. Any failure while loading or parsing is caught below
            // and becomes the result.
            ProtocolBufferInput input = new ProtocolBufferInput(XConnector.load(params[0]));
            viewType = (byte) input.getInt32(KEY_VIEW_TYPE, 0);
            minuteRoundingType = (byte) input.getInt32(KEY_MINUTE_ROUNDING_TYPE, 0);
            showMissingRealtime = input.getBoolean(KEY_SHOW_MISSING_REALTIME, false);

            // The departures come earliest first; each line and destination gets one row.
            Map<String, StopAreaData> rows = new LinkedHashMap<>();
            ProtocolBufferInput[] departures = input.getProtocolBufferInputArray(KEY_DEPARTURE);
            if (departures != null) {
                for (ProtocolBufferInput pbi : departures) {
                    StopAreaJourneyLink departure = new StopAreaJourneyLink(pbi);
                    // The newline keeps keys apart that plain joining would merge: line "1"
                    // towards "23" and line "12" towards "3" would both become "123".
                    String key = departure.lineNr + "\n" + departure.towards;
                    StopAreaData row = rows.get(key);
                    if (row == null) {
                        row = new StopAreaData(departure.lineNr, departure.towards);
                        rows.put(key, row);
                    }
                    row.departures.add(departure);
                }
            }
            Table table = new Table();
            // A LinkedHashMap keeps rows in the order of their first departure, so rows come out
            // ordered by their earliest departure.
            table.lines.addAll(rows.values());
            return table;
        } catch (Exception e) {
            // Returning the exception instead of throwing it lets onPostExecute hand it to onError
            // on the main thread.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        IOnDownloaded callback = callbackRef.get();
        // A cancelled task, or a callback that has been collected, gets neither call.
        if (isCancelled() || callback == null) return;
        if (result instanceof Table) {
            callback.onSuccess((Table) result, viewType, minuteRoundingType, showMissingRealtime);
        } else {
            callback.onError((Exception) result);
        }
    }
}
