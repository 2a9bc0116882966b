/*
 * Checks whether the app may use the device's location.
 */
package se.obvonia.android.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionHelper {
    public interface IOnLocationPermissionGranted {
        void onLocationPermissionGranted();
    }

    public static boolean canAccessLocation(Context context) {
        // Either grant is enough, e.g. fine denied but coarse granted returns true.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
