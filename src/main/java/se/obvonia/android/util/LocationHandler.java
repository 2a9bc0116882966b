package se.obvonia.android.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * The device's location for the screen in front: onResume starts the updates (the caller holds the
 * location permission, else a SecurityException), onPause stops them, and each new fix goes to the
 * registered callback.
 */
public class LocationHandler implements LocationListener {
    private static final long MIN_TIME = 5000;
    private static final float MIN_DISTANCE = 10;

    public interface OnLocationChangedCallback {
        void OnNewLocation(Location location);
    }

    private static LocationHandler instance;

    private LocationManager locationManager;
    private OnLocationChangedCallback callback;

    public static synchronized LocationHandler getInstance() {
        if (instance == null) instance = new LocationHandler();
        return instance;
    }

    public void onResume(Activity activity) {
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider))
                locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
        }
    }

    public void onPause(Activity activity) {
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    public void setOnLocationChangedCallback(OnLocationChangedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLocationChanged(Location location) {
        OnLocationChangedCallback callback = this.callback;
        if (callback != null) callback.OnNewLocation(location);
    }
}
