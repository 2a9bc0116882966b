/*
 * Gives every screen its region and shared helpers. onCreate picks the region id from the
 * key_region_id extra, else from the key_region extra, else from the id saved in pref_file_main,
 * then saves it back. It falls back to getRegion() for the region object when no extra came, and
 * getRegion prefers the application's loaded list entry with that id. showRows runs a Callable
 * through Async off the UI thread and posts its rows back only while the screen is alive. The
 * location callback waits in a field between askForCoarseLocationPermission and
 * onRequestPermissionsResult.
 */
package se.obvonia.android.mobitime.baseActivities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import se.obvonia.android.SoftCrash;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Helpers.TicketBlobbServiceHelper;

/**
 * Base of every screen: its region (from the key_region_id / key_region extras, else the last one
 * used), toolbar title, loading animation, dialogs, preferences and the location permission.
 */
public class ActivityX extends ActivityXBase {
    public static final String PREFS_FILE = "pref_file_main";
    public static final String KEY_REGION_ID = "key_region_id";
    public static final String KEY_REGION = "key_region";
    private static final int REQUEST_LOCATION_PERMISSION = 1001;

    public int region_id;
    /** The key_region extra; getRegion() gives the loaded list's copy when there is one. */
    public Region region;
    public TicketBlobbServiceHelper ticketBlobbServiceHelper;

