package com.dalvelia.renderer;

/**
 * The node upstream of a renderer: it paints the renderer when asked to.
 */
public interface IUpstream {

	/**
	 * Asks for a repaint, which pulls a new rendition from the renderer.
	 */
	void updateRequest();

	/**
	 * Id of the renderer behind this node.
	 */
	String getRendererId();

	/**
	 * @return the channel name, used in event paths "ch.&lt;channel&gt;..."
	 */
	String getChannel();
}
