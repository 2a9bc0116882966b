package se.obvonia.android.mobitime.Language;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ByteArrayInput;

/**
 * The app's texts in the chosen language as downloaded from the server: the resource file named by
 * getResourceID(), UTF-8 lines {@code tr_<table>_<index>=<text>} ('#' starts a comment line). A text
 * that is not downloaded is the app's own string of that name. Downloaded texts become the
 * application's texts, which MobiTimeApplication.resolveString reads too.
 */
public class Language {
    private final Map<String, String> texts = new HashMap<>();

    /**
     * @param texts the downloaded file, or null to use the app's own strings only
     */
    public Language(byte[] texts) {
        if (texts != null) {
            for (String line : ByteArrayInput.getString(texts).split("\r?\n")) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#"))
                    this.texts.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            MobiTimeApplication.instance.setTexts(this);
        }
    }

    /**
     * The file name of the texts of the current language, e.g. "texts_en.txt".
     */
    public static String getResourceID() {
        return "texts_" + MobiTimeApplication.instance.getLanguageCodeAndSetIfNotSet() + ".txt";
    }

    /**
     * The downloaded text of the string resource, else the app's own.
     */
    public String get(int stringResId) {
        MobiTimeApplication app = MobiTimeApplication.instance;
        String text = texts.get(app.getResources().getResourceEntryName(stringResId));
        return text != null ? text : app.getString(stringResId);
    }

    /**
     * The downloaded text of the given name (e.g. "tr_18_1"), else the app's own string of that
     * name, else null.
     */
    public String get(String name) {
        String text = texts.get(name);
        if (text != null)
            return text;
        MobiTimeApplication app = MobiTimeApplication.instance;
        Resources resources = app.getResources();
        int id = resources.getIdentifier(name, "string", app.getPackageName());
        return id != 0 ? resources.getString(id) : null;
    }
}
