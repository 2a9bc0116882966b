package se.obvonia.util;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates a list from its last element to its first.
 */
public class Reversed<T> implements Iterable<T> {

	private final List<T> list;

	private Reversed(List<T> list) {
		this.list = list;
	}

	public static <T> Reversed<T> reversed(List<T> list) {
		return new Reversed<T>(list);
	}

	public Iterator<T> iterator() {
		return new Iterator<T>() {
			private int i = list.size() - 1;

			public boolean hasNext() {
				return i >= 0;
			}

			public T next() {
				if (i < 0)
					throw new NoSuchElementException();
				return list.get(i--);
			}
		};
	}
}
