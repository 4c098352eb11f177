package com.dalvelia.renderer;

/**
 * Common type of the renderers that an IRendererConstr creates.
 */
public interface IRenderer {
}
