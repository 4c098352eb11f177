package com.dalvelia.common.progress;

import com.dalvelia.event.IEventHandler;

/**
 * Source of progress: observers receive "updateProgress" events whose payload is this object.
 */
public interface IProgressInfo {

	/**
	 * Adds a handler that receives the "updateProgress" events.
	 */
	void registerObserver(IEventHandler observer);

	/**
	 * Starts following the progress; the observer that got this info calls it after registering.
	 */
	void activate();

	/**
	 * Stops following the progress.
	 */
	void deactivate();

	/**
	 * @return progress from 0 to 1
	 */
	double getFraction();

	/**
	 * @return the current progress text
	 */
	String getMessage();
}
