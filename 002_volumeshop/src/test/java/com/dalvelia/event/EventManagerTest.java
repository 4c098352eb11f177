/*
 * Exercises the session event manager: routing of synchronous events by registered path, by an
 * explicit provider and through a provider container; the order in which queued asynchronous
 * events reach a handler; and delivery of persistent events to a handler registered after they
 * were sent. Each test opens its own session, and the recording handler Rec puts every payload in
 * a queue so asynchronous deliveries can be awaited with a timeout.
 */
package com.dalvelia.event;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.event.util.EventHandlerProviderContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EventManagerTest
{
	/**
	 * Resolved once from the name "test.a"; the first test checks that getEventName maps the id
	 * back to the same name.
	 */
	static final int ID = EventManager.getEventId("test.a");

	/** Records payloads and answers each sync event with its own name. */
	static class Rec implements IEventHandler
	{
		final String name;
		final LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		/**
		 * handleEvent parks on this latch when the payload is "block", holding up delivery so that
		 * events sent after it pile up until the test counts it down.
		 */
		final CountDownLatch gate = new CountDownLatch(1);

		Rec(String name) { this.name = name; }

		public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			got.add(event.getPayload());
			// The null check lets the same handler serve sends without a result; with one, it
			// stores the event path under its own name so a test can see which handlers ran.
			if (result != null)
				result.put(name, event.getPath());
			if ("block".equals(event.getPayload()))
				try { gate.await(); } catch (InterruptedException e) { }
		}
		public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) { }
		public IDiscardControl provideAccessControl() { return null; }

		/**
		 * Waits up to 5 seconds per payload; a timeout adds null, so a missing delivery shows up
		 * as a mismatch in the compared list instead of hanging the test.
		 */
		List<Object> take(int n) throws InterruptedException {
			List<Object> l = new ArrayList<Object>();
			for (int i = 0; i < n; i++)
				l.add(got.poll(5, TimeUnit.SECONDS));
			return l;
		}
	}

	/**
	 * Builds a test.a event; a null provider leaves routing to the path, and a null path leaves it
	 * to the provider.
	 */
	static IEvent event(EventManager man, Object payload, IEventHandlerProvider<?> prov, String path) {
		IEvent e = man.createEvent(ID);
		e.setPayload(payload);
		e.setDestination(prov, path);
		return e;
	}

	@Test
	void routesByPathAndProviderAndFansOutThroughContainer() {
		EventManager man = EventManager.createSession("s1");
		// Creating a session makes it the current instance.
		assertSame(man, EventManager.getInstance());
		assertEquals("test.a", EventManager.getEventName(ID));
		Rec a = new Rec("a"), b = new Rec("b");
		IEventHandlerProvider<Rec> pa = EventManager.createEventHandlerProvider(a);
		man.register(pa, "p");
		man.register(EventManager.createEventHandlerProvider(b), java.util.Set.of("q"));

		// Sent by path only: a, registered under "p", answers with "p", while b, registered under
		// "q", is not reached.
		IResultInfo r = event(man, 1, null, "p").sendSync();
		assertEquals("p", r.get("a"));
		assertNull(r.get("b"));
		// A provider made afresh around b reaches b with no path at all.
		event(man, 2, EventManager.createEventHandlerProvider(b), null).sendSync();
		assertEquals(List.of(2), new ArrayList<Object>(b.got));

		// A container holding both handlers delivers one event to each of them.
		EventHandlerProviderContainer c = new EventHandlerProviderContainer();
		c.add(a);
		c.add(b);
		event(man, 3, c, null).sendSync();
		assertTrue(a.got.contains(3) && b.got.contains(3));

		// Once unregistered, path "p" no longer reaches a.
		man.unregister(pa);
		event(man, 4, null, "p").sendSync();
		assertFalse(a.got.contains(4));
	}

	@Test
	void asyncOrdersByPriorityAndDropsSupersededProgress() throws Exception {
		EventManager man = EventManager.createSession("s2");
		Rec a = new Rec("a");
		IEventHandlerProvider<Rec> pa = EventManager.createEventHandlerProvider(a);
		// "block" goes first with High priority and parks the handler; bg (Bkgnd), normal, p1 and
		// p2 (Progress discard) and high queue behind it. The expected order is block, high,
		// normal, p2, bg: High before normal, background last, and p1 dropped because p2
		// supersedes it; the final poll checks nothing else arrives.
		IEvent block = event(man, "block", pa, null);
		block.setPriority(EventPriority.High);
		block.sendAsync();
		IEvent bg = event(man, "bg", pa, null);
		bg.setPriority(EventPriority.Bkgnd);
		bg.sendAsync();
		event(man, "normal", pa, null).sendAsync();
		for (String p : new String[] { "p1", "p2" }) {
			IEvent e = event(man, p, EventManager.createEventHandlerProvider(a), null);
			e.setDiscardInfo(EventDiscardInfo.Progress);
			e.sendAsync();
		}
		IEvent high = event(man, "high", pa, null);
		high.setPriority(EventPriority.High);
		high.sendAsync();
		a.gate.countDown();
		assertEquals(List.of("block", "high", "normal", "p2", "bg"), a.take(5));
		assertNull(a.got.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	void persistentEventsReachLateSubscriberInSendingOrder() throws Exception {
		EventManager man = EventManager.createSession("s3");
		// Not persistent, so the handler registered later never receives "gone".
		event(man, "gone", null, "info.r").sendSync();
		IEvent e = event(man, "k1", null, "info.r");
		e.setPersistent(true);
		e.sendSync();
		Rec blocker = new Rec("b");
		// The async "block" parks the blocker's handler, so "k2", sent asynchronously after it
		// under a different event id, is still queued when a registers; a must then get k1 and k2
		// in sending order and nothing more.
		event(man, "block", EventManager.createEventHandlerProvider(blocker), null).sendAsync();
		e = man.createEvent(EventManager.getEventId("test.b"));
		e.setPayload("k2");
		e.setDestination(null, "info.r");
		e.setPersistent(true);
		e.sendAsync();
		Rec a = new Rec("a");
		man.register(EventManager.createEventHandlerProvider(a), "info.r");
		blocker.gate.countDown();
		assertEquals(List.of("k1", "k2"), a.take(2));
		assertNull(a.got.poll(200, TimeUnit.MILLISECONDS));
	}
}
