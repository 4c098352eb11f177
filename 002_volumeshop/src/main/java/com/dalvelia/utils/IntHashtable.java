package com.dalvelia.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Hash map with int keys (not a java.util.Map, so that put(int, value) is never ambiguous).
 */
public class IntHashtable<V>
{
	private final Map<Integer, V> map = new HashMap<Integer, V>();

	/**
	 * Value of the key, or null.
	 */
	public synchronized V get(int key) {
		// Each call is atomic on its own, but a get followed by a put is not. A null result does
		// not tell an absent key from a stored null.
		return map.get(key);
	}

	/**
	 * Stores the value; returns the previous one or null.
	 */
	public synchronized V put(int key, V value) {
		return map.put(key, value);
	}
}
