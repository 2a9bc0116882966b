package se.obvonia.customui.listdata;

import se.obvonia.customui.listrows.RowType;

/**
 * A divider (column header) row: one text a column, for the list of the given region.
 */
public class DividerData extends ListData
{
	public final String[] texts;

	public DividerData(RowType type, String[] texts, int region)
	{
		super(type);
		this.texts = texts;
	}
}
