package com.dalvelia.event;

/**
 * Delivery priority of an asynchronous event: High goes first, Bkgnd last; Normal is the default.
 */
public enum EventPriority
{
	/**
	 * Declaration order is the delivery order, since the queue compares ordinals.
	 */
	High, Normal, Bkgnd
}
