package com.dalvelia.renderer.img.sc;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.sc.ExifCompressor;

import java.util.Base64;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

/**
 * Restores a renderer state from a capture: a DICOM header (secondary capture, presentation
 * state) or a capture dropped as text.
 */
public class PixelSecondaryReCapture<S extends RendererState> {

	protected static final int eventHandlesTF = EventManager.getEventId("tfHandles");

	protected S renState;
	protected String chan;

	/**
	 * @param chan channel whose preset display is told of restored transfer functions, null for none
	 */
	public PixelSecondaryReCapture(S renState, String chan) {
		this.renState = renState;
		this.chan = chan;
	}

	/**
	 * Restores from a capture dropped as text: base64 (plain or as a "data:...;base64," URI) of
	 * either a "jpeg-exif" rendition or the header bytes of ExifCompressor.captureDicomBuffer.
	 */
	public void recapture(String capture, Object unused, int dsNr) {
		// Only the text after the first comma is decoded. Plain base64 has no comma, so indexOf
		// gives -1 and substring(0) keeps everything. The MIME decoder skips line breaks.
		byte[] b = Base64.getMimeDecoder().decode(capture.substring(capture.indexOf(',') + 1));
		// The unused argument is passed on unchanged.
		recapture(ExifCompressor.readDicomBuffer(b), unused, dsNr);
	}

	/**
	 * Restores from a DICOM header (secondary capture or presentation state).
	 */
	public void recapture(DicomObject capture, Object unused, int dsNr) {
		// Both overloads end here, whatever kind of capture was given.
		applyState(capture, dsNr);
	}

	/**
	 * Restores the state from the header; the base has no part of its own to restore (the view
	 * geometry, cropping and transfer functions belong to the renderer's subclass).
	 */
	protected void applyState(DicomObject state, int dsNr) {
	}

	/**
	 * Transfer function params stored by PixelSecondaryCapture.handleTF in the private group, or null.
	 */
	protected JSONObject getTF(DicomObject obj, int privateGroup) {
		// Reads the element that handleTF writes. The caller must pass the same masked group, for
		// example 0x00931000.
		String tf = obj.getString(privateGroup | PixelSecondaryCapture.privateTF);
		return tf == null ? null : new JSONObject(tf);
	}

	/**
	 * Tells the channel's preset display of a restored transfer function ("tfHandles" event with
	 * display set "ds", volume "vo" (-1: single, 0/1: fusion), params "ha" and "target").
	 */
	protected void notifyPresets(int dsNr, JSONObject tfParams, int volume, String target) {
		IEvent e = EventManager.getInstance().createEvent(eventHandlesTF);
		e.setPayload(new JSONObject().put("ds", dsNr).put("vo", volume).put("ha", tfParams).put("target", target));
		e.setDestination(null, "ch." + chan + ".tf.display.presets");
		// Asynchronous, so nothing comes back to the caller.
		e.sendAsync();
	}
}
