package se.obvonia.customui.listrows;

import se.obvonia.customui.listdata.StopAreaData;

/**
 * A departure row of a stop area's list; its data is the StopAreaData it shows.
 */
public class StopAreaTextRow implements Row
{
	private final StopAreaData data;

	public StopAreaTextRow(StopAreaData data)
	{
		this.data = data;
	}

	@Override
	public Object getData()
	{
		return data;
	}
}
