/*
 * Keeps int-keyed values in a HashMap, and every access is synchronized on this object so threads
 * sharing an instance never see a half-done operation. keys() copies the keys into a sorted array,
 * a snapshot that later puts and removes leave unchanged.
 */
package se.obvonia.util;

import java.util.Arrays;
import java.util.HashMap;

/**
 * A map from int keys to values. keys() lists the keys in ascending order.
 */
public class IntegerMap<V> {
	private final HashMap<Integer, V> map;

	public IntegerMap() {
		this(16, 75);
	}

	public IntegerMap(int initialCapacity, int loadFactorPercent) {
		// The load factor comes in percent, so the default 75 becomes 0.75.
		this.map = new HashMap<Integer, V>(initialCapacity, loadFactorPercent / 100f);
	}

	public synchronized V put(int key, V value) {
		return map.put(key, value);
	}

	public synchronized V get(int key) {
		return map.get(key);
	}

	public synchronized V remove(int key) {
		return map.remove(key);
	}

	public synchronized int[] keys() {
		int[] keys = new int[map.size()];
		int i = 0;
		for (Integer key : map.keySet())
			keys[i++] = key;
		Arrays.sort(keys);
		return keys;
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}
}
