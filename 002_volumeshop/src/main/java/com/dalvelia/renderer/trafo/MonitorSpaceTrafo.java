package com.dalvelia.renderer.trafo;

import org.json.JSONObject;

/**
 * Calibration of the monitor that shows the display: the physical size of one monitor pixel.
 */
public class MonitorSpaceTrafo {

	/**
	 * NaN marks "not calibrated"; TrafoState then leaves out the magnification.
	 */
	private double pixelSize = Double.NaN;

	/**
	 * Takes the monitor pixel size in mm from the client info ("monitorPixelSize"); info without it
	 * (or null) leaves the calibration as it is.
	 */
	public void calibrate(JSONObject info) {
		// A later calibration overwrites an earlier one.
		if (info != null && info.has("monitorPixelSize")) pixelSize = info.getDouble("monitorPixelSize");
	}

	/**
	 * Monitor pixel size in mm, NaN while not calibrated.
	 */
	public double getPixelSize() {
		return pixelSize;
	}
}
