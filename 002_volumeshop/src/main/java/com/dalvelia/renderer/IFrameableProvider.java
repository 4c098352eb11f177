package com.dalvelia.renderer;

/**
 * Renderer that can produce a key-frame animation capturer.
 */
public interface IFrameableProvider {

	/**
	 * New capturer for frames of the given output size.
	 */
	IFrameable createFrameable(int width, int height);
}
