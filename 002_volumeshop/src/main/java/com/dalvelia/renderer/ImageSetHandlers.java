package com.dalvelia.renderer;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The IImageSetHandler plug-ins of a renderer's image set (FilteredImageSet.getHandlers(), none
 * unless the host added some); meta data, painting, tickets and events are forwarded to each.
 */
public class ImageSetHandlers {

	protected final List<IImageSetHandler> handlers;

	/**
	 * The handlers come set up with the image set; the trafo stack, renderer and channel they
	 * work for are the ones given here.
	 */
	public ImageSetHandlers(FilteredImageSet imageSet, TrafoStack tStack, IDownstream renderer, String channel) {
		// The handlers are whatever the image set returns. tStack, renderer and channel are not
		// used here.
		handlers = imageSet.getHandlers();
	}

	public void meta(JSONObject content) {
		for (IImageSetHandler h : handlers)
			h.meta(content);
	}

	/**
	 * @return the last update other than None that a handler asked for, else null
	 */
	public IInteractionHandler.Update handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		IInteractionHandler.Update update = null;
		for (IImageSetHandler h : handlers) {
			// Every handler gets the event, even after an earlier one asked for an update.
			IInteractionHandler.Update u = h.handleEvent(event, undo, result);
			// A later handler's update replaces an earlier one's: handler A asking Pix and then B
			// asking Meta returns Meta.
			if (u != null && u != IInteractionHandler.Update.None)
				update = u;
		}
		return update;
	}

	public void paint(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params,
			int xDisplace, int yDisplace) {
		for (IImageSetHandler h : handlers)
			h.paint(gc, content, trafoMap, params, xDisplace, yDisplace);
	}

	/**
	 * @return sum of the handlers' back and front pixel tickets
	 */
	public int getStatePixTicket() {
		// For example, two handlers with tickets 3+1 and 2+0 give 6. No handlers give 0.
		int t = 0;
		for (IImageSetHandler h : handlers)
			t += h.getStatePixBTicket() + h.getStatePixFTicket();
		return t;
	}

	public int getStateMetaTicket() {
		// With no handlers this stays 0.
		int t = 0;
		for (IImageSetHandler h : handlers)
			t += h.getStateMetaTicket();
		return t;
	}

	public void finish() {
		for (IImageSetHandler h : handlers)
			h.finish();
	}
}
