package com.dalvelia.renderer.interaction;

import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

/**
 * Mouse or action interaction on a renderer.
 */
public interface IInteractionHandler {

	/**
	 * What an interaction asks the renderer to do.
	 */
	enum Update {
		/** nothing changed */
		None,
		/** this renderer must repaint */
		Single
	}

	/**
	 * None tells the caller not to repaint this renderer.
	 */
	Update handleEvent(IEvent event, IUndoInfo undo, IResultInfo result);
}
