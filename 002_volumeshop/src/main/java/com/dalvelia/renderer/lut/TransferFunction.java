package com.dalvelia.renderer.lut;

import com.dalvelia.renderer.tf.TF;
import com.dalvelia.renderer.vol.IVolume;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fits transfer functions to a volume's value range. Parameters with "Normalize": true have
 * positions relative to the volume's smallest..largest stored value; fitting turns them into
 * positions of the transfer function's range (TF.getRange) and clears the flag. Others stay as
 * they are.
 */
public class TransferFunction
{
	/** @return {smallest, largest} stored value of the volume. */
	public static int[] computeMinMax(IVolume vol) {
		// A volume with no voxels returns {Integer.MAX_VALUE, Integer.MIN_VALUE}.
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int z = 0; z < vol.getZSize(); z++)
			for (int y = 0; y < vol.getYSize(); y++)
				for (int x = 0; x < vol.getXSize(); x++) {
					int v = vol.getStoredValue(x, y, z);
					min = Math.min(min, v);
					max = Math.max(max, v);
				}
		return new int[] {min, max};
	}

	/**
	 * @param minMax result of computeMinMax for vol
	 * @return a fitted copy of the parameters
	 */
	public static JSONObject adjustParams(int[] minMax, JSONObject tfParams, IVolume vol) {
		// Deep copy through a string round trip, so the caller's parameters stay unchanged.
		JSONObject tf = new JSONObject(tfParams.toString());
		if (tf.optBoolean("Normalize")) {
			double range = TF.getRange(tf) - 1;
			for (JSONArray points : new JSONArray[] {TF.getAlphas(tf), TF.getColors(tf)})
				for (int i = 0; i < points.length(); i++) {
					JSONArray pt = points.getJSONArray(i);
					// Relative 0.5 with minMax {100, 1100} and a range of 4096 gives (100 + 500) /
					// 4095, about 0.1465. This is where stored value 600 sits in LookupTable.
					pt.put(0, (minMax[0] + pt.getDouble(0) * (minMax[1] - minMax[0])) / range);
				}
			// With the flag cleared, a second adjustment of the result leaves the positions as
			// they are.
			tf.put("Normalize", false);
		}
		return tf;
	}

	/**
	 * @return a copy of the full transfer function with fitted parameters
	 */
	public static JSONObject adjustPreset(int[] minMax, JSONObject tf, IVolume vol) {
		JSONObject preset = new JSONObject(tf.toString());
		preset.put("params", adjustParams(minMax, TF.getParams(preset), vol));
		return preset;
	}
}
