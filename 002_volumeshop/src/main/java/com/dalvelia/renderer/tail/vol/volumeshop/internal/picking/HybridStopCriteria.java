package com.dalvelia.renderer.tail.vol.volumeshop.internal.picking;

import com.dalvelia.renderer.lut.LookupTable;
import com.dalvelia.renderer.vol.IVolume;

import org.json.JSONObject;

/**
 * Tracks both the first non-transparent point and the maximum value along
 * the line; the hybrid weight decides which one is picked.
 */
public class HybridStopCriteria implements IPickingStopCriteria {
	/** line length limitation. */
	protected int maxLength;
	/** TF lut (argh). */
	protected int[] lut;
	/** gather the first non transparent point. */
	protected int idx = 0;
	protected int alphaIdx = -1;
	protected double alpha = 0;
	protected int entryPos = 0;
	/** MIP details. */
	protected int maxIdx = -1;
	protected int maxVal = 0;
	protected double hybridWeight;
	
	/**
	 * ctor
	 */
	public HybridStopCriteria(JSONObject tf, IVolume vol, double hybridWeight) {		
		this.hybridWeight = hybridWeight;
		
		int[] rgb = null;
		LookupTable lookupTable = LookupTable.createLut(rgb, tf, vol, null);
		this.lut = lookupTable.getRgb();
		
		// MIP is based on lut indexes, not alpha
		for (int i = 0; i < lut.length; i++) {
			// Alpha stays in the top byte while the low 24 bits become the LUT index, so the
			// maximum search compares indexes instead of colours.
			int v = lut[i] & 0xFF000000;
			lut[i] = v | i;
		}
	}
	
	@Override
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	
	@Override
	public int[] getLut() {
		return lut;
	}
	
	@Override
	public int getMaxLength() {
		return maxLength;
	}

	@Override
	public boolean initial(int pos, int value) {
		entryPos = pos;
		idx = 0;
		alphaIdx = -1;
		alpha = 0;
		// mip details
		maxIdx = -1;
		maxVal = 0;
		return false;
	}

	@Override
	public boolean stop(int value) {
		// After the first point passes 0.5 alpha, compositing stops but the maximum is still
		// tracked; stop never ends the line early.
		if (alphaIdx == -1) {
			// integrates the alpha values - alpha must be > 0.5 to stop
			int a_val = ((value & 0xFF000000) >> 24) & 0xFF;
			double a = a_val / 255.0;
			alpha = alpha * (1 - a) + a;
			if (alpha > 0.5) {
				alphaIdx = idx;
			}
		}
		
		// mip details
		int m_val = value & 0xFFFFFF;
		if (m_val > maxVal) {
			maxVal = m_val;
			maxIdx = idx;
		}
		idx++;
		
		return false;
	}	

	public int finish(int pos) {
		// A weight above 0.5 picks the maximum, otherwise the first opaque point.
		if (hybridWeight > 0.5) {
			return entryPos + maxIdx;
		} else {
			// No opaque point is a miss.
			return alphaIdx < 0 ? Integer.MAX_VALUE : entryPos + alphaIdx;
		}
	}
}
