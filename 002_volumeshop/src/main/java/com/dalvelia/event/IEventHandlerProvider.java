package com.dalvelia.event;

/**
 * Routable destination of events, wrapping one or more handlers of type T.
 */
public interface IEventHandlerProvider<T extends IEventHandler>
{
	/**
	 * Hands the event to the wrapped handler(s); result is null for asynchronous events.
	 */
	void deliver(IEvent event, IResultInfo result);
}
