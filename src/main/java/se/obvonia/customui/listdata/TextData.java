package se.obvonia.customui.listdata;

import se.obvonia.customui.listrows.RowType;

/**
 * A row of plain texts: the first is the title, a second one (if any) the sub text.
 */
public class TextData extends ListData
{
	public final String[] texts;

	public TextData(RowType type, String[] texts)
	{
		super(type);
		this.texts = texts;
	}
}
