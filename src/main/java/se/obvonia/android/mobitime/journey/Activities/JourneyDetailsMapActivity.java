/*
 * Shows one journey's route on a map fragment, with a panel for the selected stop or vehicle and
 * an optional Street View page in the same container. onCreate reads the region id and the
 * serialized Journey from the intent extras and adds a VTM or Google map fragment. initMap runs
 * from onResume and from the posted onMapLoaded callback. It either downloads the path through
 * FetchJourneyPathTask, which calls back onDownloaded, or goes straight to onInitPath. onInitPath
 * zooms the map and starts GenerateSignsTask, whose onCreated callback draws the route with the
 * returned bitmaps. Map callbacks update the shared selectedLink, selectedGeoPoint and
 * currentToggleType, which the details panel, the Street View button and the options menu all
 * read.
 */
package se.obvonia.android.mobitime.journey.Activities;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.GooglePlayHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsFragment2;
import se.obvonia.android.mobitime.journey.Helpers.JourneyHelper;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.journey.Models.JourneyPathTaskResult;
import se.obvonia.android.mobitime.journey.Tasks.FetchJourneyPathTask;
import se.obvonia.android.mobitime.journey.Tasks.GenerateSignsTask;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaDetailsActivity;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaDetailsFragment;
import se.obvonia.android.mobitime.stoparea.Helpers.StreetViewHelper;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.StringUtils;

public class JourneyDetailsMapActivity extends ActivityX implements GenerateSignsTask.IBitmapCreated, LocationHandler.OnLocationChangedCallback, FetchJourneyPathTask.IOnPathDownloaded, MapFragment.IOnAction, OnStreetViewPanoramaReadyCallback {
    public static final int REQUEST_JOURNEY_DETAILS_MAP = 252;

    @BindView(R.id.vehicleName)
    protected TextView vehicleName;
    @BindView(R.id.vehicle_information_header)
    protected View informationBackground;
    @BindView(R.id.textView1)
    protected TextView informationTextView;
    @BindView(R.id.textView2)
    protected TextView vehicleStatusTextView;
    @BindView(R.id.imageView1)
    protected ImageView latenesImageView;
    @BindView(R.id.textView3)
    protected TextView latnesTextView;
    @BindView(R.id.loadingMapProgress)
    protected LinearLayout loadingMapProgress;
    @BindView(R.id.textViewPartDesc)
    protected TextView linkPartDescTextView;
    @BindView(R.id.textView0)
    protected TextView stopAreaTextView;
    @BindView(R.id.textView00)
    protected TextView vehicleDeptimeTimeTextView;
    @BindView(R.id.btnStreetView)
    protected Button btnStreetView;
    private MapFragment mapFragment;

    public static final int ALPHA_UNSELECTED = 127;
    /**
     * Numeric region id from the extra "key_region_id", used in the path request and in the
     * vehicle parameters; currentRegion holds the Region object for feature checks.
     */
    private int region;
    private Journey journey;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity; the map
     * zoom, panel and button updates below go through it.
     */
    private Handler handler = new Handler();
    private FetchJourneyPathTask fetchJourneyPathTask;
    /**
     * Point of the current selection; null hides the Street View button and makes a button click
     * do nothing.
     */
    private GeoPoint selectedGeoPoint;
    private GenerateSignsTask signTask;
    /**
     * These three bitmaps are owned by the activity once onCreated accepts them, and are recycled
     * in onDestroy.
     */
    private Bitmap stopSignIcon;
    private Bitmap walkingSignIcon;
    private Bitmap manInTheMiddleIcon;
    private Region currentRegion;

    /**
     * Passed to the map fragment when the menu is built; VEHICLE while a vehicle is selected,
     * otherwise STOP_AREA.
     */
    private StopAreaDetailsFragment.TOGGLE_TYPE currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;

