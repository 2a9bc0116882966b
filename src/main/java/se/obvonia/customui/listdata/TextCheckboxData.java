package se.obvonia.customui.listdata;

import se.obvonia.customui.listrows.RowType;

/**
 * A text row with a check mark: title, optional sub text and whether the row is selected.
 */
public class TextCheckboxData extends ListData
{
	public String mText;
	public String mSubText;
	public boolean mSelected;

	public TextCheckboxData(RowType type, String text, boolean selected)
	{
		super(type);
		this.mText = text;
		this.mSelected = selected;
	}
}
