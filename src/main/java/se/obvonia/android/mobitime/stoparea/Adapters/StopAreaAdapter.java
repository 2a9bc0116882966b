/*
 * Adapts a prepared list of rows for a stop area's departures. The constructor wraps each
 * ROW_STOPAREA entry's StopAreaData in a StopAreaTextRow once. The original list still decides
 * each position's view type and supplies the divider texts. Only departure rows can be tapped.
 * getTimeText formats one departure as minutes from now or as a clock time, and
 * StopAreaDetailsFragment's rows use it too.
 */
package se.obvonia.android.mobitime.stoparea.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaFragment;
import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.StopAreaData;
import se.obvonia.customui.listdata.UnspecifiedData;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.customui.listrows.StopAreaTextRow;
import se.obvonia.util.XUtils;

/**
 * A stop area's departure list: divider rows (column titles) and one row a line and destination
 * with its next two departures. getItem gives a StopAreaTextRow for a departure row, else the
 * ListData itself.
 */
public class StopAreaAdapter extends BaseAdapter {
    /** The answer's view type for departures as clock times; others show minutes from now. */
    public static final byte VIEW_TYPE_CLOCK = 1;

    private final Context context;
    private final List<ListData> data;
    /**
     * Runs parallel to data, with the same length and order: a StopAreaTextRow where data holds a
     * ROW_STOPAREA entry, else that entry itself.
     */
    private final Object[] items;
    private final byte viewType;
    private final boolean showMissingRealtime;

    public StopAreaAdapter(Context context, ArrayList<ListData> data, byte viewType, boolean showMissingRealtime, int region) {
        this.context = context;
        this.data = data;
        this.viewType = viewType;
        this.showMissingRealtime = showMissingRealtime;
        items = new Object[data.size()];
        for (int i = 0; i < items.length; i++) {
            ListData d = data.get(i);
            // A ROW_STOPAREA entry must be an UnspecifiedData holding StopAreaData, or the casts
            // throw.
            items[i] = d.type == RowType.ROW_STOPAREA ? new StopAreaTextRow((StopAreaData) ((UnspecifiedData) d).data) : d;
        }
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // This must cover both values getItemViewType returns, so ListView only recycles a view
        // into a position of the same type and the layout casts in getView hold.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).type == RowType.ROW_STOPAREA ? 1 : 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Dividers (type 0) are disabled, so taps reach only departure rows.
        return getItemViewType(position) == 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (getItemViewType(position) == 0) {
            if (view == null) view = LayoutInflater.from(context).inflate(R.layout.row_stoparea_divider, parent, false);
            // Every entry that is not ROW_STOPAREA is taken as a DividerData with at least two
            // texts.
            String[] texts = ((DividerData) data.get(position)).texts;
            ((TextView) view.findViewById(R.id.textView1)).setText(texts[0]);
            ((TextView) view.findViewById(R.id.textView2)).setText(texts[1]);
            return view;
        }
        if (view == null) view = LayoutInflater.from(context).inflate(R.layout.row_stoparea, parent, false);
        StopAreaData row = (StopAreaData) ((StopAreaTextRow) items[position]).getData();
        // Rows alternate two colours by position, counting dividers too, so even positions take
        // row_color_1.
        view.setBackgroundColor(ContextCompat.getColor(context, position % 2 == 0 ? R.color.row_color_1 : R.color.row_color_2));
        ((TextView) view.findViewById(R.id.textView1)).setText(row.lineno);
        ((TextView) view.findViewById(R.id.textView2)).setText(row.destination);
        // Read once so both departure cells count minutes from the same instant.
        long now = XUtils.getTime();
        for (int i = 0; i < 2; i++) {
            TextView time = view.findViewById(i == 0 ? R.id.textView3 : R.id.textView4);
            // A line with one departure leaves the second cell empty; the empty string also clears
            // old text from a recycled view.
            time.setText(i < row.departures.size() ? getTimeText(context, row.departures.get(i), viewType,
                    StopAreaFragment.minuteRoundingType, showMissingRealtime, now) : "");
        }
        return view;
    }

    /**
     * A departure as the list shows it: minutes from now ("Now" below one minute, rounded by the
     * minute rounding type: 0 drops the seconds, 1 rounds to the nearest minute, 2 counts a started
     * minute) or the clock time, with "*" when it has no real time and showMissingRealtime is set.
     */
    public static String getTimeText(Context context, StopAreaJourneyLink departure, byte viewType, byte roundingType, boolean showMissingRealtime, long now) {
        String text;
        if (viewType == VIEW_TYPE_CLOCK) {
            text = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(departure.getTime()));
        } else {
            // Past departures clamp to 0 and so show Now. Milliseconds become whole seconds first,
            // then minutes: 29 s gives 0 (Now) with types 0 and 1 and gives 1 with type 2; 125 s
            // gives 2, 2 and 3.
            long seconds = Math.max(0, departure.getTime() - now) / 1000;
            long minutes = roundingType == 1 ? (seconds + 30) / 60 : roundingType == 2 ? (seconds + 59) / 60 : seconds / 60;
            text = minutes == 0 ? context.getString(R.string.sa_now) : context.getString(R.string.sa_minutes, minutes);
        }
        // The star is added after either format, so a clock time can carry it too.
        return showMissingRealtime && !departure.hasRealtime() ? text + "*" : text;
    }
}
