package com.dalvelia.renderer;

import com.dalvelia.renderer.trafo.TrafoState;

import org.json.JSONObject;

/**
 * Writes the standard meta data of a rendition into the response JSON.
 */
public class JSONResponse {

	/**
	 * Writes the trafo state (under "trafo"), the renderer id under "rendererId" and the UI info, if
	 * any, under "ui".
	 *
	 * @param unused not used
	 */
	public static void writeResponse(JSONObject json, TrafoState tState, Object unused, String rendererId,
			JSONObject uiInfo) {
		// tState must not be null. Its keys are written first, so a "rendererId" or "ui" key among
		// them is overwritten.
		tState.write(json);
		json.put("rendererId", rendererId);
		// Without uiInfo, an existing "ui" key is left as it is.
		if (uiInfo != null)
			json.put("ui", uiInfo);
	}
}
