/*
 * Shows the departures for one stop area as a sortable list, with an optional map above it.
 * onCreateView reads the stop area and region from the arguments, adds a child map fragment and
 * restores the saved sort order. onResume replaces that map and starts a repeating timer that
 * calls load, which runs FetchStopareaTimesTask and gets its rows back in onSuccess or onError.
 * The fetched rows are kept in tableLines, so the two arrow buttons re-sort them locally without a
 * new fetch. When the map reports it has loaded, a region feature flag decides whether to set it
 * up, which starts GenerateStopAreaSignTask whose bitmap returns through onCreated.
 */
package se.obvonia.android.mobitime.stoparea.Fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimerTask;

import org.oscim.core.GeoPoint;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.stoparea.Adapters.StopAreaAdapter;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Tasks.FetchStopareaTimesTask;
import se.obvonia.android.mobitime.stoparea.Tasks.GenerateStopAreaSignTask;
import se.obvonia.android.util.Table;
import se.obvonia.android.util.ui.ToutchableFrameLayout;
import se.obvonia.customui.listAdapters.Simple_Text_Adapter;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.StopAreaData;
import se.obvonia.customui.listdata.TextData;
import se.obvonia.customui.listdata.UnspecifiedData;
import se.obvonia.customui.listrows.Row;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.customui.listrows.StopAreaTextRow;
import se.obvonia.util.OneTimer;
import se.obvonia.util.XUtils;

/**
 * Acts as its own list click listener, fetch callback, sign bitmap callback and map callback, so
 * every asynchronous result comes back to this instance.
 */
public class StopAreaFragment extends XFragment implements AdapterView.OnItemClickListener, FetchStopareaTimesTask.IOnDownloaded, GenerateStopAreaSignTask.IBitmapCreated, MapFragment.IOnAction {
    /**
     * Reload period of 20 * 1000 ms: resumeTimers runs load at once and then every 20 seconds
     * until onPause cancels it.
     */
    private final static long LOAD_DELAY = 20 * 1000;
    /**
     * Argument key for the serializable LayerPoint read in onCreateView; the same arguments must
     * also carry an int under "key_region_id".
     */
    public final static String KEY_LAYERPOINT = "key_stoparea";
    public final static String KEY_VEHICLE_PARAMS = "key_vehicle_params";

    private final static long REFRESH_DELAY = 5 * 1000;

    public final static String TAG = "StopAreaFragment.tag";

    /**
     * Each getString returns exactly the constant's name, so the text stored in onPause turns back
     * into the same constant through SORT_STATE.valueOf in onCreateView.
     */
    public enum SORT_STATE {
        DESCENDING_LINES_DESTINATION {
            public String getString() {
                return "DESCENDING_LINES_DESTINATION";
            }
        },
        ASCENDING_LINES_DESTINATION {
            public String getString() {
                return "ASCENDING_LINES_DESTINATION";
            }
        },
        DESCENDING_TIME {
            public String getString() {
                return "DESCENDING_TIME";
            }
        },
        ASCENDING_TIME{
            public String getString() {
                return "ASCENDING_TIME";
            }
        };

        abstract public String getString() ;
    };

    /**
     * Path of the stop area request; load appends the stop id and region as query parameters.
     */
    private static final String BASEURI = "/cgi/mtc/sa";

    /**
     * The repeating reload task currently scheduled, or null while paused; pauseTimers cancels it
     * before any new one is made.
     */
    private TimerTask timer;
    private GenerateStopAreaSignTask signTask;
    private  FetchStopareaTimesTask fetchStopareaTimesTask;

    @BindView(android.R.id.list) protected ListView list;
    @BindView(R.id.listCard) protected View listCard;
    @BindView(R.id.arrow_line) protected ImageView arrowLine;
    @BindView(R.id.arrow_time) protected ImageView arrowTime;

    @BindView(R.id.map_layout) protected View mapLayout;

    private MapFragment mapFragment;
    private ToutchableFrameLayout toutchView;
    private int region;
    private Region currentRegion;
    /**
     * Starting order, replaced in onCreateView by the stored value and changed by the two arrow
     * buttons.
     */
    private SORT_STATE sortState = SORT_STATE.DESCENDING_LINES_DESTINATION;



