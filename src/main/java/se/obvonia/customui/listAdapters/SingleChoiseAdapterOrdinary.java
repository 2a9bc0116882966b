/*
 * Shows TextCheckboxData items as a single-choice list in which only the row at selectedRow is
 * marked. getView picks a holder by layout: the wizard-card layout gets an image that switches
 * between checked and unchecked drawables, and any other layout gets a title, an optional
 * description and a radio button. A row tap stores its position as selectedRow, calls
 * notifyDataSetChanged so the visible rows rebind against the new selection, and then reports the
 * row to the IRowSelected callback.
 */
package se.obvonia.customui.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.TextCheckboxData;

public class SingleChoiseAdapterOrdinary extends ArrayAdapter<TextCheckboxData>
{
	public interface IRowSelected
	{
		void onRowSelected(TextCheckboxData data, int position);
	}

	private Context context;
	private TextCheckboxData[] data;
	private IRowSelected callback;
	/**
	 * Position of the marked row; a value that matches no position, such as -1, leaves every row
	 * unmarked.
	 */
	private int selectedRow;
	/**
	 * Row layout resource, compared with multi_selection_row_wizard_card to decide which holder a
	 * new row gets.
	 */
	private int layout;

	public SingleChoiseAdapterOrdinary(final Context context, final TextCheckboxData[] data, IRowSelected callback, int selectedRow)
	{
		this(context, data, callback, selectedRow, R.layout.urban_ticket_single_selection_row);
	}

	public SingleChoiseAdapterOrdinary(final Context context, final TextCheckboxData[] data, IRowSelected callback, int selectedRow, int layout)
	{
		super(context, android.R.layout.simple_list_item_1, data);
		this.context = context;
		this.data = data;
		this.callback = callback;
		this.selectedRow = selectedRow;
		this.layout = layout;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// Typed as Object because the tag holds either holder class; the instanceof test below
		// picks the binding branch.
		Object viewHolder;
		if (view == null)
		{
			final LayoutInflater inflater = LayoutInflater.from(this.context);
			view = inflater.inflate(this.layout, parent, false);
			if (this.layout == R.layout.multi_selection_row_wizard_card)
			{
				viewHolder = new WizardViewHolder(view);
			}
			else
			{
				viewHolder = new StandardViewHolder(view);
			}
			view.setTag(viewHolder);
		}
		else
			viewHolder = view.getTag();

		TextCheckboxData data = this.data[position];

		if (viewHolder instanceof StandardViewHolder)
		{
			StandardViewHolder standardViewHolder = (StandardViewHolder) viewHolder;
			standardViewHolder.txtTitle.setText(data.mText);
			// A null subtext hides the description with GONE so the row keeps no space for it; a
			// recycled row that once hid it needs the VISIBLE reset.
			if (data.mSubText != null)
			{
				standardViewHolder.txtDescription.setText(data.mSubText);
				standardViewHolder.txtDescription.setVisibility(View.VISIBLE);
			}
			else
			{
				standardViewHolder.txtDescription.setVisibility(View.GONE);
			}

			RunSafe.setDebugContentDescription(data.mText, standardViewHolder.txtTitle);
			standardViewHolder.rb.setChecked(position==this.selectedRow?true:false);
		}
		else
		{
			WizardViewHolder wizardViewHolder = (WizardViewHolder) viewHolder;
			wizardViewHolder.txtTitle.setText(data.mText);
			RunSafe.setDebugContentDescription(data.mText, wizardViewHolder.txtTitle);
			int res = position==this.selectedRow?R.drawable.ic_checked:R.drawable.ic_unchecked;
			wizardViewHolder.image.setImageResource(res);
		}


		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
            public void onClick(View v)
            {
                // With no callback the row ignores taps, and the selection stays as it was
                // constructed.
                if (callback != null)
                {
					selectedRow = position;

					// Rebinds the visible rows: with selectedRow 2, a tap on row 0 redraws row 2
					// unmarked and row 0 marked before the callback runs.
					notifyDataSetChanged();

					callback.onRowSelected(SingleChoiseAdapterOrdinary.this.data[position], position);
                }
            }
        });

		return view;

	}

	private static class StandardViewHolder
	{
		public final TextView txtTitle;
		public final TextView txtDescription;
		public final RadioButton rb;

		public StandardViewHolder(View view)
		{
			this.txtTitle = view.findViewById(R.id.textView1);
			this.txtDescription = view.findViewById(R.id.textView2);
			this.rb = view.findViewById(androidx.appcompat.R.id.checkbox);
		}
	}

	private static class WizardViewHolder
	{
		public final TextView txtTitle;
		public final ImageView image;

		public WizardViewHolder(View view)
		{
			this.txtTitle = view.findViewById(R.id.textView);
			this.image = view.findViewById(R.id.imageView);
		}
	}

	/**
	 * Reads the adapter's own array, the same one getView binds at each position.
	 */
	@Override
	public TextCheckboxData getItem(int location)
	{
		return this.data[location];
	}
}
