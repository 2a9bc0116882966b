package se.obvonia.android.mobitime.stoparea.Helpers;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;

import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.util.XAnimationUtils;

/**
 * Shows a street view panorama over a screen's container (a back stack entry, so onBackPressed
 * takes it away again). The activity is the OnStreetViewPanoramaReadyCallback that places it.
 * Needs Google Play services: callers show street view only where GooglePlayHelper.isAvailable.
 */
public class StreetViewHelper {
    public static final String TAG = "StreetViewHelper.tag";

    public static void showStreetView(Activity activity, boolean animate) {
        showStreetView(R.id.container, activity, animate);
    }

    public static void showStreetView(int containerId, Activity activity, boolean animate) {
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        SupportStreetViewPanoramaFragment fragment = SupportStreetViewPanoramaFragment.newInstance();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animate) XAnimationUtils.setFlipLeftAnimation(transaction);
        transaction.add(containerId, fragment, TAG).addToBackStack(TAG);
        TransactionCommitHelper.commit(fragmentManager, transaction);
        fragment.getStreetViewPanoramaAsync((OnStreetViewPanoramaReadyCallback) activity);
    }

    public static void onBackPressed(Activity activity) {
        ((FragmentActivity) activity).getSupportFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
