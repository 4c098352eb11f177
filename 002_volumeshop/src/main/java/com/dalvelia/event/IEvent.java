package com.dalvelia.event;

/**
 * One event of an EventManager: id, payload, destination and delivery options.
 */
public interface IEvent
{
	int getEventId();

	/**
	 * @return the path the event was sent to, may be null.
	 */
	String getPath();

	Object getPayload();

	/**
	 * The payload is shared, not copied, with copies already queued.
	 */
	void setPayload(Object payload);

	/**
	 * Sets the destination: the provider if it is not null, else every provider registered for
	 * the path.
	 */
	void setDestination(IEventHandlerProvider<?> prov, String path);

	/**
	 * A persistent event sent to a path is also delivered to providers that register for the path
	 * later (the latest event of each id per path is kept).
	 */
	void setPersistent(boolean persistent);

	/**
	 * Affects only asynchronous sending; sendSync delivers at once, in target order.
	 */
	void setPriority(EventPriority priority);

	EventDiscardInfo getDiscardInfo();

	/**
	 * A Progress event replaces a queued Progress event with the same id and destination.
	 */
	void setDiscardInfo(EventDiscardInfo info);

	/**
	 * Queues the event for delivery on the manager's thread.
	 */
	void sendAsync();

	/**
	 * Delivers the event on the calling thread.
	 * @return what the handlers put.
	 */
	IResultInfo sendSync();
}