    private long lastRefresh;
    /**
     * Set to true after the first successful fetch; from then on onError shows no dialog, so a
     * failed background refresh keeps the old rows quietly.
     */
    private boolean silentFail;
    private LayerPoint stopArea;
    private boolean showMissingRealtime;
    /**
     * Scroll offset captured before each fetch and reapplied in setListAdapter, so a refresh does
     * not jump the list back to the top.
     */
    private Point scrollPos;
    private View mView;
    private PbDB pbDB;

    private IOnAction callback;
    /**
     * Rows from the last successful fetch, null until then; refreshLocal rebuilds the adapter from
     * it, and createListAdapter sorts it in place.
     */
    private List tableLines;

    /**
     * The host context must implement IOnAction; if it does not, the cast fails, callback stays
     * null, and row taps and the large map do nothing.
     */
    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        try {
            callback = (IOnAction) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the callback stops taps that arrive after detaching from reaching the old host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.print_trace();
        // The root view is also kept in mView so onNoMap can find the weight holder later.
        View layout = mView = inflater.inflate(R.layout.stoparea_list_map_fragment_layout, container, false);
        ButterKnife.bind(this, layout);
        Bundle params = getArguments();
        // getArguments must be non-null here, and the same bundle is passed on to the map
        // fragment.
        setStopArea((LayerPoint) params.getSerializable(KEY_LAYERPOINT));
        // Old rows are dropped, so refreshLocal does nothing until a new fetch succeeds.
        tableLines = null;
        this.list.setOnItemClickListener(this);
        this.region = params.getInt("key_region_id");
        this.currentRegion = getRegion();
        // The list card stays invisible until setListAdapter installs the first adapter.
        listCard.setVisibility(View.INVISIBLE);

        // The map reports back through this fragment; its onMapLoaded call is what triggers
        // setupMapIfNeeded.
        mapFragment = MapFragment.initWithType(MapFragment.MAP_TYPE.VTM,null, currentRegion, this);
        mapFragment.setArguments(getArguments());

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mapFragmentContainer, mapFragment);
        TransactionCommitHelper.commit(getChildFragmentManager(), fragmentTransaction);
        pbDB = new PbDB(getContext(), PbDB.NAME.GLOBAL);
        // Falls back to DESCENDING_LINES_DESTINATION when nothing was stored yet.
        sortState = SORT_STATE.valueOf(pbDB.getString("key_stop_area_sortinngs",SORT_STATE.DESCENDING_LINES_DESTINATION.getString()));
        arrowLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The line arrow flips between the two line orders; from either time order it
                // always returns to DESCENDING_LINES_DESTINATION. Example: ASCENDING_TIME becomes
                // DESCENDING_LINES_DESTINATION.
                switch (sortState){
                    case DESCENDING_LINES_DESTINATION:
                        sortState = SORT_STATE.ASCENDING_LINES_DESTINATION;
                        break;
                    case ASCENDING_LINES_DESTINATION:
                        sortState = SORT_STATE.DESCENDING_LINES_DESTINATION;
                        break;
                    case DESCENDING_TIME:
                        sortState = SORT_STATE.DESCENDING_LINES_DESTINATION;
                        break;
                    case ASCENDING_TIME:
                        sortState = SORT_STATE.DESCENDING_LINES_DESTINATION;
                        break;
                }
                resetArrows();
                refreshLocal();
            }
        });

        arrowTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The time arrow goes DESCENDING_TIME to ASCENDING_TIME, and every other state,
                // including either line order, goes to DESCENDING_TIME.
                switch (sortState){
                    case DESCENDING_LINES_DESTINATION:
                        sortState = SORT_STATE.DESCENDING_TIME;
                        break;
                    case ASCENDING_LINES_DESTINATION:
                        sortState = SORT_STATE.DESCENDING_TIME;
                        break;
                    case DESCENDING_TIME:
                        sortState = SORT_STATE.ASCENDING_TIME;
                        break;
                    case ASCENDING_TIME:
                        sortState = SORT_STATE.DESCENDING_TIME;
                        break;
                }
                resetArrows();
                refreshLocal();
            }
        });
        resetArrows();
        return layout;
    }
    /**
     * Sets the icon and tint of both arrows in one call so they never show a mixed state.
     */
    private void renderArrows(int lineRes,int lineColor,int timeRes,int timeColor){
        arrowLine.setImageResource(lineRes);
        arrowLine.setColorFilter(lineColor);
        arrowTime.setImageResource(timeRes);
        arrowTime.setColorFilter(timeColor);
    }
    /**
     * The arrow for the active sort is tinted with the region color and the other is black; a
     * collapse icon marks a descending order and an expand icon an ascending or inactive one.
     */
    private void resetArrows(){
        int activeColor  =getActivityX().getRegionColor(22, IXFragmentCallbacks.EColoring.NORMAL);
        switch (sortState){
            case DESCENDING_LINES_DESTINATION:
                renderArrows(R.mipmap.ic_collapse_arrow,activeColor,R.mipmap.ic_expand_arrow,Color.BLACK);
                break;
            case ASCENDING_LINES_DESTINATION:
                renderArrows(R.mipmap.ic_expand_arrow,activeColor,R.mipmap.ic_expand_arrow,Color.BLACK);
                break;
            case DESCENDING_TIME:
                renderArrows(R.mipmap.ic_expand_arrow,Color.BLACK,R.mipmap.ic_collapse_arrow,activeColor);
                break;
            case ASCENDING_TIME:
                renderArrows(R.mipmap.ic_expand_arrow,Color.BLACK,R.mipmap.ic_expand_arrow,activeColor);
                break;
        }
    }

    /**
     * Hides the map and changes the layout's weight sum so the list takes the space the map would
     * have used.
     */
    private void onNoMap() {
        mapLayout.setVisibility(View.GONE);
        ((LinearLayout) mView.findViewById(R.id.linearLayoutWeightHolder)).setWeightSum(60);
    }

    /**
     * The map is set up only when that bit is set in the region's featuresVehicleMap; otherwise
     * the map area is removed.
     */
    private void setupMapIfNeeded() {
        if ((getRegion().featuresVehicleMap & 0x200) != 0) {
            toutchView = mapLayout.findViewById(R.id.toutchView);
            initMap();
        } else {
            onNoMap();
        }
    }

    /**
     * Skips the fetch when the fragment is not attached, since load needs the list view.
     */
    public void onRefresh() {
        if (isAdded()) load();
    }

    /**
     * Re-sorts and redraws the cached rows with the current sortState; before any successful fetch
     * there is nothing to show, so it does nothing.
     */
    public void refreshLocal() {
        if (isAdded() && tableLines != null) {
            setListAdapter(createListAdapter(tableLines));
        }
    }

    public void onLocationPermissionGranted() {
        if(this.mapFragment != null) mapFragment.onLocationPermissionGranted();
    }

    /**
     * Only StopAreaTextRow items are handled, so taps on the divider or the empty-list text are
     * ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof StopAreaTextRow && callback != null) {
            Row row = (Row) item;
            StopAreaData data = (StopAreaData) row.getData();
            callback.onRowSelected(this.getStopArea(), data.lineno, data.destination);
        }
    }

    /**
     * Both accessors lock this instance so a read never sees a half-finished change.
     */
    private synchronized LayerPoint getStopArea() {
        return stopArea;
    }

    private synchronized void setStopArea(LayerPoint stopArea) {
        // Keeps the current reference when the new stop area equals it.
        if (XUtils.equals(stopArea, this.stopArea)) return;
        this.stopArea = stopArea;
    }


    @Override
    public void onCreated(Bitmap image, int useSmallMap) {
        if (isAdded()) {
            mapFragment.addStopArea(stopArea, image, useSmallMap);
        } else {
            if (image != null && !image.isRecycled()) image.recycle();
        }
    }

    /**
     * The count includes the divider row: 5 departures give 6 rows and zoom 12, while 6 departures
     * give 7 rows and zoom 14. With no adapter yet it is 12.
     */
    private int getZoomLevel() {
        ListAdapter adapter = list.getAdapter();
        int count = adapter != null ? adapter.getCount() : 0;
        return count > 6 ? 14 : 12;
    }

    /**
     * Tapping the map overlay asks the host for the large map; map setup and the sign task run
     * only when the stop area has a location.
     */
    private void initMap() {
        LayerPoint stopArea = getStopArea();

        if (toutchView != null) {
             toutchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        if (mapFragment != null) {
                            mapFragment.makeWhite();
                        }
                        callback.onLargeMap(getStopArea());
                    }
                }
            });
        }

        if (stopArea != null) {
            GeoPoint stopAreaGeoPoint = stopArea.getLocationGeoPoint();
            if (stopAreaGeoPoint != null) {
                // The sign task builds the stop bitmap for this region and hands it to onCreated,
                // which places it on the map.
                signTask = new GenerateStopAreaSignTask(this);
                signTask.execute(getRegion());

                mapFragment.setZoom(getZoomLevel());
                mapFragment.setCenter(stopAreaGeoPoint);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (signTask != null) signTask.cancel(true);
        if (fetchStopareaTimesTask != null) fetchStopareaTimesTask.cancel(true);
        if (toutchView != null) toutchView.setOnClickListener(null);
    }

    /**
     * Does nothing without a stop area; otherwise it shows the loading animation and starts a new
     * fetch whose result arrives in onSuccess or onError.
     */
    protected void load() {
        // Captured before the fetch so setListAdapter can restore the same position once new rows
        // arrive.
        scrollPos = ActivityX.getScrollPosition(list);
        LayerPoint stopArea = getStopArea();
        if (stopArea != null) {
            startLoadingAnimation();
            fetchStopareaTimesTask = new FetchStopareaTimesTask(this);
            // For example, id 42 in region 7 gives "/cgi/mtc/sa?id=42&region=7".
            String path = new StringBuilder(BASEURI).append("?id=").append(stopArea.layerpointId)
                    .append("&region=").append(stopArea.region).toString();
            fetchStopareaTimesTask.execute(path);

        }
    }

    /**
     * Static, so the values from the latest fetch are shared by every instance; viewType is passed
     * to each StopAreaAdapter built afterwards.
     */
    public static byte minuteRoundingType;
    public static byte viewType;

    @Override
    public void onSuccess(Table table, byte viewType, byte minuteRoundingType, boolean showMissingRealtime) {
        stopLoadingAnimation();
        if (isAddedAndNotDestroyed()) {
            StopAreaFragment.minuteRoundingType = minuteRoundingType;
            StopAreaFragment.viewType = viewType;
            this.showMissingRealtime = showMissingRealtime;

            // After this first success, later fetch errors no longer raise a dialog.
            silentFail = true;

            tableLines = table.lines;
            setListAdapter(createListAdapter(tableLines));
        }
    }

    @Override
    public void onError(Exception exception) {
        stopLoadingAnimation();
        if (isAdded()) {
            if (!silentFail) ActivityX.showDialog(getActivityX(), DialogMessages.getErrorMessage(exception));
            ListAdapter adapter = list.getAdapter();
            if (adapter instanceof StopAreaAdapter) {
                ((StopAreaAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the list card, which stays invisible until the first adapter, and reapplies the saved
     * scroll offset.
     */
    public void setListAdapter(ListAdapter adapter) {
        stopLoadingAnimation();
        list.setAdapter(adapter);
        listCard.setVisibility(View.VISIBLE);

        if (scrollPos != null) {
            ActivityX.restoreScrollPositionDirectly(list, scrollPos.x, scrollPos.y);
        }
    }

    /**
     * With no rows, one text row with the empty message is shown. Otherwise a divider header comes
     * first, then one row per departure in the current sort order.
     */
    protected ListAdapter createListAdapter(final List lines) {
        if (lines.size() == 0) {
            TextData[] data = new TextData[] {
                    new TextData(RowType.ROW_SIMPLE_TEXT, new String[] { getString(R.string.tr_16_149) })
            };
            return new Simple_Text_Adapter(CompatHelper.getContext(this), data);
        } else {
            ArrayList<ListData> listData = new ArrayList<ListData>();
            listData.add(new DividerData(RowType.ROW_STOPAREA_DIVIDER, new String[] { getString(R.string.tr_16_356), getString(R.string.tr_16_148) }, region));
            // Collections.sort reorders the passed list itself, so tableLines keeps the last
            // chosen order.
            Collections.sort(lines, new Comparator() {
                public int compare(Object lhs, Object rhs){
                    try {
                        StopAreaData a =(StopAreaData) lhs;
                        StopAreaData b =(StopAreaData) rhs;

                        switch (sortState){
                            case DESCENDING_LINES_DESTINATION:
                                return StopAreaData.DESCENDING_LINES_DESTINATION_COMPARATOR.compare(a, b);
                            case ASCENDING_LINES_DESTINATION:
                                // The ascending orders reuse the descending comparators with the
                                // arguments swapped, which reverses the result.
                                return StopAreaData.DESCENDING_LINES_DESTINATION_COMPARATOR.compare(b, a);
                            case DESCENDING_TIME:
                                return StopAreaData.DESCENDING_TIME_COMPARATOR.compare(a, b);
                            case ASCENDING_TIME:
                                return StopAreaData.DESCENDING_TIME_COMPARATOR.compare(b, a);
                        }
                    }catch (Throwable e){

                    }

                    return 0;

                }
            });

            // Adds rows until reading past the end of the list throws
            try {

                for(int i = 0; ;i++)
                    listData.add(new UnspecifiedData(RowType.ROW_STOPAREA, lines.get(i)));
            } catch (ArrayIndexOutOfBoundsException e) {}
            // The adapter gets the divider plus every row, and the viewType and
            // showMissingRealtime from the latest fetch.
            return new StopAreaAdapter(CompatHelper.getContext(this), listData, viewType, showMissingRealtime, region);
        }
    }

    /**
     * Cancelling first keeps only one reload task scheduled when onResume runs again.
     */
    private void resumeTimers() {
        pauseTimers();

        timer = new TimerTask() {
            public void run() {
                load();
            }
        };

        // A start delay of 0 makes the first load happen at once, then it repeats every
        // LOAD_DELAY.
        OneTimer.instance().schedule(timer, 0, LOAD_DELAY);
    }

    private void pauseTimers() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onMapLoaded() {
        setupMapIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapFragment = MapFragment.initWithType(MapFragment.MAP_TYPE.VTM,null, currentRegion,this);
        mapFragment.setArguments(getArguments());

        FragmentManager  mapFragmentManager = getChildFragmentManager();
        FragmentTransaction mapFragmentTransaction = mapFragmentManager.beginTransaction();
        mapFragmentTransaction.replace(R.id.mapFragmentContainer, mapFragment);
        TransactionCommitHelper.commit(getChildFragmentManager(), mapFragmentTransaction);

        if (PermissionHelper.canAccessLocation(CompatHelper.getContext(this)))
            onLocationPermissionGranted();
        resumeTimers();
    }

    @Override
    public void onPause() {
        super.onPause();


        // pbDB is normally made in onCreateView; this covers a pause that comes when it was never
        // set.
        if (pbDB == null) {
            pbDB = new PbDB(getContext(), PbDB.NAME.GLOBAL);
        }
        pbDB.putString("key_stop_area_sortinngs", sortState.getString());
        pbDB.commit();

        pauseTimers();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /**
     * The vehicle, link and selection callbacks from the map are left empty, so map events do not
     * change this list.
     */
    @Override
    public void onVehicleUpdated(Vehicle vehicle) {}

    @Override
    public void onVehicleInformationUpdated(Vehicle vehicle) {}

    /**
     * Implemented by the host: onRowSelected gets the stop area with the tapped line number and
     * destination, and onLargeMap gets the stop area when the map overlay is tapped.
     */
    public interface IOnAction {
        void onShowInformation();
        void onLargeMap(LayerPoint stopArea);
        public void onRowSelected(LayerPoint stopArea, String lineNo, String destination);
    }

    @Override
    public void onSelectLink(String stopAreaText, String time, JourneyLinkData link, GeoPoint geoPoint) {
    }

    @Override
    public void onVehicleSelectionChanged(Vehicle oldSelected, Vehicle newSelected, boolean centerVehicle) {
    }

    @Override
    public void onSelectedVehicleRemoved(Vehicle selectedVehicle) {}

    @Override
    public void upDateSelectedLink(JourneyLinkData jld) {}
}
