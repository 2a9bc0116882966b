package se.obvonia.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String hexEncode(byte[] array) {
		return hexEncode(array, 0, array.length);
	}

	public static String hexEncode(byte[] array, int off, int len) {
		StringBuilder buf = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++)
			buf.append(HEX[(array[i] >> 4) & 0x0f]).append(HEX[array[i] & 0x0f]);
		return buf.toString();
	}

	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The time (ms since 1970) as text in the device's time zone. format is a sum of parts: 1 the year,
	 * 2 the month and day, 4 hours and minutes, 8 seconds as well; 12 gives "14:05:09".
	 */
	public static String dateToText(long time, int format) {
		String date = ((format & 1) != 0 ? "yyyy" : "") + ((format & 3) == 3 ? "-" : "") + ((format & 2) != 0 ? "MM-dd" : "");
		String clock = (format & 4) == 0 ? "" : (format & 8) != 0 ? "HH:mm:ss" : "HH:mm";
		String pattern = date.isEmpty() || clock.isEmpty() ? date + clock : date + " " + clock;
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}
}
