package com.dalvelia.renderer;

import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

/**
 * Plug-in of an image set (overlays, masks) that adds to the renditions of its renderer.
 */
public interface IImageSetHandler {

	/**
	 * Resamples the handler's content for a slice plane into an int pixel buffer.
	 */
	void resample(int[] dst, int dOff, int dWidth, int dHeight, int sWidth, int sHeight, Point3d ori, Vector3d col,
			Vector3d row, Vector3d slc);

	/**
	 * Draws into a rendition and adds its JSON (trafoMap and params are null when painting from cache).
	 */
	void paint(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params,
			int xDisplace, int yDisplace);

	/**
	 * Adds the handler's meta data to the response JSON, without drawing.
	 */
	void meta(JSONObject content);

	/**
	 * Adds own content to a secondary capture.
	 */
	void secondaryCapture(DicomObject sc, Map<String, Object> params);

	/**
	 * @return ticket of the pixels under the rendition
	 */
	int getStatePixBTicket();

	/**
	 * @return ticket of the pixels over the rendition
	 */
	int getStatePixFTicket();

	/**
	 * Ticket of the handler's meta data. ImageSetHandlers adds it into the renderer's meta ticket,
	 * so changing it can trigger a repaint.
	 */
	int getStateMetaTicket();

	/**
	 * Frees caches.
	 */
	void shrink();

	/**
	 * ImageSetHandlers.finish calls this for every handler of the renderer.
	 */
	void finish();

	/**
	 * @return null or Update.None when nothing needs a repaint
	 */
	IInteractionHandler.Update handleEvent(IEvent event, IUndoInfo undo, IResultInfo result);
}
