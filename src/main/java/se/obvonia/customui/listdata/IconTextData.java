package se.obvonia.customui.listdata;

import se.obvonia.customui.listrows.RowType;

/**
 * A row of an icon (a drawable resource) and a text; the tag is the caller's (ToolsActivity's action).
 */
public class IconTextData extends ListData
{
	public final int icon;
	public final String text;

	public IconTextData(RowType type, int icon, String text, Object tag)
	{
		super(type);
		this.icon = icon;
		this.text = text;
		this.tag = tag;
	}
}
