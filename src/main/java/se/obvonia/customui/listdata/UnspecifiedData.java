package se.obvonia.customui.listdata;

import se.obvonia.customui.listrows.RowType;

/**
 * A row whose data is any object; the row type tells the adapter how to show it.
 */
public class UnspecifiedData extends ListData
{
	public final Object data;

	public UnspecifiedData(RowType type, Object data)
	{
		super(type);
		this.data = data;
	}
}
