package se.obvonia.customui.listrows;

/**
 * The kinds of list rows.
 */
public enum RowType
{
	ROW_SIMPLE_TEXT, ROW_STOPAREA_DIVIDER, ROW_STOPAREA, ROW_ICON_TEXT, ROW_CHECKBOX
}
