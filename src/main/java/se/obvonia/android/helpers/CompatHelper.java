/*
 * Thin wrappers that get a fragment's context and fill a popup menu from a menu resource.
 */
package se.obvonia.android.helpers;

import android.content.Context;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

public class CompatHelper {
    public static Context getContext(Fragment fragment) {
        // Null while the fragment is not attached.
        return fragment.getContext();
    }

    public static void inflateMenu(PopupMenu popupMenu, int menuResId) {
        popupMenu.getMenuInflater().inflate(menuResId, popupMenu.getMenu());
    }
}
