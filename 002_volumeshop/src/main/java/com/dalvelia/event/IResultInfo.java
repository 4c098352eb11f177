package com.dalvelia.event;

/**
 * Result map that the handlers of a synchronously sent event fill.
 */
public interface IResultInfo
{
	/**
	 * Stores a value under the key for the sender of the event to read.
	 */
	void put(String key, Object value);

	Object get(String key);
}
