package se.obvonia.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import se.obvonia.android.mobitime.baseActivities.ActivityXBase;
import se.obvonia.android.mobitime.main.MobiTimeApplication;

/*
 * Class for simple logging and expection handling
 */
public class SoftCrash {
    public enum TAG {
        LOG {
            @Override
            public String getString() {
                return "LOG";
            }
        },
        EXPECT {
            @Override
            public String getString() {
                return "EXP";
            }
        },
        PRINT_TRACE {
            @Override
            public String getString() {
                return "PT";
            }
        };

        public abstract String getString();
    }

    public enum KEYS {
        STATE_ITEM_AC {
            @Override
            public String getString() {
                return "state_item_ac";
            }
        },
        STATE_ITEM_CONTEXT {
            @Override
            public String getString() {
                return "state_item_context";
            }
        },
        STATE_ITEM_KEY_POOL {
            @Override
            public String getString() {
                return "state_item_key_pool";
            }
        };

        public abstract String getString();
    }

    /**
     * Keys stay in the range [0, 100); widening this makes more pool slots before wrapping.
     */
    private final int POOL_KEY_LIMIT = 100;  // poolKeys have values between [0, POOL_KEY_LIMIT)
    private final String LAST_POOL_KEY = "lastPoolKey";
    private int lastPoolKey = Integer.MAX_VALUE;

    /*
     * Set the user identifier used for crash reports
     */
    public static void setupCrashHandler(String userID) {
        // If we are not in the main process - stop here
        if (!"se.obvonia.android.mobitime.r.lts".equals(Application.getProcessName())) {
            // Crash reporting only runs in the main process; every other process returns without
            // touching Crashlytics.
            return;
        }

        // Set user identifier
        FirebaseCrashlytics.getInstance().setUserId(userID);
    }

    public static SoftCrash sharedInstance() {
        // This depends on MobiTimeApplication.instance being set; it is one instance for the whole
        // app.
        return MobiTimeApplication.instance.getSoftCrash();
    }

    /*
     * Log a message with a tag prefix
     */
    public void log(TAG tag, String message) {
        logWithTag(tag.getString(), message);
    }

    /*
     * Log the class name of the given object. Activities also get their toolbar title for easier lookup.
     */
    public void logTrace(Object object) {
        // A null object logs nothing at all.
        if (object == null) return;
        String message;
        String tag = TAG.PRINT_TRACE.getString();
        if (object instanceof ActivityXBase) {
            String title = ((ActivityXBase) object).getToolbarTitle();
            // An activity with no toolbar title is logged as "ActivityX" so the message never
            // holds "null".
            if (title == null) title = "ActivityX";

            // For example, "MainActivity(Departures)", logged as "PT/MainActivity(Departures)".
            message = String.format("%s(%s)", object.getClass().getSimpleName(), title);
        } else {
            message = object.getClass().getSimpleName();
        }

        logWithTag(tag, message);
    }

    /*
     * Set a string with a given key in a pool of strings.
     *
     * Return the pool key used, in the range [0, POOL_KEY_LIMIT).
     */
    public int setPoolValue(String val) {
        // The lock keeps choosing the key and writing its value together, so two concurrent
        // callers never get the same slot.
        synchronized (this) {
            // Get the next key to the pool
            int poolKey = nextPoolKey();

            // Pool entries are stored under "state_item_key_pool_<n>", for example
            // "state_item_key_pool_7" for key 7.
            setStringForKey(String.format("%s_%d", KEYS.STATE_ITEM_KEY_POOL.getString(), poolKey), val);
            return poolKey;
        }
    }

    /*
     * Set a string WITHOUT a poolKey
     */
    public void setValue(String val, KEYS key) {
        setStringForKey(key.getString(), val);
    }

    /*
     * Log and handle an expectation.
     */
    public void expect(boolean crashExpr, SoftCrashExpection expection) {
        expect(crashExpr, expection, null);
    }

    public void expect(boolean crashExpr, SoftCrashExpection expection, String message) {
        // The exception is only recorded when crashExpr is true; a message with a false expression
        // is not logged.
        if (crashExpr) {
            if (message != null) {
                logWithTag(TAG.EXPECT.getString(), message);
            }
            exception(expection);
        }
    }

    /*
     * Send an exception
     */
    public void exception(Throwable t) {
        softCrash(t);
    }

    /* ----
     * Private
     * ----
     */
    // ---
    // "Bottom line" methods. All other methods will use these.
    // ---

    // Call this method to log a message
    private void logWithTag(String tag, String message) {
        // If we are not in the main process - stop here
        if (!"se.obvonia.android.mobitime.r.lts".equals(Application.getProcessName())) return;

        // Log a message with tag prefix
        FirebaseCrashlytics.getInstance().log(String.format("%s/%s", tag, message));
    }

    // Use this method to set any key-value pair. See enum KEYS
    private void setStringForKey(String key, String val) {
        // If we are not in the main process - stop here
        if (!"se.obvonia.android.mobitime.r.lts".equals(Application.getProcessName())) return;

        FirebaseCrashlytics.getInstance().setCustomKey(key, val);
    }

    // This method is called when we crash *softly*
    private void softCrash(Throwable t) {
        // If we are not in the main process - stop here
        if (!"se.obvonia.android.mobitime.r.lts".equals(Application.getProcessName())) return;

        FirebaseCrashlytics.getInstance().recordException(t);
    }

    // ---
    // Help methods
    // ---

    // Return the next key for us to use in the pool. This will increase over time and 
    // continously turn back to zero
    private synchronized int nextPoolKey() {
        int key = this.lastPoolKey;

        if (key == Integer.MAX_VALUE) {
            // Integer.MAX_VALUE marks "not loaded yet", so the stored key is read only once per
            // process; it can never be a real key because keys stay below POOL_KEY_LIMIT.
            SharedPreferences prefs = MobiTimeApplication.instance.getApplicationContext().getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE);
            // First time! Get the last value from prefs
            key = prefs.getInt(LAST_POOL_KEY, 0) + 1;

            // A stored value of 99 or more gives a key of at least 100, so it wraps to 0; an
            // absent pref gives 0 + 1 = 1 as the first key.
            if (key >= POOL_KEY_LIMIT) key = 0;
        } else {
            // Keys cycle 0..99 and then reuse slot 0, so the pool holds at most the last 100
            // values and older entries get overwritten.
            if (++key >= POOL_KEY_LIMIT) key = 0;
        }

        this.lastPoolKey = key;

        // Save key
        SharedPreferences prefs = MobiTimeApplication.instance.getApplicationContext().getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE);
        // The key is saved on every call so a restarted process continues after the last used slot
        // instead of overwriting recent entries from slot 1.
        prefs.edit().putInt(this.LAST_POOL_KEY, this.lastPoolKey).apply();

        return key;
    }
}
