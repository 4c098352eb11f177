package com.dalvelia.renderer.tf;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accessors of transfer-function JSON. A full transfer function holds its parameters under
 * "params". The parameters hold "RenderingMode", "Scope", "Filtering" and the like, and one object
 * per server context (its key ends with "TF", as the command resolver expects): the context "TF"
 * holds "Alpha" points [[position, opacity 0..1], ...] and "Color" points
 * [[position, [r, g, b] 0..255], ...], positions 0..1 of the range of stored values given by
 * "Scope" (default 4096). The getters give the live objects inside the JSON.
 */
public class TF
{
	/**
	 * Throws when "params" is absent; the other getters take the parameters object this returns,
	 * not the full transfer function.
	 */
	public static JSONObject getParams(JSONObject transferFunction) {
		return transferFunction.getJSONObject("params");
	}

	/** @return "RenderingMode" ("VOLUME", "MIP", "Hybrid", "Shadow", ...), null if absent. */
	public static String getRenderingMode(JSONObject tf) {
		return tf.optString("RenderingMode", null);
	}

	public static void setRenderingMode(JSONObject tf, String mode) {
		tf.put("RenderingMode", mode);
	}

	public static JSONArray getAlphas(JSONObject tf) {
		return tf.getJSONObject("TF").getJSONArray("Alpha");
	}

	public static JSONArray getColors(JSONObject tf) {
		return tf.getJSONObject("TF").getJSONArray("Color");
	}

	/**
	 * Replaces the array, so an array got from getColors earlier no longer belongs to the transfer
	 * function.
	 */
	public static void setColors(JSONObject tf, JSONArray colors) {
		tf.getJSONObject("TF").put("Color", colors);
	}

	/** @return "Filtering", null for none. */
	public static String getFiltering(JSONObject tf) {
		return tf.optString("Filtering", null);
	}

	/** @return number of stored values the positions span ("Scope", default 4096). */
	public static int getRange(JSONObject tf) {
		// A position maps to position * Scope stored values: 0.5 with the default 4096 is 2048.
		return tf.optInt("Scope", 4096);
	}
}
