package se.obvonia.customui.listdata;

import se.obvonia.customui.listrows.RowType;

/**
 * The data of one list row: the row type that shows it and a free tag (ToolsActivity keeps its action there).
 */
public abstract class ListData
{
	public final RowType type;
	public Object tag;

	protected ListData(RowType type)
	{
		this.type = type;
	}
}
