package com.dalvelia.renderer.tail.vol.volumeshop.internal.picking;

import com.dalvelia.renderer.lut.LookupTable;
import com.dalvelia.renderer.vol.IVolume;

import org.json.JSONObject;

/**
 * Stops at the first hint that a point is non-transparent. Uses an alpha 
 * value of 0.5 as threshold.
 */
public class DVRStopCriteria implements IPickingStopCriteria {
	/** line length limitation. */
	protected int maxLength;
	/** TF lut (argh). */
	protected int[] lut;
	/** alpha blender state. */	
	protected double alpha = 0;
	
	/**
	 * ctor
	 */
	public DVRStopCriteria(JSONObject tf, IVolume vol) {		
		int[] rgb = null;
		LookupTable lookupTable = LookupTable.createLut(rgb, tf, vol, null);
		this.lut = lookupTable.getRgb();			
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
		alpha = 0;
		return false;
	}

	@Override
	public boolean stop(int value) {
		// integrates the alpha values - alpha must be > 0.5 to stop
		int a_val = ((value & 0xFF000000) >> 24) & 0xFF;
		double a = a_val / 255.0;
		// Front to back compositing: with two samples of alpha 0.3, the total is 0.3, then 0.51,
		// which stops.
		alpha = alpha * (1 - a) + a;
		if (alpha > 0.5) {
			return true;
		}
		return false;
	}	
	
}
