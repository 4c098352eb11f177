package com.dalvelia.event;

/**
 * Receiver of events.
 */
public interface IEventHandler
{
	/**
	 * Handles an event; result is null for events sent asynchronously.
	 */
	void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result);

	/**
	 * Counterpart of handleEvent for undoing; it takes the same event, undo and result arguments.
	 */
	void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result);

	/**
	 * @return the discard control of this handler, may be null.
	 */
	IDiscardControl provideAccessControl();
}
