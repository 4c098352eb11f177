package com.dalvelia.renderer.interaction;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.gui.IButtonPropertyListener;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Finds the interaction handler of an action event. Actions are registered once for all managers
 * by their event name; each manager keeps one handler per renderer and action.
 */
public class InteractionHandlerManager {

	/**
	 * These maps are static and shared by all managers. They are guarded by the class lock, which
	 * register also takes as a static synchronized method.
	 */
	protected static final Map<Integer, InteractionHandlerConstr> constrs = new HashMap<Integer, InteractionHandlerConstr>();
	protected static final Map<String, IButtonPropertyListener> buttons = new LinkedHashMap<String, IButtonPropertyListener>();

	/**
	 * Renderers are weak keys here. Access is guarded by synchronized (handlers).
	 */
	protected final Map<IDownstream, Map<Integer, IInteractionHandler>> handlers = new WeakHashMap<IDownstream, Map<Integer, IInteractionHandler>>();

	/**
	 * Registers an action (e.g. "action.hybrid").
	 *
	 * @param button describes the action's context-menu button, null for none
	 */
	public static synchronized void register(String action, InteractionHandlerConstr constr, IButtonPropertyListener button) {
		// Registering an action again replaces its constructor. A null button keeps any button
		// registered earlier.
		constrs.put(EventManager.getEventId(action), constr);
		if (button != null)
			buttons.put(action, button);
	}

	/**
	 * @return action name -> button of the registered actions that have one, in registration order
	 */
	public Map<String, IButtonPropertyListener> getButtons() {
		synchronized (InteractionHandlerManager.class) {
			// Returns a copy, so callers can iterate it without holding the class lock.
			return new LinkedHashMap<String, IButtonPropertyListener>(buttons);
		}
	}

	/**
	 * @return the renderer's handler of the event's action, created on first use; null if the
	 *         action is not registered
	 */
	public IInteractionHandler getEventInteraction(IDownstream ren, IEvent event) {
		InteractionHandlerConstr c;
		// The constructor is looked up under the class lock and the handler is created under the
		// handlers lock. This method never holds both locks at once.
		synchronized (InteractionHandlerManager.class) {
			c = constrs.get(event.getEventId());
		}
		if (c == null)
			return null;
		synchronized (handlers) {
			// One handler per renderer and event id. It is created once, under the lock, and
			// reused after that.
			return handlers.computeIfAbsent(ren, r -> new HashMap<Integer, IInteractionHandler>())
					.computeIfAbsent(event.getEventId(), id -> c.createInteractionHandler(ren));
		}
	}
}
