package se.obvonia.android.util;

import java.util.Vector;

/**
 * The rows of a fetched table, in the order the server sent them.
 * A Vector, so reading past the end throws ArrayIndexOutOfBoundsException.
 */
public class Table {
	public final Vector<Object> lines = new Vector<Object>();
}
