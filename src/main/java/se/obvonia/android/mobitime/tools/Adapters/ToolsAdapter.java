package se.obvonia.android.mobitime.tools.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.IconTextData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listrows.Row;

/**
 * The settings menu's rows, each an icon and a text (IconTextData). getItem gives a Row whose data
 * is the row's ListData, as ToolsActivity.onItemClick reads it. The rows look the same in every
 * region; the region id is the screen's.
 */
public class ToolsAdapter extends BaseAdapter {
    private final Context context;
    private final List<ListData> data;

    public ToolsAdapter(Context context, List<ListData> data, int regionId) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        final ListData row = data.get(position);
        return (Row) () -> row;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.row_icon_text, parent, false);
        IconTextData row = (IconTextData) data.get(position);
        ((ImageView) view.findViewById(R.id.imageView1)).setImageResource(row.icon);
        ((TextView) view.findViewById(R.id.textView1)).setText(row.text);
        return view;
    }
}
