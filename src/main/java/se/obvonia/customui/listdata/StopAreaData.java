package se.obvonia.customui.listdata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;

/**
 * One row of a stop area's departure list: a line and its destination with their next departures,
 * earliest first. The DESCENDING comparators give the list's natural order from the top down (line
 * 1 above line 2, the next departure first); the ascending orders are the same comparators reversed.
 */
public class StopAreaData
{
	public final String lineno;
	public final String destination;
	public final List<StopAreaJourneyLink> departures = new ArrayList<StopAreaJourneyLink>();

	public StopAreaData(String lineno, String destination)
	{
		this.lineno = lineno;
		this.destination = destination;
	}

	/** The time of the next departure. */
	public long getFirstTime()
	{
		return departures.get(0).getTime();
	}

	/** By line number (numerically where both start with digits), then destination, then time. */
	public static final Comparator<StopAreaData> DESCENDING_LINES_DESTINATION_COMPARATOR = new Comparator<StopAreaData>()
	{
		@Override
		public int compare(StopAreaData a, StopAreaData b)
		{
			int result = compareLines(a.lineno, b.lineno);
			if (result == 0)
				result = a.destination.compareToIgnoreCase(b.destination);
			return result != 0 ? result : Long.compare(a.getFirstTime(), b.getFirstTime());
		}
	};

	/** By the next departure's time, then as DESCENDING_LINES_DESTINATION_COMPARATOR. */
	public static final Comparator<StopAreaData> DESCENDING_TIME_COMPARATOR = new Comparator<StopAreaData>()
	{
		@Override
		public int compare(StopAreaData a, StopAreaData b)
		{
			int result = Long.compare(a.getFirstTime(), b.getFirstTime());
			return result != 0 ? result : DESCENDING_LINES_DESTINATION_COMPARATOR.compare(a, b);
		}
	};

	private static int compareLines(String a, String b)
	{
		int na = leadingDigits(a), nb = leadingDigits(b);
		// Lines that start with a number come before the others, "2" before "10".
		if (na > 0 && nb > 0)
		{
			int result = Long.compare(Long.parseLong(a.substring(0, na)), Long.parseLong(b.substring(0, nb)));
			if (result != 0)
				return result;
		}
		else if (na > 0 || nb > 0)
			return na > 0 ? -1 : 1;
		return a.compareToIgnoreCase(b);
	}

	private static int leadingDigits(String s)
	{
		int i = 0;
		while (i < s.length() && i < 18 && Character.isDigit(s.charAt(i)))
			i++;
		return i;
	}
}
