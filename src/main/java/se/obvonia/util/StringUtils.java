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
	 * The time (ms since 1970) as a clock time in the device's time zone: hours and minutes (format 4),
	 * and the seconds as well when format has 8; 12 gives "14:05:09".
	 */
	public static String dateToText(long time, int format) {
		return new SimpleDateFormat((format & 8) != 0 ? "HH:mm:ss" : "HH:mm", Locale.getDefault()).format(new Date(time));
	}
}