    /**
     * Starts as the first non-walking link in onInitPath and is replaced through
     * upDateSelectedLink; the panel falls back to its stop area, time and link type.
     */
    private JourneyLinkData selectedLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey_details_map);

        ButterKnife.bind(this);

        // Both extras are required: the title and the map setup dereference journey, so a missing
        // "key_journey" fails here.
        Bundle extras = getIntent().getExtras();
        this.region = extras.getInt("key_region_id");
        journey = (Journey) extras.getSerializable("key_journey");
        this.currentRegion = getRegion();
        setToolbarTitle(journey.depdate + " " + journey.getDepTime());
        initMapAndRemoveIfNotAvailable(findViewById(R.id.mapFragmentContainer));
    }

    private void initMapAndRemoveIfNotAvailable(View v) {
        // A VTM map is used when the region shows the journey vehicle on the map. Otherwise a
        // Google map is used only with region feature 1024. Without it no fragment is added and
        // mapFragment stays null, which the null checks in onLocationPermissionGranted,
        // onOptionsItemSelected, onCreateOptionsMenu, onInitPath, onCreated and onPause allow for.
        if (!JourneyDetailsFragment2.hasJourneyVehicleOnMap(currentRegion)) {
            if (ActivityX.regionHasFeature(currentRegion.features, 1024)) {
                mapFragment = MapFragment.initWithType(MapFragment.MAP_TYPE.GOOGLE, journey, currentRegion, this);
                Bundle bundle = getIntent().getExtras();
                bundle.putString("key_vehicle_params", getVehicleParams());
                mapFragment.setArguments(bundle);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.mapFragmentContainer, mapFragment);
                TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
            }
        } else {
            mapFragment = MapFragment.initWithType(MapFragment.MAP_TYPE.VTM, journey, currentRegion, this);
            Bundle bundle = getIntent().getExtras();
            bundle.putString("key_vehicle_params", getVehicleParams());
            mapFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mapFragmentContainer, mapFragment);
            TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
        }
    }

    /**
     * Uses "key_vehicle_params" from the intent when given; otherwise builds one, e.g. region 5
     * and seqno 3 give "region=5&jlc=" followed by the URL-encoded list code, then "&js=3".
     */
    private String getVehicleParams() {
        String params = getIntent().getExtras().getString("key_vehicle_params");

        if (params == null) {
            String jlc = getIntent().getExtras().getString("key_journey_list_code");
            params = "region=" + this.region + "&jlc=" + StringUtils.urlEncode(jlc == null ? "" : jlc) + "&js=" + journey.seqno;
        }

        return params;
    }

    /**
     * Downloads the path only while journey.path is null; after onDownloaded stores it, later
     * calls from onResume go straight to onInitPath.
     */
    private void initMap() {
        if (journey.path == null) {
            fetchJourneyPathTask = new FetchJourneyPathTask(this);
            String jrk = getIntent().getExtras().getString("key_jrk");
            LogUtils.d("rk: " + jrk);
            // Without "key_jrk" no request can be built, so an error dialog is shown and no path
            // or route is drawn.
            if (jrk == null) {
                showDialog(this, getString(R.string.tr_16_96));
                return;
            }
            // With region 5, seqno 3 this yields "/cgi/mtc/jmp?r=5&t=WGS84&rk=<encoded
            // key>&s=3&ver=3"; the reply arrives in onDownloaded.
            StringBuffer req = new StringBuffer("/cgi/mtc/jmp");
            req.append("?r=" + this.region)
                    .append("&t=WGS84")
                    .append("&rk=" + StringUtils.urlEncode(jrk))
                    .append("&s=" + this.journey.seqno)
                    .append("&ver=3");
            fetchJourneyPathTask.execute(req.toString());
        } else {
            onInitPath();
        }
    }

    private void onInitPath() {
        // Requires at least one link, since links[i] is read even when the fallback index 0 is
        // returned.
        int i = getFirstIndexOfStopArea();
        selectedLink = new JourneyLinkData(i, journey.links[i].from, journey.links[i].getDeptime(), JourneyHelper.getPartType(i, journey), i, journey.links[i], false);
        // Zoom, loading stop and sign generation are deferred to the handler; the generated
        // bitmaps come back through onCreated.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mapFragment != null)
                    mapFragment.zoomToBounds(journey.path, false);
                stopLoadingAnimation();

                Region region = getRegion();
                JourneyDetailsMapActivity.this.signTask = new GenerateSignsTask(JourneyDetailsMapActivity.this);
                JourneyDetailsMapActivity.this.signTask.execute(region);
            }
        });
    }

    /**
     * Returns the first link whose line is not a walking link, e.g. [walk, bus, walk] gives 1;
     * when every link is walking it falls back to 0.
     */
    private int getFirstIndexOfStopArea() {
        for (int i = 0; i < journey.links.length; i++) {
            if (!journey.links[i].journeyLine.isWalkingLink()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The button is shown only when Google Play services are available and a point exists;
     * selectedGeoPoint is updated in the same posted runnable.
     */
    private void onSelectedLinkChanged(int index, GeoPoint geoPoint) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (GooglePlayHelper.isAvailable(JourneyDetailsMapActivity.this)) {
                    if (geoPoint != null) {
                        btnStreetView.setVisibility(View.VISIBLE);
                    } else {
                        btnStreetView.setVisibility(View.GONE);
                    }
                } else {
                    btnStreetView.setVisibility(View.GONE);
                }
                selectedGeoPoint = geoPoint;
            }
        });

    }

    /**
     * Same visibility rule, but read from the stored selectedGeoPoint; when it runs on the
     * handler's thread right after onSelectedLinkChanged, it sees the previous point and the
     * posted runnable then sets the final state.
     */
    private void onStopAreaMarkerHasBeenClicked() {
        if (GooglePlayHelper.isAvailable(this)) {
            if (selectedGeoPoint != null) {
                btnStreetView.setVisibility(View.VISIBLE);
            } else {
                btnStreetView.setVisibility(View.GONE);
            }
        } else {
            btnStreetView.setVisibility(View.GONE);
        }
    }


    /**
     * Tells onBackPressed whether the map container currently holds the Street View page.
     */
    private static enum EPAGE {
        FULL_SCREEN_MAP, STREET_VIEW
    }

    /**
     * While true, onCreateOptionsMenu leaves the menu untouched so the map's actions are not
     * rebuilt over Street View.
     */
    boolean isShowingStreetView;
    private EPAGE currentFragment = EPAGE.FULL_SCREEN_MAP;

    /**
     * Restores the panel and the map, then rebuilds the menu now that isShowingStreetView is
     * false.
     */
    public void onReturnFromStreetView() {
        isShowingStreetView = false;
        informationBackground.setVisibility(View.VISIBLE);
        mapFragment.showMap();
        invalidateOptionsMenu();
    }

    @OnClick(R.id.btnStreetView)
    protected void onShowStreetViewClick() {
        // The flag is set before the map is hidden, so the menu rebuilt inside onShowStreetView is
        // not filled by the map fragment.
        if (selectedGeoPoint != null) {
            isShowingStreetView = true;
            mapFragment.hideMap();
            onShowStreetView(new LatLng(selectedGeoPoint.getLatitude(), selectedGeoPoint.getLongitude()));
        }
    }

    @Override
    public void onBackPressed() {
        // On the Street View page, back closes the panorama and returns to the map instead of
        // leaving the activity.
        if (EPAGE.STREET_VIEW.equals(currentFragment)) {
            StreetViewHelper.onBackPressed(this);
            currentFragment = EPAGE.FULL_SCREEN_MAP;
            onReturnFromStreetView();
        } else {
            super.onBackPressed();
        }
    }

    public void onShowStreetView(LatLng position) {
        startLoadingAnimation();
        currentFragment = EPAGE.STREET_VIEW;
        // onStreetViewPanoramaReady reads streetViewPosition, so it must be set before the
        // panorama is requested; the loading animation started above is stopped there.
        streetViewPosition = position;
        informationBackground.setVisibility(View.GONE);
        StreetViewHelper.showStreetView(R.id.mapFragmentContainer, this, true);
        invalidateOptionsMenu();
    }

    public void onLocationPermissionGranted() {
        // Location updates are delivered to OnNewLocation, which does nothing here; the grant is
        // also passed on to the map fragment when one exists.
        LocationHandler.getInstance().setOnLocationChangedCallback(this);
        if (mapFragment != null)
            mapFragment.onLocationPermissionGranted();
    }

    @Override
    public void OnNewLocation(Location location) {

    }

    @Override
    public void onMapLoaded() {
        // Posted, so initMap runs after the current callback returns rather than inside the map
        // fragment's load callback.
        handler.post(this::initMap);
    }

    @Override
    public void onSelectLink(String stopAreaText, String time, JourneyLinkData link, GeoPoint geoPoint) {
        int index = 0;
        if (stopAreaText != null) {
            stopAreaTextView.setText(stopAreaText);
            stopAreaTextView.setVisibility(View.VISIBLE);
        } else
            stopAreaTextView.setVisibility(View.GONE);
        if (time != null) {
            vehicleDeptimeTimeTextView.setText(time);
            vehicleDeptimeTimeTextView.setVisibility(View.VISIBLE);
        } else
            vehicleDeptimeTimeTextView.setVisibility(View.GONE);
        // The vehicle name comes from the stored selectedLink, not from the link argument; with no
        // stored link the vehicle rows are reset through onVehicleInformationUpdated(null).
        if (selectedLink != null && selectedLink.link != null) {
            vehicleName.setVisibility(View.VISIBLE);
            vehicleName.setText(selectedLink.link.toString());
        } else {
            onVehicleInformationUpdated(null);
        }
        if (link != null) {
            linkPartDescTextView.setText(link.linkType);
            linkPartDescTextView.setVisibility(View.VISIBLE);
            index = link.index;
        } else {
            linkPartDescTextView.setVisibility(View.GONE);
        }
        onSelectedLinkChanged(index, geoPoint);
        onStopAreaMarkerHasBeenClicked();
        // Choosing a stop always returns the menu to stop-area mode.
        currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
        invalidateOptionsMenu();
    }

    @Override
    public void onVehicleInformationUpdated(Vehicle vehicle) {
        LogUtils.d("Test", vehicle == null ? "Vehicle is null" : "Vehicle is not null");
        if (vehicle != null) {
            latenesImageView.setVisibility(View.VISIBLE);
            vehicleStatusTextView.setVisibility(View.VISIBLE);
            latnesTextView.setVisibility(View.VISIBLE);
            informationTextView.setVisibility(View.VISIBLE);
            vehicleName.setVisibility(View.VISIBLE);
            if (selectedLink != null) {
                linkPartDescTextView.setText(selectedLink.linkType);
                linkPartDescTextView.setVisibility(View.VISIBLE);
                stopAreaTextView.setVisibility(View.VISIBLE);
                stopAreaTextView.setText(selectedLink.stopArea.getName());
                vehicleDeptimeTimeTextView.setText(selectedLink.time);

            }
            vehicleDeptimeTimeTextView.setVisibility(View.VISIBLE);
            informationTextView.setText(StopAreaDetailsActivity.getUpdatedText(vehicle));
            vehicleName.setText(vehicle.lineName + " " + vehicle.lineTowards);

            int latenessType = vehicle.getLatenessType();
            // Integer.MIN_VALUE means no lateness type; INVISIBLE rather than GONE keeps the
            // icon's space. Any other value indexes DrawUtils.RES_RTIMAGE.
            if (latenessType != Integer.MIN_VALUE) {
                latenesImageView.setVisibility(View.VISIBLE);
                latenesImageView.setImageResource(DrawUtils.RES_RTIMAGE[latenessType]);
            } else {
                latenesImageView.setVisibility(View.INVISIBLE);
            }

            latnesTextView.setText(vehicle.getLatenessLabel(mapFragment.getMinuteRoundingType()));
            vehicleStatusTextView.setText(mapFragment.getSpeedText(vehicle.speed));

        } else {
            latenesImageView.setVisibility(View.GONE);
            vehicleStatusTextView.setVisibility(View.GONE);
            latnesTextView.setVisibility(View.GONE);
            vehicleName.setVisibility(View.GONE);
            // With nothing selected only the stop-area row is shown, holding one of two hint
            // strings chosen by whether the region shows the vehicle on the map.
            if (selectedLink == null) {
                informationTextView.setVisibility(View.GONE);
                stopAreaTextView.setVisibility(View.VISIBLE);
                linkPartDescTextView.setVisibility(View.GONE);
                vehicleDeptimeTimeTextView.setVisibility(View.GONE);
                if (!JourneyDetailsFragment2.hasJourneyVehicleOnMap(currentRegion)) {
                    stopAreaTextView.setText(getString(R.string.tr_16_575));
                } else {
                    stopAreaTextView.setText(getString(R.string.tr_16_576));
                }
            } else {
                informationTextView.setText(getString(R.string.tr_16_573));
                linkPartDescTextView.setText(selectedLink.linkType);
                informationTextView.setVisibility(View.VISIBLE);
                linkPartDescTextView.setVisibility(View.VISIBLE);
                stopAreaTextView.setVisibility(View.VISIBLE);
                vehicleDeptimeTimeTextView.setVisibility(View.VISIBLE);
                if (selectedLink.link != null) {
                    vehicleName.setVisibility(View.VISIBLE);
                    vehicleName.setText(selectedLink.link.toString());
                }
                stopAreaTextView.setText(selectedLink.stopArea.getName());
                vehicleDeptimeTimeTextView.setText(selectedLink.time);
            }
        }

        if (!JourneyDetailsFragment2.hasJourneyVehicleOnMap(currentRegion)) {
            informationTextView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onVehicleUpdated(Vehicle vehicle) {

    }

    @Override
    public void onVehicleSelectionChanged(Vehicle oldSelectedVehicle, Vehicle newSelectedVehicle, boolean selected) {
        // VEHICLE mode only when a new vehicle exists and is selected; a deselection or a null
        // vehicle returns to STOP_AREA and clears the vehicle rows.
        if (newSelectedVehicle != null && selected) {
            currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.VEHICLE;
        } else {
            currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
        }
        invalidateOptionsMenu();
        onVehicleInformationUpdated(newSelectedVehicle);
    }

    @Override
    public void onSelectedVehicleRemoved(Vehicle vehicle) {

    }

    @Override
    public void upDateSelectedLink(JourneyLinkData linkData) {
        currentToggleType = StopAreaDetailsFragment.TOGGLE_TYPE.STOP_AREA;
        selectedLink = linkData;
        invalidateOptionsMenu();
    }

    @Override
    public void onDownloaded(JourneyPathTaskResult result) {
        // A null result is ignored; on failure, data holds the Exception used to build the dialog
        // text.
        if (result != null) {
            if (result.resultCode == JourneyPathTaskResult.RESULT_OK) {
                journey.path = (JourneyMapPath) result.data;
                onInitPath();
            } else {
                showDialog(this, DialogMessages.getErrorMessage((Exception) result.data));
            }
        }
    }

    /**
     * Counts onCreated deliveries; only the second and later ones are drawn.
     */
    private int btmFuncCount = 0;

    @Override
    public void onCreated(Bitmap stopSign, Bitmap walkingSign, Bitmap manInTheMiddle, int useSmallMap) {
        // When initMap runs from both onResume and onMapLoaded, two sign tasks finish: delivery 1
        // (count 0) has its bitmaps recycled, delivery 2 (count 1) draws the route and keeps them.
        // Any bitmaps not handed to the map are recycled at once.
        if (btmFuncCount > 0 && mapFragment != null) {
            mapFragment.addRoute(this, journey, stopSign, walkingSign, manInTheMiddle);
            stopSignIcon = stopSign;
            walkingSignIcon = walkingSign;
            manInTheMiddleIcon = manInTheMiddle;
            // Re-applies the current selection after the route is drawn, so the marker and the
            // Street View button match it.
            if (selectedLink != null) {
                onSelectedLinkChanged(selectedLink.markerIndex, selectedGeoPoint);
                mapFragment.setSelectedLink(selectedLink);
            }
        } else {
            if (stopSign != null && !stopSign.isRecycled()) stopSign.recycle();
            if (walkingSign != null && !walkingSign.isRecycled()) walkingSign.recycle();
            if (manInTheMiddle != null && !manInTheMiddle.isRecycled()) manInTheMiddle.recycle();
        }
        btmFuncCount++;
    }

    private LatLng streetViewPosition;

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        stopLoadingAnimation();

        // Registered before setPosition so the change caused by that call is seen; a null location
        // or one without links means no panorama there, so the page falls back to the map with a
        // toast.
        streetViewPanorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
            @Override
            public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {
                //Location is null if it's not available
                if (location == null || location.links == null) {
                    currentFragment = EPAGE.FULL_SCREEN_MAP;
                    Toast.makeText(JourneyDetailsMapActivity.this, R.string.tr_16_746, Toast.LENGTH_SHORT).show();
                    StreetViewHelper.onBackPressed(JourneyDetailsMapActivity.this);
                    onReturnFromStreetView();
                }
            }
        });

        streetViewPanorama.setPosition(streetViewPosition);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //update icons & handlers
        if (!isShowingStreetView && mapFragment != null) {
            menu.clear();
            mapFragment.onCreateOptionsMenu(this, menu, getMenuInflater(), currentToggleType, getRegion());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (mapFragment != null) {
            // The fragment handles the item and returns the new toggle type; every item is
            // reported as consumed, even without a map fragment.
            currentToggleType = mapFragment.onOptionsItemSelected(menuItem, currentToggleType);
            invalidateOptionsMenu();
        }
        return true;
    }

    @Override
    public void onInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so onInitPath repeats its zoom and sign generation whenever a path
        // is already present.
        initMap();
        if (PermissionHelper.canAccessLocation(this)) {
            onLocationPermissionGranted();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.mapFragment != null) {
            this.mapFragment.onPause();
        }
        // SecurityException from the location handler is swallowed; the second block clears the
        // callback again in case onPause threw before it was cleared.
        try {
            LocationHandler.getInstance().onPause(this);
            LocationHandler.getInstance().setOnLocationChangedCallback(null);
        } catch (SecurityException e) {
            //ignore
        }
        try {
            LocationHandler.getInstance().setOnLocationChangedCallback(null);
        } catch (SecurityException e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the background tasks still referenced, then recycles the bitmaps taken over in
        // onCreated.
        if (signTask != null) {
            signTask.cancel(true);
        }
        if (fetchJourneyPathTask != null) {
            fetchJourneyPathTask.cancel(true);
        }
        selectedGeoPoint = null;
        if (stopSignIcon != null) {
            stopSignIcon.recycle();
            stopSignIcon = null;
        }

        if (walkingSignIcon != null) {
            walkingSignIcon.recycle();
            walkingSignIcon = null;
        }

        if (manInTheMiddleIcon != null) {
            manInTheMiddleIcon.recycle();
            manInTheMiddleIcon = null;
        }
        System.gc();
    }

    @Override
    public void onCloseActivity() {
        // Only sets the exit animation; finishing the activity is left to the caller.
        overridePendingTransition(R.anim.activity_stay, R.anim.activity_half_from_bottom_out);

    }
}
