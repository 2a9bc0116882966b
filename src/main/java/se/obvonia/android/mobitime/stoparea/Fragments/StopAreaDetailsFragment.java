/*
 * Shows one line's departures towards one destination from a stop area and reports taps to the
 * host activity through IOnAction. onCreateView reads the stop area, line and selected departure
 * from the arguments and wires up the map and street view buttons. Every onResume, and each
 * onRefresh while the fragment is added, starts a FetchStopareaTimesTask. Its onSuccess joins the
 * departures of all returned lines into one list for DepartureAdapter, or shows a single message
 * row when there are none. onError reports only before a first success.
 */
package se.obvonia.android.mobitime.stoparea.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.GooglePlayHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Adapters.StopAreaAdapter;
import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.android.mobitime.stoparea.Tasks.FetchStopareaTimesTask;
import se.obvonia.android.util.Table;
import se.obvonia.customui.listAdapters.Simple_Text_Adapter;
import se.obvonia.customui.listdata.StopAreaData;
import se.obvonia.customui.listdata.TextData;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

/**
 * One line's next departures from a stop area (towards one destination), loaded from /cgi/mtc/sa
 * on each resume and on onRefresh. A row opens its deviations, the map button the large map, and
 * the street view button (only where Google Play services are) the stop's street view.
 * The arguments are those StopAreaDetailsActivity.createListFragment puts.
 */
public class StopAreaDetailsFragment extends XFragment implements FetchStopareaTimesTask.IOnDownloaded, AdapterView.OnItemClickListener {

    /**
     * What the map's toggle item centres on.
     */
    public enum TOGGLE_TYPE {
        STOP_AREA, VEHICLE, MY_LOCATION
    }

    public interface IOnAction {
        void onShowInformation();
        void onShowLargeMap(LayerPoint layerPoint);
        void onShowStreetView(LatLng position);
        void onRowSelected(StopAreaJourneyLink departure, LayerPoint layerPoint);
    }

