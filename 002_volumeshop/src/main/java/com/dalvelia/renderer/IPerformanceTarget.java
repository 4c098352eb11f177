package com.dalvelia.renderer;

/**
 * Records a performance timeline.
 */
public interface IPerformanceTarget {

	/**
	 * Records an absolute time in ms (or an id such as "vId").
	 */
	void addTimestamp(String key, long time);

	/**
	 * Records a time as an offset in ms from the timestamp recorded under relativeTo.
	 */
	void addTimestamp(String key, double time, String relativeTo);
}
