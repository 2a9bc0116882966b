/*
 * Lists JourneyLineType entries as rows with a name and a checkbox set from each entry's enabled
 * flag. A row tap does not change the flag itself. It reports the entry, its position and the
 * opposite of its current state to the callback, and getView sets the checkbox from enabled, so
 * the entry must be updated for a rebind to show the change. getSelectedLines and getEnabledCount
 * summarise the enabled entries.
 */
package se.obvonia.customui.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.JourneyLineType;

public class TransportSelectionAdapterOrdinary extends ArrayAdapter<JourneyLineType>
{
	public interface onItemClicked
	{
		void onClick(JourneyLineType data, int position, boolean enabled);
	}

	private final Context context;
	private final JourneyLineType[] data;
	private final onItemClicked callback;

	/**
	 * Kept as the view tag so a recycled row reuses its title and checkbox without searching the
	 * view tree again.
	 */
	static class Holder
	{
		TextView txtTitle;
		CheckBox cb;
	}

	public TransportSelectionAdapterOrdinary(final Context context, final JourneyLineType[] data, onItemClicked callback)
	{
		super(context, android.R.layout.simple_list_item_1, data);
		this.data = data;
		this.context = context;
		this.callback = callback;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		Holder holder = null;
		if (view == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.multi_selection_row, parent,false);
			holder = new Holder();
			holder.txtTitle = view.findViewById(R.id.textView1);
			holder.cb = view.findViewById(androidx.appcompat.R.id.checkbox);
			view.setTag(holder);
		}
		else
		{
			holder = (Holder) view.getTag();
		}

		final JourneyLineType lineType = this.data[position];

		holder.txtTitle.setText(lineType.name);
		holder.cb.setChecked(lineType.enabled);

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
            public void onClick(View v)
            {
                // Passes !enabled as the requested new state; for example, an unchecked row
                // reports true.
                TransportSelectionAdapterOrdinary.this.callback.onClick(lineType, position, !lineType.enabled);
            }
        });

		return view;
	}

	@Override
	public JourneyLineType getItem(int location)
	{
		return this.data[location];
	}

	@Override
	public int getCount()
	{
		// A null array gives an empty list instead of an exception.
		return this.data != null ? this.data.length : 0;
	}

	/**
	 * ORs together the mask of each enabled entry; for example, enabled masks 1 and 4 give 5, and
	 * with none enabled the result is 0.
	 */
	public long getSelectedLines()
	{
		long mask = 0;

		for (int i = this.data.length - 1; i >= 0; --i)
		{
			JourneyLineType o = getItem(i);
			if (o.enabled)
			{
				mask |= o.mask;
			}
		}
		return mask;
	}

	public int getEnabledCount()
	{
		if (this.data != null)
		{
			int enabled = 0;
			for (int i = 0; i < this.data.length; ++i)
			{
				JourneyLineType o = getItem(i);
				if (o.enabled)
				{
					enabled++;
				}
			}
			return enabled;
		}
		return 0;
	}
}
