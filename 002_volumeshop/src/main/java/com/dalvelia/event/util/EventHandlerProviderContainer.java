/*
 * Fans each delivered event out to the added handlers in the order they were added, passing no
 * undo info and sharing the one result map, which is null for asynchronous events.
 */
package com.dalvelia.event.util;

import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Event destination that delivers each event to every handler added to it.
 */
public class EventHandlerProviderContainer implements IEventHandlerProvider<IEventHandler>
{
	/**
	 * Copy-on-write, so an add during delivery is safe and the running loop keeps the handlers
	 * present when it started.
	 */
	protected final List<IEventHandler> handlers = new CopyOnWriteArrayList<IEventHandler>();

	public void add(IEventHandler observer) {
		handlers.add(observer);
	}

	@Override
	public void deliver(IEvent event, IResultInfo result) {
		for (IEventHandler h : handlers)
			h.handleEvent(event, null, result);
	}
}