    /**
     * Set on attach only when the host implements IOnAction and cleared on detach, so each use
     * checks it for null.
     */
    private IOnAction callback;
    private FetchStopareaTimesTask task;
    private ListView list;
    private LayerPoint stopArea;
    private String lineDesc;
    private String lineName;
    /**
     * A timetable departure time in milliseconds as a decimal string, taken from the arguments; it
     * is null when the key is absent.
     */
    private String selectedDeparture;
    /**
     * Null until the first onSuccess, which lets onError tell a first failure from a later one.
     */
    private List<StopAreaJourneyLink> departures;

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        // A host that does not implement IOnAction leaves callback null, so the buttons and row
        // taps then do nothing.
        callback = context instanceof IOnAction ? (IOnAction) context : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_stop_area_details, container, false);
        Bundle params = getArguments();
        // getArguments must be set and key_stoparea must hold a LayerPoint, since the button
        // handlers and load read stopArea later.
        stopArea = (LayerPoint) params.getSerializable("key_stoparea");
        lineDesc = params.getString("key_linedesc");
        lineName = params.getString("key_line_name");
        selectedDeparture = params.getString("key_selected_departure");

        TextView header = layout.findViewById(R.id.textView1);
        header.setText(lineDesc + " " + lineName);
        // getInt gives 0 when key_headertextcolor is absent, which is a fully transparent colour.
        header.setTextColor(params.getInt("key_headertextcolor"));
        ((TextView) layout.findViewById(R.id.textView2)).setText(stopArea.name);

        layout.findViewById(R.id.btnMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onShowLargeMap(stopArea);
            }
        });
        View streetView = layout.findViewById(R.id.btnStreetView);
        // Hidden without Google Play services, which the street view panorama needs; the listener
        // is still set but cannot be reached.
        streetView.setVisibility(GooglePlayHelper.isAvailable(getContext()) ? View.VISIBLE : View.GONE);
        streetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onShowStreetView(stopArea.getPosition());
            }
        });

        list = layout.findViewById(android.R.id.list);
        list.setOnItemClickListener(this);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume brings the times up to date after returning from another
        // screen.
        load();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the latest task so its result does not arrive for a view that is gone; onSuccess
        // also checks isAddedAndNotDestroyed.
        if (task != null) task.cancel(true);
    }

    public void onRefresh() {
        // Ignored while the fragment is not added, since load needs the stopArea and list that
        // onCreateView sets up.
        if (isAdded()) load();
    }

    private void load() {
        startLoadingAnimation();
        // The field keeps only the newest task, the one onDestroyView cancels.
        task = new FetchStopareaTimesTask(this);
        task.execute("/cgi/mtc/sa?id=" + StringUtils.urlEncode(stopArea.layerpointId) + "&region=" + stopArea.region
                + "&no=" + StringUtils.urlEncode(lineDesc) + "&to=" + StringUtils.urlEncode(lineName));
    }

    @Override
    public void onSuccess(Table table, byte viewType, byte minuteRoundingType, boolean showMissingRealtime) {
        // The animation stops before the added check, so it ends even when the result is dropped.
        stopLoadingAnimation();
        if (!isAddedAndNotDestroyed()) return;
        departures = new ArrayList<>();
        // Each entry of table.lines must be a StopAreaData; their departures are joined in table
        // order, one line after another.
        for (Object line : table.lines) departures.addAll(((StopAreaData) line).departures);
        if (departures.isEmpty()) {
            // Replaces any earlier departure list with a single message row, while departures
            // stays an empty list rather than null.
            list.setAdapter(new Simple_Text_Adapter(getContext(), new TextData[]{
                    new TextData(RowType.ROW_SIMPLE_TEXT, new String[]{getString(R.string.tr_16_149)})}));
        } else {
            list.setAdapter(new DepartureAdapter(getContext(), departures, viewType, minuteRoundingType, showMissingRealtime, selectedDeparture));
        }
    }

    /**
     * The error dialog shows only while nothing has been loaded; later errors keep the last list.
     */
    @Override
    public void onError(Exception exception) {
        stopLoadingAnimation();
        // Once any success has set departures, even to an empty list, an error only stops the
        // animation.
        if (isAdded() && departures == null) ActivityX.showDialog(getActivityX(), DialogMessages.getErrorMessage(exception));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Taps on items of any other type, or while there is no host callback, do nothing.
        if (item instanceof StopAreaJourneyLink && callback != null) {
            callback.onRowSelected((StopAreaJourneyLink) item, stopArea);
        }
    }

    /**
     * The departure the map selects, as the time of its timetable departure in milliseconds: the
     * one chosen on the map before, else the next one; null while there is none.
     */
    public String getSelectedVehicleDeparture() {
        if (selectedDeparture != null) return selectedDeparture;
        // Falls back to the first loaded departure, in table order, in the same format as
        // StopAreaMapFragment.getSelectedVehicleDeparture: a deptime as a decimal string.
        return departures == null || departures.isEmpty() ? null : Long.toString(departures.get(0).deptime);
    }

    public String getTowards() {
        // The destination from key_line_name, which load also sends as the to parameter.
        return lineName;
    }

    /**
     * The departure rows: time (as the stop area list shows it), timetable time and stop point,
     * and "!" for a deviation; the departure chosen on the map is marked.
     */
    private static class DepartureAdapter extends ArrayAdapter<StopAreaJourneyLink> {
        private final byte viewType;
        private final byte roundingType;
        private final boolean showMissingRealtime;
        private final String selected;

        DepartureAdapter(Context context, List<StopAreaJourneyLink> departures, byte viewType, byte roundingType, boolean showMissingRealtime, String selected) {
            super(context, R.layout.row_stoparea_departure, departures);
            this.viewType = viewType;
            this.roundingType = roundingType;
            this.showMissingRealtime = showMissingRealtime;
            this.selected = selected;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.row_stoparea_departure, parent, false);
            StopAreaJourneyLink departure = getItem(position);
            // A match needs the exact string Long.toString(deptime); a real-time change does not
            // affect it, since deptime is the timetable time.
            boolean isSelected = XUtils.equals(selected, Long.toString(departure.deptime));
            // The selected colour overrides the alternating ones.
            view.setBackgroundColor(ContextCompat.getColor(getContext(), isSelected ? R.color.row_selected
                    : position % 2 == 0 ? R.color.row_color_1 : R.color.row_color_2));
            ((TextView) view.findViewById(R.id.textView1)).setText(StopAreaAdapter.getTimeText(getContext(), departure,
                    viewType, roundingType, showMissingRealtime, XUtils.getTime()));
            // textView1 shows the expected time through getTimeText, and this shows the timetable
            // time, joined with the track through sa_time_track when the departure has one.
            String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(departure.deptime));
            ((TextView) view.findViewById(R.id.textView2)).setText(departure.track == null ? time
                    : getContext().getString(R.string.sa_time_track, time, departure.track));
            ((TextView) view.findViewById(R.id.textView3)).setText(departure.deviations.length > 0 ? "!" : "");
            return view;
        }
    }
}
