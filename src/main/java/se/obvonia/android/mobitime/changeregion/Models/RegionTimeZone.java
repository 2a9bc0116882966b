package se.obvonia.android.mobitime.changeregion.Models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times of a region as texts for the device.
 */
public class RegionTimeZone {

	/**
	 * The time (ms since 1970, as the server sends it) as text in the given SimpleDateFormat pattern,
	 * e.g. "HH:mm". The time is absolute, so the text is the device's local time whatever the region.
	 */
	public static String translateTimeStringToLocalTime(String pattern, long time, Region region) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		return format.format(new Date(time));
	}
}
