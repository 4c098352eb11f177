package com.dalvelia.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Event bus of a session. Events go to an explicit provider or to every provider registered for
 * their path. Asynchronous events are delivered to each provider in priority order on a daemon
 * thread of that provider's own, which ends when its queue is empty: a handler that waits does not
 * hold up the others.
 */
public class EventManager
{
	/**
	 * Shared by all sessions, so an id means the same name in every manager.
	 */
	private static final Map<String, Integer> ids = new HashMap<String, Integer>();
	private static final List<String> names = new ArrayList<String>();
	/**
	 * Replaced by each createSession; a manager already handed out keeps working.
	 */
	private static volatile EventManager instance;

	protected final String sessionId;
	protected final Map<String, Set<IEventHandlerProvider<?>>> subscribers = new HashMap<String, Set<IEventHandlerProvider<?>>>();
	/** Per path the latest persistent event of each id. */
	protected final Map<String, Map<Integer, Event>> persistent = new HashMap<String, Map<Integer, Event>>();
	/** The delivery queues of the providers that have asynchronous events pending. */
	protected final Map<IEventHandlerProvider<?>, Worker> workers = new HashMap<IEventHandlerProvider<?>, Worker>();
	/**
	 * Sending order across all paths and providers; it breaks ties between equal priorities.
	 */
	protected long seq;