    private PermissionHelper.IOnLocationPermissionGranted locationPermissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        region = (Region) intent.getSerializableExtra(KEY_REGION);
        // The id is kept as text by saveToPreferences, so it is parsed back; with nothing saved
        // the default "0" gives region 0.
        int savedRegionId = Integer.parseInt(getSharedPreferences(PREFS_FILE, MODE_PRIVATE).getString(KEY_REGION_ID, "0"));
        // An explicit id extra wins, then the id of the region extra, then the saved id; e.g. no
        // id extra, a region extra with regionId 7 and 3 saved gives 7.
        region_id = intent.getIntExtra(KEY_REGION_ID, region != null ? region.regionId : savedRegionId);
        // Saving the chosen id makes it the default for the next screen opened without extras.
        saveToPreferences(this, PREFS_FILE, KEY_REGION_ID, Integer.toString(region_id));
        // Only done when no region extra came, so an extra region is kept as the field even if the
        // list holds another copy; with no list entry for the id the field stays null.
        if (region == null) region = getRegion();
        ticketBlobbServiceHelper = new TicketBlobbServiceHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SoftCrash.sharedInstance().logTrace(this);
    }

    @Override
    public void finish() {
        super.finish();
        // The hook runs after super.finish() because a transition override only applies to a
        // finish it follows.
        onCloseActivity();
    }

    /**
     * Called when the screen closes; a screen sets its closing transition here.
     */
    public void onCloseActivity() {
    }

    public void startActivityOverride(Intent intent) {
        startActivity(intent);
        // The override must come right after startActivity to apply to this launch.
        overridePendingTransition(R.anim.activity_half_from_bottom, R.anim.activity_stay);
    }

    public Region getRegion() {
        // The application's list is searched first so its copy wins; the stored region is only the
        // fallback when the list is null or has no entry with region_id.
        Region found = findRegion(MobiTimeApplication.instance.getRegions(), region_id);
        return found != null ? found : region;
    }

    public int getRegionID() {
        return region_id;
    }

    /**
     * Linear search returning the first match, or null for a null list or no match.
     */
    public static Region findRegion(List<Region> regions, int regionId) {
        if (regions != null) {
            for (Region r : regions) {
                if (r.regionId == regionId) return r;
            }
        }
        return null;
    }

    public static boolean regionHasFeature(int features, int feature) {
        // Any shared bit counts; e.g. features 0b0110 with feature 0b0010 gives true, with feature
        // 0b1000 gives false.
        return (features & feature) != 0;
    }

    /**
     * The region's colour at the given index of its colour table.
     */
    public int getRegionColor(int index, XFragment.IXFragmentCallbacks.EColoring coloring) {
        return getRegion().colors[index];
    }

    public static int getDialogThemeID(int regionId) {
        return R.style.DialogTheme;
    }

    /**
     * Shows the item's title in the given colour.
     */
    public static void brandMenuItem(MenuItem item, int color) {
        SpannableString title = new SpannableString(item.getTitle());
        title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
        item.setTitle(title);
    }

    public void setToolbarTitle(String title) {
        // Kept in the base class field so getToolbarTitle can report it even when there is no
        // action bar.
        toolbarTitle = title;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(title);
    }

    public void setToolbarTitle(int stringResId) {
        setToolbarTitle(getString(stringResId));
    }

    public void startLoadingAnimation() {
        Async.startLoadingAnimation(this);
    }

    public void stopLoadingAnimation() {
        Async.stopLoadingAnimation(this);
    }

    /**
     * Shows the rows that rows makes off the UI thread in the screen's list (android:id/list), with the
     * loading animation meanwhile; an error is shown as the one row.
     */
    protected void showRows(final Callable<List<String>> rows) {
        // Looked up on the calling thread before the work starts, and captured by the UI callback.
        final ListView list = findViewById(android.R.id.list);
        startLoadingAnimation();
        // The Callable runs on Async's worker; an exception it throws becomes a single row holding
        // the error text instead of propagating.
        Async.startWithRunnable(() -> {
            List<String> shown;
            try {
                shown = rows.call();
            } catch (Exception e) {
                shown = Collections.singletonList(DialogMessages.getErrorMessage(e));
            }
            final List<String> result = shown;
            // The adapter must be set on the UI thread; if the screen was finished or destroyed
            // meanwhile, the rows are dropped.
            Async.runOnUiThread(() -> {
                if (isActivityDestoyedOrFinishing()) return;
                stopLoadingAnimation();
                list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, result));
            });
        });
    }

    public void onInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    public boolean isActivityDestoyedOrFinishing() {
        return isDestroyed() || isFinishing();
    }

    public static void showDialog(Activity activity, String message) {
        showDialog(activity, null, message);
    }

    /**
     * Shows a message with an OK button; may be called from any thread.
     */
    public static void showDialog(final Activity activity, final String title, final String message) {
        // Posted to the UI thread so worker threads may call it; the finishing check runs at show
        // time, since the screen may close between the post and the run.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                        .setPositiveButton(R.string.tr_0_0, null).show();
            }
        });
    }

    /**
     * Calls back at once when location may be used, else asks for it (telling why first, when the
     * user has refused before) and calls back when it is granted.
     */
    public void askForCoarseLocationPermission(PermissionHelper.IOnLocationPermissionGranted callback, String message) {
        // Already granted: the callback runs at once and nothing is stored.
        if (PermissionHelper.canAccessLocation(this)) {
            callback.onLocationPermissionGranted();
            return;
        }
        // Stored for onRequestPermissionsResult; a later call replaces it, so only the latest
        // callback is answered.
        locationPermissionCallback = callback;
        // True after an earlier refusal; the message is shown first and the system request is made
        // only when OK is tapped.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            new AlertDialog.Builder(this).setMessage(message)
                    .setPositiveButton(R.string.tr_0_0, (dialog, which) -> requestLocationPermission()).show();
        } else {
            requestLocationPermission();
        }
    }

    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this screen's request code with a grant in the first result calls back; a refusal
        // or an empty result, as from a cancelled request, calls nothing.
        if (requestCode == REQUEST_LOCATION_PERMISSION && locationPermissionCallback != null
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationPermissionCallback.onLocationPermissionGranted();
        }
    }

    public void saveToPrefs(String key, boolean value) {
        // apply() writes to disk in the background; the new value is readable from the preferences
        // at once.
        getSharedPreferences(PREFS_FILE, MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static void saveToPreferences(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * The list's first visible row (x) and that row's offset from the top (y).
     */
    public static Point getScrollPosition(ListView list) {
        View first = list.getChildAt(0);
        // x is the adapter position of the first visible row, y its top minus the top padding, 0
        // or negative when partly scrolled off; e.g. row 5 scrolled 30 px up gives (5, -30), and
        // an empty list gives y 0.
        return new Point(list.getFirstVisiblePosition(), first == null ? 0 : first.getTop() - list.getPaddingTop());
    }

    public static void restoreScrollPositionDirectly(ListView list, int position, int top) {
        // Pairs with getScrollPosition: pass its x as position and its y as top to return to the
        // same spot.
        list.setSelectionFromTop(position, top);
    }
}
