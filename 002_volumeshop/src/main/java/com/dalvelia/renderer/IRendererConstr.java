package com.dalvelia.renderer;

import java.util.Map;

/**
 * Creates a renderer behind an upstream node.
 */
public interface IRendererConstr {

	/**
	 * @param pre the node upstream of the new renderer
	 * @param params renderer parameters ("ImageSet", "ds", ...)
	 * @param args args[0] is the list of the instances to show
	 */
	IRenderer createRenderer(IUpstream pre, Map<String, Object> params, Object... args);
}
