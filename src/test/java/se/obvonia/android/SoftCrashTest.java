/*
 * Checks that SoftCrash passes logs, traces, custom keys, expected failures and the user id on to
 * FirebaseCrashlytics, reading the recorded userId, logs, customKeys and exceptions. It also
 * checks that nothing reaches Crashlytics in a process other than the app's own. The Crashlytics
 * instance is shared by all tests, so it is emptied before each one, and the process name that one
 * test changes is set back after each.
 */
package se.obvonia.android;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.main.MobiTimeApplication;

@RunWith(RobolectricTestRunner.class)
public class SoftCrashTest {
    private static final String APP_ID = "se.obvonia.android.mobitime.r.lts";
    private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Before
    public void clear() {
        crashlytics.userId = null;
        crashlytics.logs.clear();
        crashlytics.customKeys.clear();
        crashlytics.exceptions.clear();
    }

    @After
    public void resetProcessName() {
        ShadowApplication.setProcessName(APP_ID);
    }

    @Test
    public void logAndTraceReachCrashlyticsWithTheirTags() {
        // The manifest's application class is in force and is what SoftCrash reaches.
        assertSame(RuntimeEnvironment.getApplication(), MobiTimeApplication.instance);
        SoftCrash softCrash = SoftCrash.sharedInstance();
        assertSame(MobiTimeApplication.instance.getSoftCrash(), softCrash);

        ActivityX activity = Robolectric.buildActivity(ActivityX.class).create().get();
        // Each log entry is the tag, a slash and the text, as in "LOG/hello". A trace of an
        // activity is its class name with its toolbar title in brackets, and that title is the
        // class name until one is set. A trace of any other object is its class name alone.
        softCrash.log(SoftCrash.TAG.LOG, "hello");
        softCrash.logTrace(activity);
        activity.setToolbarTitle("Departures");
        softCrash.logTrace(activity);
        softCrash.logTrace("a string");
        assertEquals(Arrays.asList("LOG/hello", "PT/ActivityX(ActivityX)", "PT/ActivityX(Departures)", "PT/String"),
                crashlytics.logs);
    }

    @Test
    public void poolKeysCountFromTheSavedKeyAndWrap() {
        SoftCrash softCrash = SoftCrash.sharedInstance();
        // With no saved key the pool count starts at 1, and each value goes under
        // state_item_key_pool_ followed by its number.
        assertEquals(1, softCrash.setPoolValue("a"));
        assertEquals(2, softCrash.setPoolValue("b"));
        assertEquals("b", crashlytics.customKeys.get("state_item_key_pool_2"));
        // A new instance (a restarted process) goes on after the saved key.
        assertEquals(3, new SoftCrash().setPoolValue("c"));

        // Saving 98 as the last key makes the next key 99 and the one after it wrap to 0, so pool
        // numbers cycle through 0 to 99.
        MobiTimeApplication.instance.getSharedPreferences("SoftCrash", Context.MODE_PRIVATE).edit().putInt("lastPoolKey", 98).commit();
        SoftCrash restarted = new SoftCrash();
        assertEquals(99, restarted.setPoolValue("d"));
        assertEquals(0, restarted.setPoolValue("e"));
        assertEquals("e", crashlytics.customKeys.get("state_item_key_pool_0"));

        softCrash.setValue("v", SoftCrash.KEYS.STATE_ITEM_AC);
        assertEquals("v", crashlytics.customKeys.get("state_item_ac"));
    }

    @Test
    public void expectRecordsOnlyWhenTrue() {
        SoftCrash softCrash = SoftCrash.sharedInstance();
        SoftCrashExpection failed = new SoftCrashExpection("failed");
        // A false condition records neither the exception nor the message.
        softCrash.expect(false, failed, "not logged");
        softCrash.expect(false, failed);
        assertTrue(crashlytics.exceptions.isEmpty());
        assertTrue(crashlytics.logs.isEmpty());

        softCrash.expect(true, failed, "went wrong");
        softCrash.expect(true, failed);
        // Only the call that has a message logs it, under EXP, but both true calls record the
        // exception.
        assertEquals(Arrays.asList("EXP/went wrong"), crashlytics.logs);
        assertEquals(Arrays.asList(failed, failed), crashlytics.exceptions);

        SoftCrash.setupCrashHandler("user-7");
        assertEquals("user-7", crashlytics.userId);
    }

    @Test
    public void otherProcessesReachNothing() {
        // A process name with a colon part after the app id is another process of the app, and
        // every call below must leave Crashlytics untouched there.
        ShadowApplication.setProcessName(APP_ID + ":remote");
        SoftCrash softCrash = SoftCrash.sharedInstance();
        SoftCrash.setupCrashHandler("user-7");
        softCrash.log(SoftCrash.TAG.LOG, "hello");
        softCrash.logTrace("a string");
        softCrash.setPoolValue("a");
        softCrash.setValue("v", SoftCrash.KEYS.STATE_ITEM_AC);
        softCrash.expect(true, new SoftCrashExpection("failed"), "went wrong");
        assertNull(crashlytics.userId);
        assertTrue(crashlytics.logs.isEmpty());
        assertTrue(crashlytics.customKeys.isEmpty());
        assertTrue(crashlytics.exceptions.isEmpty());
    }
}
