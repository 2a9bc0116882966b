package se.obvonia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list's elements from its last to its first.
 */
public class Reversed {

	public static <T> Iterable<T> reversed(List<T> list) {
		List<T> copy = new ArrayList<T>(list);
		Collections.reverse(copy);
		return copy;
	}
}
