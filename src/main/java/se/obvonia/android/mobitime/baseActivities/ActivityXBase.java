package se.obvonia.android.mobitime.baseActivities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * What crash logging knows of a screen: its toolbar title.
 */
public abstract class ActivityXBase extends AppCompatActivity {
    protected String toolbarTitle;

    /**
     * The title the screen set, or null when it set none.
     */
    public String getToolbarTitle() {
        return toolbarTitle;
    }
}
