package com.dalvelia.renderer.state;

import com.dalvelia.renderer.img.state.RendererState;

/**
 * Owner of a renderer state.
 */
public interface IRendererStateProvider {

	/**
	 * The state owned by this provider.
	 */
	RendererState getRendererState();
}
