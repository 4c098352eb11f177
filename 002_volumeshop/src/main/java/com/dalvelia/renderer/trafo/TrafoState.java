package com.dalvelia.renderer.trafo;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Snapshot of a trafo stack for the JSON response of a rendition.
 */
public class TrafoState {

	private final int width, height;
	private final double[] displayToPatient = new double[16];
	private final double pixelSpacing, monitorPixelSize;
	private final String frameOfReferenceUID;

	TrafoState(TrafoStack tStack) {
		width = tStack.getDispWidth();
		height = tStack.getDispHeight();
		Matrix4d di2pa = tStack.getDisplayToPatient();
		// Row by row: element i is row i / 4, column i % 4.
		for (int i = 0; i < 16; i++) displayToPatient[i] = di2pa.getElement(i / 4, i % 4);
		Vector3d step = new Vector3d(1, 0, 0);
		// Transforming a vector skips the translation, so the result is the patient step of one
		// display pixel along x.
		di2pa.transform(step);
		pixelSpacing = step.length();
		monitorPixelSize = tStack.getMonitorSpaceTrafo().getPixelSize();
		frameOfReferenceUID = tStack.getPatientSpaceTrafo().getFrameOfReferenceUID();
	}

	/**
	 * Writes "trafo": {width, height, displayToPatient (16 values, row by row), pixelSpacing (mm per
	 * display pixel), frameOfReferenceUID, and magnification (displayed size / true size) when the
	 * monitor is calibrated} into json.
	 */
	public void write(JSONObject json) {
		JSONObject t = new JSONObject().put("width", width).put("height", height).put("pixelSpacing", pixelSpacing)
				.put("displayToPatient", new JSONArray(displayToPatient)).put("frameOfReferenceUID", frameOfReferenceUID);
		// Example: 0.25 mm monitor pixels at 0.5 mm per display pixel give 0.5, half the true
		// size.
		if (!Double.isNaN(monitorPixelSize)) t.put("magnification", monitorPixelSize / pixelSpacing);
		json.put("trafo", t);
	}
}
