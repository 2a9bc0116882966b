package se.obvonia.customui.listrows;

/**
 * One row of a list adapter; getData() gives the data it shows.
 */
public interface Row
{
	Object getData();
}
