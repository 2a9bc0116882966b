package se.obvonia.android.helpers;

import android.util.Log;

/**
 * Debug logging to the Android log.
 */
public class LogUtils {
    private static final String TAG = "MobiTime";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Logs the method that called this one.
     */
    public static void print_trace() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // [0] is getStackTrace, [1] this method, [2] its caller
        if (trace.length > 2) Log.d(TAG, trace[2].toString());
    }
}
