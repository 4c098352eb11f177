package com.dalvelia.event;

/**
 * Phase of an interactive event stream. A queued Progress event is dropped when a newer Progress
 * event with the same id and destination is queued.
 */
public enum EventDiscardInfo
{
	/**
	 * Only Progress is ever dropped for a newer event; Start and End never are.
	 */
	Start, Progress, End
}
