/*
 * Shows an array of LayerPoint items as rows that display each point's name and pass taps to an
 * OnItemClick callback. getView inflates sa_cluster_item_row only for a new row, keeps its text
 * and image views in a Holder stored as the view tag, and rewires both click listeners on each
 * bind. A tap on the row calls onItemClick, and a tap on the image calls onZoomToSA, each with
 * that row's LayerPoint.
 */
package se.obvonia.customui.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.customui.TintableImageView;

public class LayerPointAdapterOrdinary extends ArrayAdapter<LayerPoint>
{
	/**
	 * Must be non-null, since both click handlers call it directly.
	 */
	private final OnItemClick callback;
	private final Context context;
	private final LayerPoint[] layerPoints;

	public interface OnItemClick
	{
		void onItemClick(LayerPoint layerPoint);
		void onZoomToSA(LayerPoint layerPoint);
	}

	private static class Holder
	{
		private final TextView textView;
		private final TintableImageView imageButton;

		public Holder(View view)
		{
			this.textView = view.findViewById(R.id.textView1);
			this.imageButton = view.findViewById(R.id.imageView1);
		}
	}

	public LayerPointAdapterOrdinary(Context context, LayerPoint[] layerPoints, OnItemClick callback)
	{
		super(context, android.R.layout.simple_list_item_1, layerPoints);

		this.callback = callback;
		this.context = context;
		this.layerPoints = layerPoints;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		Holder h;
		if (view == null)
		{
			final LayoutInflater inflater = LayoutInflater.from(this.context);
			view = inflater.inflate(R.layout.sa_cluster_item_row, null);
			h = new Holder(view);
			view.setTag(h);
		}
		else
			h = (Holder)view.getTag();

		final LayerPoint lp = this.layerPoints[position];
		h.textView.setText(lp.name);

		// Listeners are replaced on every bind so that a recycled row reports the point it now
		// shows, not the one it was created for.
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				LayerPointAdapterOrdinary.this.callback.onItemClick(lp);
			}
		});

		h.imageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				LayerPointAdapterOrdinary.this.callback.onZoomToSA(lp);
			}
		});

		return view;
	}
}