	protected EventManager(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Stable id of an event name, ids count from 1; works before any manager exists.
	 */
	public static synchronized int getEventId(String name) {
		Integer id = ids.get(name);
		if (id == null) {
			names.add(name);
			id = names.size();
			ids.put(name, id);
		}
		return id;
	}

	/**
	 * @return the name of an id given by getEventId, or null for an unknown id.
	 */
	public static synchronized String getEventName(int id) {
		return id > 0 && id <= names.size() ? names.get(id - 1) : null;
	}

	/**
	 * Creates the manager of a session and makes it the one that getInstance() returns.
	 */
	public static EventManager createSession(String sessionId) {
		EventManager man = new EventManager(sessionId);
		instance = man;
		return man;
	}

	/**
	 * @return the current session's manager, null if no session was created.
	 */
	public static EventManager getInstance() {
		return instance;
	}

	/**
	 * Wraps a handler as an event destination; wrappers of the same handler are equal.
	 */
	public static <T extends IEventHandler> IEventHandlerProvider<T> createEventHandlerProvider(T handler) {
		return new HandlerProvider<T>(handler);
	}

	public static IDiscardControl createDiscardControl() {
		return new IDiscardControl() {};
	}

	public String getSessionId() {
		return sessionId;
	}

	public IEvent createEvent(int eventId) {
		return new Event(this, eventId);
	}

	/**
	 * Subscribes the provider to a path; persistent events kept for the path are queued for it in
	 * the order they were sent.
	 */
	public synchronized void register(IEventHandlerProvider<?> prov, String path) {
		// A second registration for the same path does nothing, so kept events are not queued
		// twice.
		if (!subscribers.computeIfAbsent(path, k -> new LinkedHashSet<IEventHandlerProvider<?>>()).add(prov))
			return;
		// Kept events keep their sequence number, so they come before events sent later.
		for (Event kept : persistent.getOrDefault(path, Map.<Integer, Event>of()).values())
			worker(prov).add(kept);
	}

	public synchronized void register(IEventHandlerProvider<?> prov, Set<String> paths) {
		for (String path : paths)
			register(prov, path);
	}

	/**
	 * Removes every subscription of the provider.
	 */
	public synchronized void unregister(IEventHandlerProvider<?> prov) {
		for (Set<IEventHandlerProvider<?>> provs : subscribers.values())
			provs.remove(prov);
		// Events sent straight to the provider stay queued, while those it got through a path are
		// dropped. An event the thread has already taken still arrives.
		Worker w = workers.get(prov);
		if (w != null)
			w.queue.removeIf(q -> q.prov == null);
	}

	/**
	 * Queues the event for each of its receivers.
	 */
	protected synchronized void enqueue(Event e) {
		// The same Event object goes to every receiver's queue.
		for (IEventHandlerProvider<?> p : targets(e))
			worker(p).add(e);
	}

	/**
	 * The providers that get the event now; a persistent event sent to a path is kept for the
	 * providers that register for the path later.
	 */
	protected synchronized List<IEventHandlerProvider<?>> targets(Event e) {
		// Set on every send, synchronous ones included.
		e.seq = seq++;
		// Only path events are kept, the latest of each id replacing the former one. A synchronous
		// persistent event is kept too.
		if (e.persistent && e.prov == null)
			persistent.computeIfAbsent(e.path, k -> new HashMap<Integer, Event>()).put(e.id, e);
		// A copy of the subscribers, so a registration during delivery does not change this list.
		return e.prov != null ? Collections.<IEventHandlerProvider<?>>singletonList(e.prov)
				: new ArrayList<IEventHandlerProvider<?>>(subscribers.getOrDefault(e.path, Collections.<IEventHandlerProvider<?>>emptySet()));
	}

	/** @return the provider's delivery queue, whose thread is started when it is made. */
	protected Worker worker(IEventHandlerProvider<?> prov) {
		// Callers hold the manager lock. The worker leaves the map under that same lock, and only
		// when its queue is empty. An added event is therefore either polled by the running thread
		// or starts a new one.
		Worker w = workers.get(prov);
		if (w == null) {
			workers.put(prov, w = new Worker(prov));
			Thread t = new Thread(w, "EM." + sessionId);
			// Daemon, so pending deliveries do not keep the JVM running.
			t.setDaemon(true);
			t.start();
		}
		return w;
	}

	/**
	 * Runs without the manager lock, so handlers may send, register or unregister.
	 */
	protected void deliver(Event e, List<IEventHandlerProvider<?>> targets, IResultInfo result) {
		for (IEventHandlerProvider<?> p : targets) {
			try {
				p.deliver(e, result);
			} catch (RuntimeException ex) {
				System.out.println("{" + sessionId + "} Event " + getEventName(e.id) + " failed: " + ex);
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Delivery queue of one provider: High before the rest, Bkgnd last, else in sending order. A
	 * queued Progress event of the same id and destination is dropped for a newer one.
	 */
	protected class Worker implements Runnable
	{
		protected final IEventHandlerProvider<?> prov;
		/**
		 * Example: a Normal event with seq 5 waits behind a High one with seq 9.
		 */
		protected final PriorityQueue<Event> queue = new PriorityQueue<Event>(16,
				Comparator.<Event>comparingInt(e -> e.priority.ordinal()).thenComparingLong(e -> e.seq));

		protected Worker(IEventHandlerProvider<?> prov) {
			this.prov = prov;
		}

		protected void add(Event e) {
			// Only events still queued are dropped; one already taken for delivery still arrives.
			if (e.discardInfo == EventDiscardInfo.Progress)
				queue.removeIf(q -> q.discardInfo == EventDiscardInfo.Progress && q.id == e.id && q.sameDestination(e));
			queue.add(e);
		}

		@Override
		public void run() {
			while (true) {
				Event e;
				// The poll and the removal from the map share the lock that add runs under.
				synchronized (EventManager.this) {
					e = queue.poll();
					if (e == null) {
						workers.remove(prov);
						return;
					}
				}
				// Delivered outside the lock and one at a time, so a provider sees its events in
				// queue order.
				deliver(e, Collections.<IEventHandlerProvider<?>>singletonList(prov), null);
			}
		}
	}

	/** Provider wrapping a single handler; providers of the same handler are equal. */
	protected static class HandlerProvider<T extends IEventHandler> implements IEventHandlerProvider<T>
	{
		protected final T handler;

		protected HandlerProvider(T handler) {
			this.handler = handler;
		}

		@Override
		public boolean equals(Object o) {
			// Wrappers of equal handlers count as one subscriber and share one queue.
			return o instanceof HandlerProvider && ((HandlerProvider<?>)o).handler.equals(handler);
		}

		@Override
		public int hashCode() {
			return handler.hashCode();
		}

		@Override
		public void deliver(IEvent event, IResultInfo result) {
			// result is null for events sent asynchronously.
			handler.handleEvent(event, null, result);
		}
	}

	/** Result map of a synchronously sent event. */
	protected static class Result implements IResultInfo
	{
		protected final Map<String, Object> values = new HashMap<String, Object>();

		@Override
		public synchronized void put(String key, Object value) {
			values.put(key, value);
		}

		@Override
		public synchronized Object get(String key) {
			return values.get(key);
		}
	}

	/** An event of this manager. */
	protected static class Event implements IEvent
	{
		protected final EventManager man;
		protected final int id;
		protected Object payload;
		protected IEventHandlerProvider<?> prov;
		protected String path;
		protected boolean persistent;
		protected EventPriority priority = EventPriority.Normal;
		protected EventDiscardInfo discardInfo;
		/**
		 * Set by targets on each send; copy() leaves it to be set there.
		 */
		protected long seq;

		protected Event(EventManager man, int id) {
			this.man = man;
			this.id = id;
		}

		/**
		 * Each sendAsync queues its own copy, so later changes to this event do not reach queued
		 * ones. The payload is shared.
		 */
		protected Event copy() {
			Event e = new Event(man, id);
			e.payload = payload;
			e.prov = prov;
			e.path = path;
			e.priority = priority;
			e.discardInfo = discardInfo;
			e.persistent = persistent;
			return e;
		}

		protected boolean sameDestination(Event e) {
			// Either side may be null; two path events match when their paths are equal.
			return Objects.equals(prov, e.prov) && Objects.equals(path, e.path);
		}

		@Override
		public int getEventId() {
			return id;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public Object getPayload() {
			return payload;
		}

		@Override
		public void setPayload(Object payload) {
			this.payload = payload;
		}

		@Override
		public void setDestination(IEventHandlerProvider<?> prov, String path) {
			this.prov = prov;
			this.path = path;
		}

		@Override
		public void setPersistent(boolean persistent) {
			this.persistent = persistent;
		}

		@Override
		public void setPriority(EventPriority priority) {
			this.priority = priority;
		}

		@Override
		public EventDiscardInfo getDiscardInfo() {
			return discardInfo;
		}

		@Override
		public void setDiscardInfo(EventDiscardInfo info) {
			this.discardInfo = info;
		}

		@Override
		public void sendAsync() {
			man.enqueue(copy());
		}

		@Override
		public IResultInfo sendSync() {
			Result result = new Result();
			// Handlers run on the calling thread before this returns, in registration order.
			man.deliver(this, man.targets(this), result);
			return result;
		}
	}
}
