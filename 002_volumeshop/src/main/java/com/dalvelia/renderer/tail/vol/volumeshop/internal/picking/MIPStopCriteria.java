package com.dalvelia.renderer.tail.vol.volumeshop.internal.picking;

import com.dalvelia.renderer.vol.IVolume;

import org.json.JSONObject;

/**
 * Picks the position of the maximum value along the line (MIP).
 */
public class MIPStopCriteria implements IPickingStopCriteria {
	/** line length limitation. */
	protected int maxLength;
	/** TF lut (argh). */
	protected int[] lut;
	/** current step along the line. */
	protected int idx = 0;
	protected int entryPos = 0;
	/** MIP details. */
	protected int maxIdx = -1;
	protected int maxVal = 0;
	
	/**
	 * ctor
	 */
	public MIPStopCriteria(JSONObject tf, IVolume vol) {
		int range = vol.getValueTrafo().getStoredValueRange();
		// Identity LUT, so the line iterator hands back stored values directly.
		lut = new int[range];
		for (int i = 0; i < lut.length; i++) {
			lut[i] = i;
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
		// mip details
		maxIdx = -1;
		maxVal = 0;
		return false;
	}

	@Override
	public boolean stop(int value) {
		// mip details
		int m_val = value & 0xFFFFFF;
		// Strictly greater keeps the first of equal maxima; a line of zeros leaves maxIdx at -1.
		if (m_val > maxVal) {
			maxVal = m_val;
			maxIdx = idx;
		}
		idx++;
		return false;
	}	

	public int finish(int pos) {
		// Yields entryPos - 1 when no value above zero was met.
		return entryPos + maxIdx;
	}

}
