package com.dalvelia.renderer.lut;

import com.dalvelia.renderer.tf.TF;
import com.dalvelia.renderer.vol.IVolume;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Colour and opacity per stored value of a volume, from the points of a transfer function.
 */
public class LookupTable
{
	protected final int[] rgb;

	protected LookupTable(int[] rgb) {
		this.rgb = rgb;
	}

	/**
	 * Stored value s sits at position s / (TF.getRange(tf) - 1); its alpha and colour are linearly
	 * interpolated between the points around it (the end points' values beyond them).
	 * @param rgb array to fill, or null for a new one
	 * @param tf transfer-function parameters
	 * @param vol the volume, for its stored value range
	 * @param unused always null
	 */
	public static LookupTable createLut(int[] rgb, JSONObject tf, IVolume vol, Object unused) {
		int n = vol.getValueTrafo().getStoredValueRange();
		// The caller's array is reused only when its length equals the stored value range.
		// Otherwise a new array is made.
		if (rgb == null || rgb.length != n)
			rgb = new int[n];
		JSONArray alphas = TF.getAlphas(tf), colors = TF.getColors(tf);
		// With a range of 4096 the divisor is 4095, so stored value 4095 sits at position 1.0.
		double range = TF.getRange(tf) - 1;
		for (int s = 0; s < n; s++) {
			double pos = s / range;
			// Alpha values run from 0 to 1 and are scaled to 0..255. Colour values are used as
			// given. Red goes to bits 16-23, green to 8-15 and blue to 0-7.
			int argb = (int) Math.round(255 * value(alphas, pos, -1)) << 24;
			for (int c = 0; c < 3; c++)
				argb |= (int) Math.round(value(colors, pos, c)) << (16 - 8 * c);
			rgb[s] = argb;
		}
		return new LookupTable(rgb);
	}

	/**
	 * @param points [[position, value or [values]], ...] sorted by position
	 * @param c index into the value array, -1 for a single value
	 * @return value at pos, 0 without points
	 */
	protected static double value(JSONArray points, double pos, int c) {
		double p0 = 0, v0 = 0;
		for (int i = 0; i < points.length(); i++) {
			JSONArray pt = points.getJSONArray(i);
			double p1 = pt.getDouble(0), v1 = c < 0 ? pt.getDouble(1) : pt.getJSONArray(1).getDouble(c);
			if (pos <= p1)
				return i == 0 || p1 == p0 ? v1 : v0 + (v1 - v0) * (pos - p0) / (p1 - p0);
			p0 = p1;
			v0 = v1;
		}
		// Past the last point its value is kept. With no points at all the result is 0.
		return v0;
	}

	/** @return ARGB per stored value, alpha in bits 24-31. */
	public int[] getRgb() {
		return rgb;
	}
}
