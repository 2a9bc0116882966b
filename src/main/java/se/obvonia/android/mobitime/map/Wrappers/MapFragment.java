package se.obvonia.android.mobitime.map.Wrappers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.oscim.core.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Activities.JourneyDetailsMapActivity;
import se.obvonia.android.mobitime.journey.Helpers.JourneyHelper;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaDetailsFragment.TOGGLE_TYPE;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaFragment;
import se.obvonia.android.mobitime.stoparea.Models.SpeedTextDescription;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.runnables.VehicleOverlayReader3;
import se.obvonia.stubs.map.StandInMapView;
import se.obvonia.util.IntegerMap;

/**
 * The map of the stop-area and journey screens. Both map types draw into the stand-in map view. It
 * shows the stop-area sign, the user's location, and while it is resumed the live vehicles of its
 * "key_vehicle_params" argument (read by VehicleOverlayReader3) with the selected vehicle's route.
 * A tap selects a vehicle; the host hears of updates, selection and removal through IOnAction.
 */
public class MapFragment extends Fragment implements VehicleOverlayReader3.IOnAction, StandInMapView.OnMarkerTapListener {
    /** Asks the vehicle stream for the routes of the selected vehicles. */
    private static final int NODE_MODE_SELECTED = 1;
    private static final int VEHICLE_COLOR = 0xFF546E7A;
    private static final int SELECTED_VEHICLE_COLOR = 0xFFE65100;
    private static final int MY_LOCATION_COLOR = 0xFF2979FF;
    private static final Object STOP_AREA_TAG = "stop_area";
    private static final Object MY_LOCATION_TAG = "my_location";
    private static final Object ROUTE_TAG = "journey_route";

    public enum MAP_TYPE {
        VTM, GOOGLE
    }

    public interface IOnAction {
        void onMapLoaded();

        void onSelectLink(String stopAreaText, String time, JourneyLinkData link, GeoPoint geoPoint);

        void onVehicleUpdated(Vehicle vehicle);

        void onVehicleInformationUpdated(Vehicle vehicle);

        void onVehicleSelectionChanged(Vehicle lastVehicle, Vehicle currentVehicle, boolean centerVehicle);

        void onSelectedVehicleRemoved(Vehicle vehicle);

        void upDateSelectedLink(JourneyLinkData link);
    }

    private MAP_TYPE mapType;
    private Journey journey;
    private Region region;
    private IOnAction callback;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private StandInMapView mapView;
    private boolean hidden;

    private VehicleOverlayReader3 reader;
    /** The vehicles on the map by id; main thread only. */
    private final Map<Integer, Vehicle> vehicles = new LinkedHashMap<>();
    /** What the reader's thread received since the last repaint, by vehicle id. */
    private final Map<Integer, Vehicle> pendingUpdated = new LinkedHashMap<>();
    private final Map<Integer, Vehicle> pendingRemoved = new LinkedHashMap<>();
    private Vehicle selectedVehicle;
    private boolean followVehicle;
    private volatile byte minuteRoundingType;
    private volatile SpeedTextDescription[] speedDescriptions;

    private LayerPoint stopArea;
    private Bitmap stopSign;

    private boolean locationPermitted;
    private boolean followLocation;
    private Location myLocation;
    private final LocationListener locationListener = this::onNewLocation;
    private final Map<String, Bitmap> bitmaps = new HashMap<>();

    /** The journey's links as their signs' marker tags, each one's sign (the host's bitmaps), and the signs faded. */
    private final List<JourneyLinkData> links = new ArrayList<>();
    private final List<Bitmap> linkSigns = new ArrayList<>();
    private final Map<Bitmap, Bitmap> fadedSigns = new HashMap<>();
    private int selectedLinkIndex = -1;

