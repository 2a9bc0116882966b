/*
 * Shows the departures of one line at a stop area, with a menu for reloading and icon help, and
 * passes the user on to a large map, street view or a deviations screen. The currentFragment field
 * holds the view state (LIST, MAP or STREET_VIEW); the options menu and the back button both read
 * it. Callbacks from the hosted fragments set it, and so do the street view and back handlers. The
 * details fragment is always found by the tag "StopAreaDetailsFragment.tag", so lookups of that
 * tag by reload and the large map depend on createListFragment having run. Location updates start
 * once permission is granted and stop in onPause.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.ArrayList;

import se.obvonia.android.dialogfragments.IconDescriptionDialogFragment;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsMapFragment;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaDetailsFragment;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaFragment;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaMapFragment;
import se.obvonia.android.mobitime.stoparea.Helpers.StreetViewHelper;
import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.util.XAnimationUtils;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

/**
 * Activity showing next departures
 */
public class StopAreaDetailsActivity extends ActivityX implements XFragment.IXFragmentCallbacks, StopAreaDetailsFragment.IOnAction,
        JourneyDetailsMapFragment.IMapTypeChangeListener, OnStreetViewPanoramaReadyCallback,
        LocationHandler.OnLocationChangedCallback, PermissionHelper.IOnLocationPermissionGranted {

    /**
     * View state that picks the menu and the back behaviour. It is null only until onCreate calls
     * createListFragment, which sets it to LIST.
     */
    private StopAreaActivity.EFRAGMENT currentFragment;
    /**
     * Time in milliseconds of the last accepted reload. It starts at 0, so the first reload is
     * always accepted.
     */
    private long lastRefresh;
    /**
     * Where street view is opened. It is kept across recreation through the saved instance state,
     * so a rebuilt panorama can go back to the same spot.
     */
    private LatLng streetViewPosition;
    /**
     * Time of the last location fix that was acted on. Fixes less than 10 seconds newer than this
     * are dropped.
     */
    private long lastLocationTime;
    public static boolean hasPoints;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout_for_list);
        ButterKnife.bind(this);

        hasPoints = true;

        if (null != savedInstanceState) {
            // Restore the street view position saved in onSaveInstanceState under the same key.
            streetViewPosition = savedInstanceState.getParcelable("key_streetview_pos");
        }

        Intent intent = getIntent();

        setToolbarTitle(intent.getStringExtra("key_line_nr") + " " + intent.getStringExtra("key_line_name"));

        // Always starts in the list state without animation and with no preselected departure,
        // even after recreation.
        createListFragment(false, null);

        // The string is the rationale shown with the coarse location request. If the request is
        // granted, onLocationPermissionGranted starts location updates.
        askForCoarseLocationPermission(this, getString(R.string.tr_16_737));

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("key_streetview_pos", streetViewPosition);
    }

    private void createListFragment(boolean animate, String selectedDeparture) {
        // If a map fragment is still attached under its tag, it is whitened before the list
        // fragment replaces the container's content.
        StopAreaMapFragment mapFragment = (StopAreaMapFragment) getSupportFragmentManager().findFragmentByTag("StopAreaMapFragment.tag");
        if (mapFragment != null) {
            mapFragment.makeMapViewWhite();
        }

        currentFragment = StopAreaActivity.EFRAGMENT.LIST;

        Intent intent = getIntent();

        Fragment fragment = new StopAreaDetailsFragment();
        Bundle params = new Bundle();

        // The arguments mix values from this activity (region, header colour) with the stop area
        // and line extras that started it.
        params.putInt("key_region_id", getRegionID());
        params.putSerializable("key_region", getRegion());
        params.putSerializable("key_stoparea", intent.getSerializableExtra("key_stoparea"));
        params.putString("key_linedesc", intent.getStringExtra("key_line_nr"));
        params.putString("key_line_name", intent.getStringExtra("key_line_name"));
        params.putInt("key_headertextcolor", getRegionColor(23, XFragment.IXFragmentCallbacks.EColoring.NORMAL));
        // Null when the list is built in onCreate. When coming back from the map state, it holds
        // the departure of the vehicle picked there.
        params.putString("key_selected_departure", selectedDeparture);

        fragment.setArguments(params);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            XAnimationUtils.setFlipLeftAnimation(fragmentTransaction);
        }
        // The tag is the one that the reload and large map code later look up.
        fragmentTransaction.replace(R.id.container, fragment, "StopAreaDetailsFragment.tag");
        TransactionCommitHelper.commit(getSupportFragmentManager(), fragmentTransaction);

        // Rebuilds the menu because the state is now LIST, which makes onCreateOptionsMenu add the
        // info and reload items.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retValue = super.onCreateOptionsMenu(menu);

        // Only the list state gets the info and reload items. Other states keep whatever the base
        // class adds.
        if (StopAreaActivity.EFRAGMENT.LIST.equals(currentFragment)) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_info_reload, menu);
            MenuItem menuInfo = menu.findItem(R.id.menu_help);
            menuInfo.setTitle(getString(R.string.tr_16_603));
            ActivityX.brandMenuItem(menuInfo, getRegionColor(23, XFragment.IXFragmentCallbacks.EColoring.NORMAL));
            retValue = true;
        }

        return retValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_help:
                onShowInformation();
                return true;
            case R.id.menu_reload_reload:
                long currentTime = System.currentTimeMillis();
                // Example: a reload at 12000 ms followed by a tap at 15000 ms gives an elapsed
                // time of 3000. Since 5000 - 3000 > 0, the tap only shows the toast, and
                // lastRefresh keeps its old value.
                long timeElapsed = currentTime - lastRefresh;

                // Allow a reload at most every 5 seconds
                if (5000 - timeElapsed <= 0) {
                    lastRefresh = currentTime;

                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("StopAreaDetailsFragment.tag");
                    // The instanceof check also skips the refresh when no fragment is found under
                    // the tag.
                    if ((fragment instanceof StopAreaDetailsFragment)) {
                        StopAreaDetailsFragment stopAreaDetailsFragment = (StopAreaDetailsFragment) fragment;
                        stopAreaDetailsFragment.onRefresh();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.tr_16_471), Toast.LENGTH_SHORT).show();
                }
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onShowInformation() {
        Region region = getRegion();

        // The list mixes parsed legend rows with single-element string arrays. The dialog receives
        // both through the Object list.
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(StopAreaActivity.parseString(getString(R.string.tr_16_425)));
        list.add(StopAreaActivity.parseString(getString(R.string.tr_16_426)));
        list.add(StopAreaActivity.parseString(getString(R.string.tr_16_427)));
        list.add(StopAreaActivity.parseString(getString(R.string.tr_16_428)));
        list.add(StopAreaActivity.parseString(getString(R.string.tr_16_429)));
        list.add(StopAreaActivity.parseString(getString(R.string.tr_16_455)));
        list.add(new String[]{getString(R.string.tr_16_489)});
        // The seven vehicle map legend rows are added only when the region's featuresVehicleMap
        // value is above zero.
        if (region.featuresVehicleMap > 0) {
            list.add(new String[]{getString(R.string.tr_16_486)});
            list.add(new String[]{getString(R.string.tr_16_483)});
            list.add(new String[]{getString(R.string.tr_16_484)});
            list.add(new String[]{getString(R.string.tr_16_485)});
            list.add(new String[]{getString(R.string.tr_16_487)});
            list.add(new String[]{getString(R.string.tr_16_488)});
            list.add(new String[]{getString(R.string.tr_16_482)});
        }

        IconDescriptionDialogFragment dialogFragment = new IconDescriptionDialogFragment(getString(R.string.tr_16_603),
                StopAreaFragment.viewType, list, getString(R.string.tr_0_0));

        dialogFragment.show(getSupportFragmentManager(), "icon_description_dialog");
    }

    /**
     * Builds a text describing how old the vehicle's position is. Up to 15 s it is one fixed
     * string, up to 59 s it is seconds rounded to tens, and past that a prefix plus the formatted
     * time. A null vehicle gives an empty string.
     */
    public static String getUpdatedText(Vehicle vehicle) {
        String retValue = "";

        if (vehicle != null) {
            long timeNow = XUtils.getTime();
            long timeDiff = timeNow - vehicle.time;
            if (timeDiff <= 15000) {
                retValue = MobiTimeApplication.instance.getString(R.string.tr_16_475);
            } else if (timeDiff > 15000 && timeDiff <= 59000) {
                // Seconds rounded to the nearest ten
                long timeDiffSeconds = timeDiff / 1000;
                // Example: 34500 ms gives 34 s, and 3.4 rounds to 3, so 30 is shown. At the 59000
                // ms edge, 5.9 rounds to 6, so 60 is shown.
                double timeDiffRounded = Math.round(((double) timeDiffSeconds) / 10);
                int secondsToPresent = ((int) timeDiffRounded) * 10;
                retValue = String.format(MobiTimeApplication.instance.getString(R.string.tr_16_474), secondsToPresent);
            } else {
                retValue = MobiTimeApplication.instance.getString(R.string.tr_16_183) + " " + StringUtils.dateToText(vehicle.time, 12);
            }
        }

        return retValue;
    }

    /**
     * Joins the line name and its destination with a space. A null vehicle gives an empty string.
     */
    public static String getLineName(Vehicle vehicle) {
        String retValue = "";

        if (vehicle != null) {
            retValue = vehicle.lineName + " " + vehicle.lineTowards;
        }

        return retValue;
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        stopLoadingAnimation();

        // The listener is set before setPosition, so the position change made below is also
        // checked.
        streetViewPanorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
            @Override
            public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation) {
                // A null location or null links means no panorama was found. The state goes back
                // to MAP, street view closes, and the map fragment is told, the same as a back
                // press.
                if (streetViewPanoramaLocation == null || streetViewPanoramaLocation.links == null) {
                    currentFragment = StopAreaActivity.EFRAGMENT.MAP;
                    Toast.makeText(StopAreaDetailsActivity.this, R.string.tr_16_746, Toast.LENGTH_SHORT)
                            .show();
                    StreetViewHelper.onBackPressed(StopAreaDetailsActivity.this);
                    onReturnFromStreetView();
                }
            }
        });

        streetViewPanorama.setPosition(streetViewPosition);
    }

    /**
     * Tells the map fragment, if one is attached under its tag, that street view has closed.
     */
    private void onReturnFromStreetView() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("StopAreaMapFragment.tag");
        if (fragment instanceof StopAreaMapFragment) {
            StopAreaMapFragment stopAreaMapFragment = (StopAreaMapFragment) fragment;
            stopAreaMapFragment.onReturnFromStreetView();
        }
    }

    @Override
    public void onShowStreetView(LatLng position) {
        startLoadingAnimation();
        currentFragment = StopAreaActivity.EFRAGMENT.STREET_VIEW;
        streetViewPosition = position;
        // Records the position first, because onStreetViewPanoramaReady reads streetViewPosition
        // when the panorama becomes ready. The loading animation started here is stopped there.
        StreetViewHelper.showStreetView(this, true);

        invalidateOptionsMenu();
    }

    /**
     * Back walks the states one step: street view returns to the map, the map flips back to the
     * list, and from the list the default back behaviour applies.
     */
    @Override
    public void onBackPressed() {
        if (StopAreaActivity.EFRAGMENT.STREET_VIEW.equals(currentFragment)) {
            StreetViewHelper.onBackPressed(this);
            currentFragment = StopAreaActivity.EFRAGMENT.MAP;
            onReturnFromStreetView();
        } else if (StopAreaActivity.EFRAGMENT.MAP.equals(currentFragment)) {
            String selectedDeparture = null;
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("StopAreaMapFragment.tag");
            if (fragment instanceof StopAreaMapFragment) {
                LogUtils.d("SADA", "Is instance");
                StopAreaMapFragment mapFragment = (StopAreaMapFragment) fragment;
                // The map's selected vehicle departure is handed to the list so it can be
                // preselected there. It stays null if no map fragment is attached.
                selectedDeparture = mapFragment.getSelectedVehicleDeparture();
            }
            LogUtils.d("SADA", "Selected == null ? " + Boolean.toString(selectedDeparture == null));

            createListFragment(true, selectedDeparture);

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onChangeTitle(String title) {

    }

    @Override
    public void onShowMessage(String message, boolean trySearch) {

    }

    @Override
    public void onLocationPermissionGranted() {
        // Starts location updates with this activity as the callback. onPause undoes both calls.
        LocationHandler.getInstance().onResume(this);
        LocationHandler.getInstance().setOnLocationChangedCallback(this);

        String[] fragmentTags = {

                "StopAreaDetailsFragment.tag", "StopAreaMapFragment.tag",
        };

        FragmentManager fragmentMgr = getSupportFragmentManager();

        for (String tag : fragmentTags) {
            Fragment fragment = fragmentMgr.findFragmentByTag(tag);
            if (fragment instanceof StopAreaDetailsFragment) {
                StopAreaDetailsFragment stopAreaDetailsFragment = (StopAreaDetailsFragment) fragment;
            } else if (fragment instanceof StopAreaMapFragment) {
                StopAreaMapFragment stopAreaMapFragment = (StopAreaMapFragment) fragment;
            }
        }
    }

    @Override
    public void OnNewLocation(Location location) {
        // Only applies the throttle, using the fix's own timestamp. Example: with lastLocationTime
        // at 100000, a fix stamped 105000 is ignored and one stamped 110000 is accepted.
        long timeLong = location.getTime();
        if (lastLocationTime + 10000 > timeLong) {
            return;
        }
        lastLocationTime = timeLong;

        // An accepted fix only rebuilds the options menu.
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A SecurityException from the location handler is printed and swallowed, so pausing
        // always completes.
        try {
            LocationHandler.getInstance().onPause(this);
            LocationHandler.getInstance().setOnLocationChangedCallback(null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onShowLargeMap(LayerPoint layerPoint) {
        // Query string built from this activity's line extras and the tapped layer point.
        String vehicleParams = getVehicleParams(layerPoint);

        String lineName = null;
        String lineTowards = null;

        Intent intent = new Intent(this, StopAreaMapActivity.class);
        Bundle extras = new Bundle();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("StopAreaDetailsFragment.tag");
        if (fragment instanceof StopAreaDetailsFragment) {
            StopAreaDetailsFragment detailsFragment = (StopAreaDetailsFragment) fragment;

            // The details fragment supplies the selected departure and its destination. Both stay
            // null if the fragment is missing.
            lineName = detailsFragment.getSelectedVehicleDeparture();
            lineTowards = detailsFragment.getTowards();
        }

        extras.putInt("key_region_id", getRegionID());
        extras.putSerializable("key_region", getRegion());
        extras.putString("key_vehicle_params", vehicleParams);
        extras.putSerializable("key_layerpoint", layerPoint);
        // The selected departure goes under key_selected_departure and the destination under
        // key_line_name, the reverse of what the local variable names suggest.
        extras.putSerializable("key_selected_departure", lineName);
        extras.putSerializable("key_line_name", lineTowards);

        intent.putExtras(extras);
        // These write the same keys again from the region_id and region fields. Because they come
        // after putExtras, their values are the ones the map activity reads.
        intent.putExtra("key_region_id", region_id);
        intent.putExtra("key_region", region);

        // Started for a result with the map activity's request code. The transition slides the new
        // activity half up from the bottom while this one stays in place.
        startActivityForResult(intent, StopAreaMapActivity.REQUEST_STOP_AREA_MAP);
        overridePendingTransition(R.anim.activity_half_from_bottom, R.anim.activity_stay);
    }

    private String getVehicleParams(LayerPoint layerPoint) {
        Intent intent = getIntent();
        String lineNr = intent.getStringExtra("key_line_nr");
        String lineName = intent.getStringExtra("key_line_name");

        // Example: region 5, stop area id "123", line "4", name "Centrum" gives
        // region=5&said=123&no=4&to=Centrum. Each value except the region is URL encoded.
        return "region=" + getRegionID() + "&said=" + StringUtils.urlEncode(layerPoint.layerpointId)
                + "&no=" + StringUtils.urlEncode(lineNr) + "&to=" + StringUtils.urlEncode(lineName);
    }

    @Override
    public void onRowSelected(StopAreaJourneyLink departure, LayerPoint layerPoint) {
        // Opens the deviations screen for the tapped departure. It passes the row's journey link
        // and layer point and copies the region and line extras this activity was started with.
        Intent intent = new Intent(this, StopAreaDetailsDeviationsActivity.class);
        intent.putExtra("key_journey_link", departure);
        intent.putExtra("key_stoparea", layerPoint);
        intent.putExtra("key_region_id", getRegionID());
        intent.putExtra("key_region", getRegion());
        intent.putExtra("key_line_nr", getIntent().getStringExtra("key_line_nr"));
        intent.putExtra("key_line_name", getIntent().getStringExtra("key_line_name"));
        startActivityOverride(intent);

    }

    @Override
    public void onInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
