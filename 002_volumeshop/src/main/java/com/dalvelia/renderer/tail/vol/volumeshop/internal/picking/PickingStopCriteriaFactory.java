/*
 * Picks the stop criteria from the transfer function's RenderingMode: MIP and Hybrid get their
 * own, Hybrid also taking the weight, and every other mode gets alpha-based DVR stopping.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.picking;

import com.dalvelia.renderer.vol.IVolume;

import org.json.JSONObject;

/**
 * Creates the stop criteria matching the rendering mode of the transfer function.
 */
public class PickingStopCriteriaFactory {
	/**
	 * singleton.
	 */
	public static PickingStopCriteriaFactory getInstance() {
		return instance;
	}
	protected static final PickingStopCriteriaFactory instance = new PickingStopCriteriaFactory();
	
	public IPickingStopCriteria create(IVolume vol, JSONObject tf, double hybridWeight) {
		// A transfer function without RenderingMode makes getString throw a JSONException.
		String renMode = tf.getString("RenderingMode");
		if ("MIP".equals(renMode)) {
			return new MIPStopCriteria(tf, vol);
		} else if ("Hybrid".equals(renMode)) {
			return new HybridStopCriteria(tf, vol, hybridWeight);
		} else {
			return new DVRStopCriteria(tf, vol);								
		}		
	}
}
