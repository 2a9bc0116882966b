/*
 * Each NAME maps to its own preferences file, "pbdb_" plus the constant's name, e.g. pbdb_GLOBAL.
 * Puts collect in one shared editor until commit writes them.
 */
package se.obvonia.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A small key-value store kept in the app's private preferences; puts are written by commit().
 */
public class PbDB {
    public enum NAME {
        GLOBAL
    }

    private final SharedPreferences preferences;
    /**
     * Null until the first put and again after commit. getString does not see puts that are not
     * committed yet.
     */
    private SharedPreferences.Editor editor;

    public PbDB(Context context, NAME name) {
        preferences = context.getSharedPreferences("pbdb_" + name.name(), Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public void putString(String key, String value) {
        if (editor == null) editor = preferences.edit();
        editor.putString(key, value);
    }

    public void commit() {
        if (editor != null) {
            // A synchronous write. Dropping the editor makes the next put start a fresh batch.
            editor.commit();
            editor = null;
        }
    }
}
