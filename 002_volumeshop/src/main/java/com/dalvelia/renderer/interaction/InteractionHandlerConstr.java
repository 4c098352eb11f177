package com.dalvelia.renderer.interaction;

import com.dalvelia.renderer.IDownstream;

/**
 * Creates the interaction handler of an action for a renderer.
 */
public abstract class InteractionHandlerConstr {

	/**
	 * @return a new handler bound to the renderer
	 */
	public abstract IInteractionHandler createInteractionHandler(IDownstream ren);
}
