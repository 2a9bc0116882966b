package se.obvonia.android.helpers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Background work, the UI thread, and the loading animation over a screen's content.
 */
public class Async {
    private static final String LOADING_TAG = "loading_animation";

    public static void startWithRunnable(Runnable runnable) {
        new Thread(runnable).start();
    }

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Shows a spinner in the middle of the activity's content, adding it the first time. Callable
     * from any thread: the views are changed on the UI thread.
     */
    public static void startLoadingAnimation(final Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(() -> startLoadingAnimation(activity));
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        View loading = content.findViewWithTag(LOADING_TAG);
        if (loading == null) {
            loading = new ProgressBar(activity);
            loading.setTag(LOADING_TAG);
            content.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        loading.setVisibility(View.VISIBLE);
        loading.bringToFront();
    }

    public static void stopLoadingAnimation(final Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(() -> stopLoadingAnimation(activity));
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        View loading = content.findViewWithTag(LOADING_TAG);
        if (loading != null) loading.setVisibility(View.GONE);
    }
}
