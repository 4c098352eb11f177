package com.dalvelia.renderer;

import com.dalvelia.event.IEventHandler;

import org.json.JSONObject;

/**
 * A renderer fed by an upstream node: it paints into a RenderingContent and handles events. The
 * tickets tell the upstream whether a new paint would deliver anything new.
 */
public interface IDownstream extends IRenderer, IEventHandler {

	/**
	 * Links the upstream node that paints this renderer and takes its update requests.
	 */
	void set(IUpstream before);

	/**
	 * Draws the rendition into renContent when the upstream repaints.
	 */
	void paint(RenderingContent renContent);

	String getRendererId();

	/**
	 * @return index of the renderer in its layout
	 */
	int getIndex();

	/**
	 * Number of the display set, as sent under "ds" in warning payloads.
	 */
	int getDisplaySetNr();

	/**
	 * Channel name used in event paths "ch.<channel>...".
	 */
	String getChannel();

	/**
	 * Switches to another state; the result completes when its images are loaded.
	 */
	ILoadCompletedSync setState(int newState);

	/**
	 * Asks the renderer to bring its rendition up to date and the upstream to repaint if needed.
	 */
	void updateRequest();

	void finish();

	/**
	 * @param info client information (monitor calibration)
	 */
	void setSize(int width, int height, JSONObject info);

	/**
	 * @return pixel ticket of what was last painted
	 */
	int getUpdatePixTicket();

	/**
	 * @return meta ticket of what was last painted
	 */
	int getUpdateMetaTicket();

	/**
	 * @return pixel ticket of the current state
	 */
	int getStatePixTicket();

	/**
	 * @return meta ticket of the current state
	 */
	int getStateMetaTicket();

	/**
	 * @return true if the renderer represents its display set (as set by the host)
	 */
	boolean isRepresent();

	/**
	 * A transfer function pushed from outside.
	 */
	void updateTF(JSONObject transferFunction);

	void setVisible(boolean visible);

	boolean isVisible();
}
