package se.obvonia.android.helpers;

import android.view.View;

/**
 * Gives views a content description that UI test runs find them by.
 */
public class RunSafe {
    public static void setDebugContentDescription(int stringResId, View view) {
        setDebugContentDescription(view.getContext().getString(stringResId), view);
    }

    public static void setDebugContentDescription(String description, View view) {
        view.setContentDescription(description);
    }
}