    public static MapFragment initWithType(MAP_TYPE mapType, Journey journey, Region region, IOnAction callback) {
        MapFragment fragment = new MapFragment();
        fragment.mapType = mapType;
        fragment.journey = journey;
        fragment.region = region;
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new StandInMapView(inflater.getContext());
        mapView.setOnMarkerTapListener(this);
        // Like a map's load callback, this comes once the view is there.
        handler.post(() -> {
            if (mapView != null && callback != null)
                callback.onMapLoaded();
        });
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        String params = getArguments().getString(StopAreaFragment.KEY_VEHICLE_PARAMS);
        if (params != null) {
            reader = new VehicleOverlayReader3(params, NODE_MODE_SELECTED, this, new IntegerMap<Vehicle>());
            reader.start();
        }
        if (locationPermitted)
            startLocationUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (reader != null) {
            reader.stop();
            reader = null;
        }
        if (locationPermitted)
            getLocationManager().removeUpdates(locationListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        for (Bitmap bitmap : bitmaps.values())
            bitmap.recycle();
        for (Bitmap bitmap : fadedSigns.values())
            bitmap.recycle();
        if (stopSign != null)
            stopSign.recycle();
    }

    // ---- the map -----------------------------------------------------------------------------

    public void setZoom(int zoom) {
        if (mapView != null)
            mapView.setZoom(zoom);
    }

    public void setCenter(GeoPoint center) {
        if (mapView != null)
            mapView.setCenter(center.getLatitude(), center.getLongitude());
    }

    /**
     * Shows the whole path; the stand-in map moves at once, animated or not.
     */
    public void zoomToBounds(JourneyMapPath path, boolean animate) {
        if (mapView == null)
            return;
        double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
        for (GeoPoint p : path.points) {
            minLat = Math.min(minLat, p.getLatitude());
            maxLat = Math.max(maxLat, p.getLatitude());
            minLon = Math.min(minLon, p.getLongitude());
            maxLon = Math.max(maxLon, p.getLongitude());
        }
        mapView.fitBounds(minLat, minLon, maxLat, maxLon);
    }

    /** Paints the map plain white, as before the map is taken away. */
    public void makeWhite() {
        if (mapView != null)
            mapView.setWhite(true);
    }

    public void showMap() {
        hidden = false;
        if (mapView != null) {
            mapView.setWhite(false);
            mapView.setVisibility(View.VISIBLE);
        }
    }

    public void hideMap() {
        hidden = true;
        if (mapView != null)
            mapView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the stop area's sign at its place, at half size when useSmallMap is not 0. The map
     * keeps the sign and recycles it when it is done with it.
     */
    public void addStopArea(LayerPoint stopArea, Bitmap sign, int useSmallMap) {
        if (stopSign != null && stopSign != sign)
            stopSign.recycle();
        this.stopArea = stopArea;
        this.stopSign = sign;
        if (mapView != null) {
            GeoPoint p = stopArea.getLocationGeoPoint();
            mapView.setMarker(STOP_AREA_TAG, p.getLatitude(), p.getLongitude(), sign, useSmallMap != 0 ? 0.5f : 1);
        }
    }

    @Override
    public void onMarkerTap(Object tag) {
        if (tag instanceof Integer) {
            Vehicle vehicle = vehicles.get(tag);
            if (vehicle != null && !vehicle.equals(selectedVehicle))
                selectVehicle(vehicle, true);
        } else if (tag == STOP_AREA_TAG) {
            centerOn(TOGGLE_TYPE.STOP_AREA);
            if (callback != null)
                callback.onSelectLink(stopArea.name, null, null, stopArea.getLocationGeoPoint());
        } else if (tag instanceof JourneyLinkData) {
            setSelectedLink((JourneyLinkData) tag);
        } else if (tag == null && selectedVehicle != null) {
            selectVehicle(null, false);
        }
    }

    // ---- a journey's route -------------------------------------------------------------------

    /**
     * Draws the journey's path and a sign at the stop area of each link: the walking sign for a
     * walk, the change sign (manInTheMiddle) for a ride after another ride, else the stop sign. The
     * host keeps the signs and recycles them; the signs of unselected links are drawn faded.
     */
    public void addRoute(Context context, Journey journey, Bitmap stopSign, Bitmap walkingSign, Bitmap manInTheMiddle) {
        this.journey = journey;
        for (JourneyLinkData link : links) {
            if (mapView != null)
                mapView.removeMarker(link);
        }
        links.clear();
        linkSigns.clear();
        for (Bitmap bitmap : fadedSigns.values())
            bitmap.recycle();
        fadedSigns.clear();
        boolean ridden = false;
        for (int i = 0; i < journey.links.length; i++) {
            Journey.JourneyLink link = journey.links[i];
            boolean walk = link.journeyLine.isWalkingLink();
            linkSigns.add(walk ? walkingSign : ridden ? manInTheMiddle : stopSign);
            ridden |= !walk;
            links.add(new JourneyLinkData(i, link.from, link.getDeptime(), JourneyHelper.getPartType(i, journey), i, link, true));
        }
        showRoute();
    }

    /**
     * Selects the link: its sign is drawn in full, the map centres on it when the link asks so, and
     * the host is told of it and of its stop area, time and part.
     */
    public void setSelectedLink(JourneyLinkData link) {
        selectedLinkIndex = link.markerIndex;
        showRoute();
        GeoPoint point = link.stopArea.getLocationGeoPoint();
        if (link.center)
            setCenter(point);
        if (callback != null) {
            callback.upDateSelectedLink(link);
            callback.onSelectLink(link.stopArea.getName(), link.time, link, point);
        }
    }

    private void showRoute() {
        if (mapView == null)
            return;
        drawPath(ROUTE_TAG, journey.path, 5);
        for (int i = 0; i < links.size(); i++) {
            GeoPoint p = links.get(i).stopArea.getLocationGeoPoint();
            Bitmap sign = linkSigns.get(i);
            mapView.setMarker(links.get(i), p.getLatitude(), p.getLongitude(), i == selectedLinkIndex ? sign : faded(sign), 1);
        }
    }

    /** The sign at JourneyDetailsMapActivity.ALPHA_UNSELECTED, made once for each sign. */
    private Bitmap faded(Bitmap sign) {
        Bitmap bitmap = fadedSigns.get(sign);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(sign.getWidth(), sign.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setAlpha(JourneyDetailsMapActivity.ALPHA_UNSELECTED);
            new Canvas(bitmap).drawBitmap(sign, 0, 0, paint);
            fadedSigns.put(sign, bitmap);
        }
        return bitmap;
    }

    /** Draws the path in the region's header colour (colour 23), widthDp wide. */
    private void drawPath(Object tag, JourneyMapPath path, int widthDp) {
        double[] latitudes = new double[path.points.length];
        double[] longitudes = new double[latitudes.length];
        for (int i = 0; i < latitudes.length; i++) {
            latitudes[i] = path.points[i].getLatitude();
            longitudes[i] = path.points[i].getLongitude();
        }
        mapView.setPolyline(tag, latitudes, longitudes, region.colors[23], widthDp * getResources().getDisplayMetrics().density);
    }

    // ---- the toggle menu ---------------------------------------------------------------------

    /**
     * Adds the toggle item, titled with what the map is centred on; hidden while the map is.
     */
    public void onCreateOptionsMenu(Activity activity, Menu menu, MenuInflater inflater, TOGGLE_TYPE toggleType, Region region) {
        inflater.inflate(R.menu.menu_map_toggle, menu);
        MenuItem item = menu.findItem(R.id.menu_map_toggle);
        int[] titles = {R.string.map_toggle_stop_area, R.string.map_toggle_vehicle, R.string.map_toggle_my_location};
        item.setTitle(activity.getString(titles[toggleType.ordinal()]));
        item.setVisible(!hidden);
    }

    /**
     * The toggle item centres the map on the next of stop area, selected vehicle and the user's
     * location that there is, and gives that; other items leave the type as it is.
     */
    public TOGGLE_TYPE onOptionsItemSelected(MenuItem item, TOGGLE_TYPE toggleType) {
        if (item.getItemId() != R.id.menu_map_toggle)
            return toggleType;
        TOGGLE_TYPE[] types = TOGGLE_TYPE.values();
        for (int i = 1; i <= types.length; i++) {
            TOGGLE_TYPE next = types[(toggleType.ordinal() + i) % types.length];
            if (centerOn(next))
                return next;
        }
        return toggleType;
    }

    /** Centres the map on the target and follows it; false when there is no such target. */
    private boolean centerOn(TOGGLE_TYPE type) {
        GeoPoint point = null;
        if (type == TOGGLE_TYPE.STOP_AREA && stopArea != null)
            point = stopArea.getLocationGeoPoint();
        else if (type == TOGGLE_TYPE.VEHICLE && selectedVehicle != null && selectedVehicle.coords.size() > 0)
            point = selectedVehicle.coords.get(-1);
        else if (type == TOGGLE_TYPE.MY_LOCATION && myLocation != null)
            point = new GeoPoint(myLocation.getLatitude(), myLocation.getLongitude());
        if (point == null)
            return false;
        followVehicle = type == TOGGLE_TYPE.VEHICLE;
        followLocation = type == TOGGLE_TYPE.MY_LOCATION;
        setCenter(point);
        return true;
    }

    // ---- the user's location -----------------------------------------------------------------

    public void onLocationPermissionGranted() {
        locationPermitted = true;
        if (isResumed())
            startLocationUpdates();
    }

    private LocationManager getLocationManager() {
        return (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private void startLocationUpdates() {
        LocationManager manager = getLocationManager();
        for (String provider : manager.getProviders(true)) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (myLocation == null || last.getTime() > myLocation.getTime()))
                myLocation = last;
            manager.requestLocationUpdates(provider, 10000, 10, locationListener, Looper.getMainLooper());
        }
        showMyLocation();
    }

    private void onNewLocation(Location location) {
        myLocation = location;
        showMyLocation();
        if (followLocation)
            setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
    }

    private void showMyLocation() {
        if (mapView != null && myLocation != null)
            mapView.setMarker(MY_LOCATION_TAG, myLocation.getLatitude(), myLocation.getLongitude(), dot(null, MY_LOCATION_COLOR, 16), 1);
    }

    // ---- vehicles ----------------------------------------------------------------------------

    public Vehicle getSelectedVehicle() {
        return selectedVehicle;
    }

    public byte getMinuteRoundingType() {
        return minuteRoundingType;
    }

    /**
     * The stream's text for the speed (km/h): the one with the highest minSpeed not above it, else
     * the speed itself.
     */
    public String getSpeedText(int speed) {
        SpeedTextDescription found = null;
        SpeedTextDescription[] descriptions = speedDescriptions;
        if (descriptions != null) {
            for (SpeedTextDescription d : descriptions) {
                if (d.minSpeed <= speed && (found == null || d.minSpeed > found.minSpeed))
                    found = d;
            }
        }
        return found != null ? found.text : speed + " km/h";
    }

    /**
     * Selects the vehicle on the map that leaves at the departure (its deptime in ms, as decimal
     * text) towards the given destination (any when null), if there is one.
     */
    public void selectByDepartureTime(String departure, String towards, boolean center) {
        for (Vehicle vehicle : vehicles.values()) {
            if (String.valueOf(vehicle.deptime).equals(departure) && (towards == null || towards.equals(vehicle.lineTowards))) {
                selectVehicle(vehicle, center);
                return;
            }
        }
    }

    private void selectVehicle(Vehicle vehicle, boolean center) {
        Vehicle last = selectedVehicle;
        selectedVehicle = vehicle;
        followVehicle = false;
        if (last != null && vehicles.containsKey(last.id))
            drawVehicle(vehicles.get(last.id));
        if (vehicle != null) {
            drawVehicle(vehicle);
            if (center)
                centerOn(TOGGLE_TYPE.VEHICLE);
        }
        sendSelection();
        if (callback != null)
            callback.onVehicleSelectionChanged(last, vehicle, followVehicle);
    }

    private void sendSelection() {
        if (reader != null)
            reader.selectVehicles(selectedVehicle == null ? new int[0] : new int[]{selectedVehicle.id});
    }

    private void drawVehicle(Vehicle vehicle) {
        if (mapView != null && vehicle.coords.size() > 0) {
            GeoPoint p = vehicle.coords.get(-1);
            boolean selected = vehicle.equals(selectedVehicle);
            mapView.setMarker(vehicle.id, p.getLatitude(), p.getLongitude(),
                    dot(vehicle.lineName, selected ? SELECTED_VEHICLE_COLOR : VEHICLE_COLOR, selected ? 32 : 26), 1);
        }
    }

    /** A filled circle of the size (dp) with the text in white, made once for each look. */
    private Bitmap dot(String text, int color, int sizeDp) {
        String key = color + ":" + sizeDp + ":" + text;
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null) {
            float density = getResources().getDisplayMetrics().density;
            int size = Math.round(sizeDp * density);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(color);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - 2 * density, paint);
            if (text != null) {
                paint.setColor(Color.WHITE);
                paint.setTextSize(12 * density);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setFakeBoldText(true);
                canvas.drawText(text, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
            }
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Takes what the reader received up to its repaint onto the map, then tells the host: first
     * of the removals, then of each update, so that the host sees every vehicle of the batch.
     */
    private void applyVehicleChanges() {
        List<Vehicle> updated, removed;
        synchronized (pendingUpdated) {
            updated = new ArrayList<>(pendingUpdated.values());
            removed = new ArrayList<>(pendingRemoved.values());
            pendingUpdated.clear();
            pendingRemoved.clear();
        }
        for (Vehicle vehicle : removed) {
            vehicles.remove(vehicle.id);
            if (mapView != null)
                mapView.removeMarker(vehicle.id);
        }
        for (Vehicle vehicle : updated) {
            vehicles.put(vehicle.id, vehicle);
            if (vehicle.equals(selectedVehicle))
                selectedVehicle = vehicle;
            drawVehicle(vehicle);
        }
        if (callback == null)
            return;
        for (Vehicle vehicle : removed) {
            if (vehicle.equals(selectedVehicle)) {
                selectedVehicle = null;
                followVehicle = false;
                callback.onSelectedVehicleRemoved(vehicle);
                callback.onVehicleSelectionChanged(vehicle, null, false);
            }
        }
        for (Vehicle vehicle : updated) {
            if (vehicle.equals(selectedVehicle)) {
                if (followVehicle)
                    centerOn(TOGGLE_TYPE.VEHICLE);
                callback.onVehicleInformationUpdated(vehicle);
            }
            callback.onVehicleUpdated(vehicle);
        }
    }

    // ---- VehicleOverlayReader3.IOnAction, on the reader's thread ------------------------------

    @Override
    public void onError(Exception e) {
        LogUtils.d("MapFragment", "Vehicle stream: " + e);
    }

    @Override
    public void onNewSession() {
        // The new session's updater starts right after this; it is told the selection then.
        handler.post(this::sendSelection);
    }

    @Override
    public void onVehicleAdded(Vehicle vehicle) {
        onVehicleUpdated(vehicle);
    }

    @Override
    public void onVehicleUpdated(Vehicle vehicle) {
        synchronized (pendingUpdated) {
            pendingRemoved.remove(vehicle.id);
            pendingUpdated.put(vehicle.id, vehicle);
        }
    }

    @Override
    public void onVehicleRemoved(Vehicle vehicle) {
        synchronized (pendingUpdated) {
            pendingUpdated.remove(vehicle.id);
            pendingRemoved.put(vehicle.id, vehicle);
        }
    }

    @Override
    public void onNewRoute(int key, JourneyMapPath journeyMapPath) {
        handler.post(() -> {
            if (mapView != null)
                drawPath(key, journeyMapPath, 4);
        });
    }

    @Override
    public void onRemoveRoute(int key) {
        handler.post(() -> {
            if (mapView != null)
                mapView.removePolyline(key);
        });
    }

    @Override
    public void onDataDownloaded() {
    }

    @Override
    public void onNewMinuteRoundingType(byte roundingType) {
        minuteRoundingType = roundingType;
    }

    @Override
    public void onNewSpeedDescriptionList(SpeedTextDescription[] descriptionArray) {
        speedDescriptions = descriptionArray;
    }

    @Override
    public void onSetVehicleRequestDone() {
    }

    @Override
    public void onRepaint() {
        handler.post(this::applyVehicleChanges);
    }
}
