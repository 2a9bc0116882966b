package se.obvonia.android.mobitime.main;

import android.app.Application;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import de.greenrobot.event.EventBus;
import se.obvonia.android.SoftCrash;
import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.Language.Language;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;

/**
 * The application: crash logging, the region list, loaded from the server once at start, and the
 * language of the texts.
 */
public class MobiTimeApplication extends Application {
    public static final String REGIONS_PATH = "/cgi/mtc/regions";
    /** The saved language code, in ActivityX.PREFS_FILE (ToolsActivity saves it). */
    public static final String KEY_LANGUAGE = "key_language";

    public static MobiTimeApplication instance;

    private SoftCrash softCrash;
    private volatile List<Region> regions;
    private volatile String languageCode;
    private volatile Language texts;

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        SoftCrash.setupCrashHandler(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    loadRegions();
                } catch (Exception e) {
                    LogUtils.d("MobiTimeApplication", "Regions not loaded: " + e);
                }
            }
        });
    }

    public synchronized SoftCrash getSoftCrash() {
        if (softCrash == null) softCrash = new SoftCrash();
        return softCrash;
    }

    /**
     * The region list, or null while it is not loaded.
     */
    public List<Region> getRegions() {
        return regions;
    }

    /**
     * Loads the region list from the server (not on the UI thread), keeps it and posts
     * NewRegionsFetchedEvent.
     */
    public List<Region> loadRegions() throws IOException {
        ProtocolBufferInput[] items = new ProtocolBufferInput(XConnector.load(REGIONS_PATH)).getProtocolBufferInputArray(Region.KEY_REGIONS);
        List<Region> list = new ArrayList<Region>();
        if (items != null) {
            for (ProtocolBufferInput item : items) list.add(new Region(item));
        }
        regions = list;
        EventBus.getDefault().post(new NewRegionsFetchedEvent(list));
        return list;
    }

    /**
     * Text number index of the texts' table: the downloaded text tr_&lt;table&gt;_&lt;index&gt; (see Language),
     * else the app's string of that name, else the number.
     */
    public String resolveString(int table, int index) {
        Language language = texts;
        String text = (language != null ? language : new Language(null)).get("tr_" + table + "_" + index);
        return text != null ? text : Integer.toString(index);
    }

    /** The downloaded texts of the current language (set by Language), read by resolveString. */
    public void setTexts(Language language) {
        texts = language;
    }

    /** Languages the app offers: codes and their names, in the same order. */
    public static String[] getSupportedLanguagesCodes() {
        return new String[]{"en", "sv"};
    }

    public static String[] getSupportedLanguagesNames() {
        return new String[]{"English", "Svenska"};
    }

    /** Sets the language of the app's texts; texts downloaded for another language no longer count. */
    public static void setLanguage(String code) {
        if (!code.equals(instance.languageCode))
            instance.texts = null;
        instance.languageCode = code;
    }

    /**
     * The current language code: the one set, else the saved one (key_language), else the device's
     * when the app offers it, else the first offered; it becomes the one set.
     */
    public String getLanguageCodeAndSetIfNotSet() {
        if (languageCode == null) {
            String code = getSharedPreferences(ActivityX.PREFS_FILE, MODE_PRIVATE).getString(KEY_LANGUAGE, null);
            if (code == null) {
                code = getSupportedLanguagesCodes()[0];
                for (String supported : getSupportedLanguagesCodes()) {
                    if (supported.equals(Locale.getDefault().getLanguage())) code = supported;
                }
            }
            setLanguage(code);
        }
        return languageCode;
    }
}
