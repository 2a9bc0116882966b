package se.obvonia.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
	/**
	 * Reads one byte (0 to 255); the end of the stream is an error.
	 */
	public static int read(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	public static byte[] clone(byte[] array) {
		return array.clone();
	}
}
