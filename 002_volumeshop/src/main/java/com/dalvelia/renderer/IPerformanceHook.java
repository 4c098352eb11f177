package com.dalvelia.renderer;

/**
 * Component that records its timing into a performance target.
 */
public interface IPerformanceHook {

	/**
	 * @param perf the recorder, null turns timestamping off
	 */
	void setPerformanceTarget(IPerformanceTarget perf);
}
