/*
 * Shows an array of TextData as rows of row_simple_text. getView inflates a row only when no
 * recycled one is given, then fills the title from the first text and the sub text from the
 * second.
 */
package se.obvonia.customui.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.TextData;

/**
 * Rows of plain text: each TextData's first text, and its second (if any) below it.
 */
public class Simple_Text_Adapter extends ArrayAdapter<TextData>
{
	public Simple_Text_Adapter(Context context, TextData[] data)
	{
		super(context, R.layout.row_simple_text, data);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// A recycled row already holds both text views, so only a null view needs inflating.
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.row_simple_text, parent, false);
		String[] texts = getItem(position).texts;
		((TextView)view.findViewById(R.id.textView1)).setText(texts[0]);
		TextView sub = view.findViewById(R.id.textView2);
		// A recycled row may still show an earlier item's sub text, so a one-text item clears it
		// and hides the view.
		sub.setText(texts.length > 1 ? texts[1] : "");
		sub.setVisibility(texts.length > 1 ? View.VISIBLE : View.GONE);
		return view;
	}
}
