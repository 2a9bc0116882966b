/*
 * Shows one stop area on a map with live vehicle information and an optional street-level
 * panorama. Setup runs as a chain: onCreate adds the map fragment from the intent extras, the
 * fragment's onMapLoaded callback leads to initMap, that starts GenerateStopAreaSignTask, and its
 * onCreated callback places the stop-area sign on the map. Vehicle selection and update callbacks
 * from the map refill the header views and set currentToggleType, which onCreateOptionsMenu hands
 * back to the fragment to build the menu. The currentFragment field records whether street view
 * has replaced the map, so a back press and an empty panorama both return through
 * onReturnFromStreetView.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import org.oscim.core.GeoPoint;

import se.obvonia.android.helpers.GooglePlayHelper;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaDetailsFragment;
import se.obvonia.android.mobitime.stoparea.Helpers.StreetViewHelper;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Tasks.GenerateStopAreaSignTask;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.android.util.ui.DrawUtils;

public class StopAreaMapActivity extends ActivityX implements GenerateStopAreaSignTask.IBitmapCreated, MapFragment.IOnAction, LocationHandler.OnLocationChangedCallback, OnStreetViewPanoramaReadyCallback {
    public static final int REQUEST_STOP_AREA_MAP = 251;
    @BindView(R.id.vehicle_information_header)
    protected View informationBackground;
    @BindView(R.id.textView1)
    protected TextView informationTextView;
    @BindView(R.id.textView2)
    protected TextView vehicleStatusTextView;
    @BindView(R.id.textView3)
    protected TextView latnesTextView;
    @BindView(R.id.textView0)
    protected TextView stopAreaTextView;
    @BindView(R.id.textView00)
    protected TextView vehicleDeptimeTimeTextView;
    @BindView(R.id.imageView1)
    protected ImageView latenesImageView;
    @BindView(R.id.vehicleName)
    protected TextView vehicleName;
    @BindView(R.id.loadingMapProgress)
    protected View loadingMapProgress;
    @BindView(R.id.btnStreetView)
    protected Button btnStreetView;

    private MapFragment mapFragment;
    private String selectedDep;
    /**
     * Which content fills the container; onShowStreetView sets STREET_VIEW, and a back press or a
     * panorama with no data sets MAP again.
     */
    private EFRAGMENT currentFragment = EFRAGMENT.MAP;
    /**
     * Menu toggle state passed to the map fragment whenever the menu is rebuilt; it starts at
     * MY_LOCATION and is rewritten by selection callbacks and menu clicks.
     */
    private StopAreaDetailsFragment.TOGGLE_TYPE currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.MY_LOCATION;
    private Handler handler = new Handler();
    private LayerPoint stopArea;
    private GenerateStopAreaSignTask signTask;
    private String towards;
    private boolean isShowingStreetView;
    /**
     * Stored before the panorama is requested, because the panorama arrives later in
     * onStreetViewPanoramaReady and is moved to this position there.
     */
    private LatLng streetViewPosition;
    /**
     * True while the departure from the intent still has to be selected on the map; cleared after
     * the first vehicle update and set again in onPause.
     */
    private boolean hasFirstSelection = true;
    private Region currentRegion;
    /**
     * Fix time, in milliseconds, of the last location that rebuilt the menu; starts at zero.
     */
    private long lastLocationTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_area_map);
        ButterKnife.bind(this);

        currentRegion = getRegion();

        // The extras are dereferenced without a null check, so the activity must be started with
        // an intent carrying them.
        Bundle b = getIntent().getExtras();
        selectedDep = b.getString("key_selected_departure");
        towards = b.getString("key_line_name");
        mapFragment = MapFragment.initWithType(MapFragment.MAP_TYPE.VTM, null, currentRegion, this);
        // The same extras bundle becomes the map fragment's arguments.
        mapFragment.setArguments(b);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.mapFragmentContainer, mapFragment);
        TransactionCommitHelper.commit(getSupportFragmentManager(), ft);

        // The toolbar title and the header both read this point, so the extras must contain it.
        stopArea = (LayerPoint) b.getSerializable("key_layerpoint");
        setToolbarTitle(stopArea.name);
        // Passing null puts the header in its no-vehicle state: stop name and a placeholder text,
        // with the vehicle rows hidden.
        onVehicleInformationUpdated(null);
    }

    public static boolean hasStopAreaVehicleOnMap(Region region) {
        // Tests a single bit of the region's vehicle-map flags; other bits in featuresVehicleMap
        // do not affect the result.
        return (region.featuresVehicleMap & 0x200) != 0;
    }

    private void initMapAndRemoveIfNotAvailable() {
        if (!hasStopAreaVehicleOnMap(currentRegion)) {
            informationBackground.setVisibility(View.GONE);
            ActivityX.regionHasFeature(currentRegion.features, 1024);
        }
        // Posting defers initMap to a later pass of the main looper instead of running it inside
        // the onMapLoaded callback.
        handler.post(this::initMap);
    }

    private void initMap() {
        Region region = getRegion();
        loadingMapProgress.setVisibility(View.GONE);
        // A new task is created on each initMap call; its bitmap comes back through onCreated.
        signTask = new GenerateStopAreaSignTask(this);
        signTask.execute(region);
        mapFragment.setZoom(14);
        mapFragment.setCenter(stopArea.getLocationGeoPoint());
        // The street view button is shown only when Google Play services are available, since the
        // panorama depends on them.
        if (GooglePlayHelper.isAvailable(this))
            btnStreetView.setVisibility(View.VISIBLE);
        else
            btnStreetView.setVisibility(View.GONE);
        invalidateOptionsMenu();
    }

    @OnClick(R.id.btnStreetView)
    protected void onShowStreetViewClick() {
        if (stopArea == null)
            return;
        // The panorama uses the same container as the map, so the map is hidden and the header
        // removed first.
        isShowingStreetView = true;
        mapFragment.hideMap();
        informationBackground.setVisibility(View.GONE);
        onShowStreetView(stopArea.getPosition());
    }

    @Override
    public void upDateSelectedLink(JourneyLinkData journeyLinkData) {

    }


    /**
     * Sets currentFragment and the target position before requesting the panorama, because
     * onStreetViewPanoramaReady reads streetViewPosition later.
     */
    private void onShowStreetView(LatLng streetPosition) {
        startLoadingAnimation();
        currentFragment = EFRAGMENT.STREET_VIEW;
        streetViewPosition = streetPosition;
        StreetViewHelper.showStreetView(R.id.mapFragmentContainer, this, true);
        invalidateOptionsMenu();
    }


    @Override
    public void onMapLoaded() {
        initMapAndRemoveIfNotAvailable();
    }

    @Override
    public void onSelectLink(String stopAreaText, String time, JourneyLinkData journeyLinkData, GeoPoint geoPoint) {
        // Selecting a link switches the menu toggle to the stop area and rebuilds the menu.
        currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
        invalidateOptionsMenu();
    }

    @Override
    public void onVehicleUpdated(Vehicle vehicle) {
        // Runs once per resume: the departure from the intent is selected on the first vehicle
        // update that arrives while a map fragment exists.
        if (hasFirstSelection && selectedDep != null && mapFragment != null) {
            mapFragment.selectByDepartureTime(selectedDep, towards, true);
            hasFirstSelection = false;
        }
    }

    @Override
    public void onSelectedVehicleRemoved(Vehicle vehicle) {

    }

    @Override
    public void onVehicleInformationUpdated(Vehicle v) {
        if (v != null) {
            latenesImageView.setVisibility(View.VISIBLE);
            vehicleStatusTextView.setVisibility(View.VISIBLE);
            latnesTextView.setVisibility(View.VISIBLE);
            informationTextView.setVisibility(View.VISIBLE);
            vehicleName.setVisibility(View.VISIBLE);
            stopAreaTextView.setVisibility(View.VISIBLE);
            stopAreaTextView.setText(stopArea.name);

            // The vehicle's departure time is converted to the region's local time and shown in
            // HH:mm form.
            String time = RegionTimeZone.translateTimeStringToLocalTime("HH:mm", v.deptime, getRegion());

            vehicleDeptimeTimeTextView.setText(time);
            vehicleDeptimeTimeTextView.setVisibility(View.VISIBLE);
            informationTextView.setText(StopAreaDetailsActivity.getUpdatedText(v));
            vehicleName.setText(v.lineName + " " + v.lineTowards);
            // Integer.MIN_VALUE means there is no lateness class; any other value is used as an
            // index into RES_RTIMAGE, so it must lie within that array.
            int latenessType = v.getLatenessType();
            if (latenessType != Integer.MIN_VALUE) {
                latenesImageView.setVisibility(View.VISIBLE);
                latenesImageView.setImageResource(DrawUtils.RES_RTIMAGE[latenessType]);
            } else {
                latenesImageView.setVisibility(View.INVISIBLE);
            }

            // Lateness label and speed text are both formatted by the map fragment, the label
            // using its minute rounding setting.
            latnesTextView.setText(v.getLatenessLabel(mapFragment.getMinuteRoundingType()));
            vehicleStatusTextView.setText(mapFragment.getSpeedText(v.speed));


        } else {
            // Without a vehicle only the stop name and the placeholder text stay visible.
            latenesImageView.setVisibility(View.GONE);
            vehicleStatusTextView.setVisibility(View.GONE);
            latnesTextView.setVisibility(View.GONE);
            vehicleName.setVisibility(View.GONE);
            informationTextView.setText(getString(R.string.tr_16_574));
            informationTextView.setVisibility(View.VISIBLE);

            stopAreaTextView.setVisibility(View.VISIBLE);
            stopAreaTextView.setText(stopArea.name);
            vehicleDeptimeTimeTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVehicleSelectionChanged(Vehicle lastVehicle, Vehicle currentVehicle, boolean wasMapCenter) {
        // The toggle follows the vehicle only when one is selected and the map was centred on it;
        // a deselection or an off-centre selection falls back to the stop area.
        if (currentVehicle != null && wasMapCenter)
            currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.VEHICLE;
        else
            currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;

        invalidateOptionsMenu();
        onVehicleInformationUpdated(currentVehicle);
    }

    @Override
    public void onCreated(Bitmap bitmap, int useSmallMap) {
        // If the activity is going away the sign bitmap is not placed on the map, so it is
        // recycled here to release its pixels.
        if (!isActivityDestoyedOrFinishing()) {
            mapFragment.addStopArea(stopArea, bitmap, useSmallMap);
        } else {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    @Override
    public void OnNewLocation(Location location) {
        long newTime = location.getTime();
        if (StopAreaDetailsFragment.TOGGLE_TYPE.MY_LOCATION.equals(currentToggleType)) {
            // NOOP
        }
        // Rebuilds the menu at most once per ten seconds of fix time: with lastLocationTime at
        // 20000, a fix at 25000 is skipped, and one at 30000 passes and becomes the new mark.
        if (lastLocationTime + 10000 <= newTime) { // 10 seconds
            lastLocationTime = newTime;
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        stopLoadingAnimation();
        // A panorama location that is null or has no links means there is no imagery at this
        // position, so the user is told and the map is restored.
        streetViewPanorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
                                                                     @Override
                                                                     public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation) {
                                                                         if ((streetViewPanoramaLocation == null) || (streetViewPanoramaLocation.links == null)) {
                                                                             Toast.makeText(StopAreaMapActivity.this, R.string.tr_16_746, Toast.LENGTH_SHORT).show();
                                                                             currentFragment = EFRAGMENT.MAP;
                                                                             StreetViewHelper.onBackPressed(StopAreaMapActivity.this);
                                                                             onReturnFromStreetView();
                                                                         }
                                                                     }
                                                                 }
        );

        // The listener is registered first, so the change caused by setPosition is also checked.
        streetViewPanorama.setPosition(streetViewPosition);
    }

    @Override
    public void onBackPressed() {
        // In street view, back closes the panorama and returns to the map instead of leaving the
        // activity.
        if (EFRAGMENT.STREET_VIEW.equals(currentFragment)) {
            StreetViewHelper.onBackPressed(StopAreaMapActivity.this);
            currentFragment = EFRAGMENT.MAP;
            onReturnFromStreetView();
            return;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shared by the back press and the empty-panorama path to bring back the header and map and
     * rebuild the menu.
     */
    private void onReturnFromStreetView() {
        isShowingStreetView = false;
        informationBackground.setVisibility(View.VISIBLE);
        mapFragment.showMap();
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt by the map fragment each time, using the current toggle
        // and region.
        menu.clear();
        mapFragment.onCreateOptionsMenu(this, menu, getMenuInflater(), currentToggleType, getRegion());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mapFragment != null) {
            // The fragment handles the item and returns the new toggle, which is stored and shown
            // by rebuilding the menu; the click is always reported as handled.
            currentToggleType = mapFragment.onOptionsItemSelected(item, currentToggleType);
            invalidateOptionsMenu();
        }
        return true;
    }

    /**
     * Registers this activity for fixes through the shared LocationHandler, then tells the map
     * fragment that location can be used.
     */
    private void onLocationPermissionGranted() {
        final LocationHandler locationHandler = LocationHandler.getInstance();
        locationHandler.onResume(this);
        locationHandler.setOnLocationChangedCallback(this);
        if (mapFragment != null)
            mapFragment.onLocationPermissionGranted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates are wired up only when permission is already granted at resume.
        if (PermissionHelper.canAccessLocation(this)) {
            onLocationPermissionGranted();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reset so the departure from the intent is selected again after the activity comes back.
        hasFirstSelection = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the sign task if one was started; onCreated separately handles a result that
        // arrives while the activity is finishing.
        if (signTask != null)
            signTask.cancel(true);
        System.gc();
    }

    @Override
    public void onCloseActivity() {
        // Sets the exit animation used when the activity closes.
        overridePendingTransition(R.anim.activity_stay, R.anim.activity_half_from_bottom_out);
    }

    /**
     * The two contents the map container can hold.
     */
    public enum EFRAGMENT {
        MAP, STREET_VIEW
    }
}
