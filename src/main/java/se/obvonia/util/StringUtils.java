package se.obvonia.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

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
}
