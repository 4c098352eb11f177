/*
 * Extends the volume renderer state with a hybrid weight and a supplementary transfer function,
 * tfSup. Each change is forwarded to the VolumeShopRenderer bound through setUpdateTarget, if one
 * is bound. The main tf goes to updateTf channel 0 and tfSup goes to channel 1. A copy of the last
 * tfSup given to setTfSup is kept as the baseline for resetTf.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal;

import com.dalvelia.renderer.IBlendingDescr;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.tail.vol.volumeshop.VolumeShopRenderer;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.renderer.vol.RendererStateVolume;
import com.dalvelia.thirdparty.json.JSONUtil;

import org.json.JSONObject;

public class RendererStateVolumeShop extends RendererStateVolume {
	
	protected double hybridWeight;
	protected JSONObject tfSup;
	protected JSONObject initialTfSup;
	protected VolumeShopRenderer volRen;

	public void setUpdateTarget(VolumeShopRenderer volRen) {
		this.volRen = volRen;
	}
	
	public double getHybridWeight() {
		return hybridWeight;
	}

	public void setHybridWeight(double hybridWeight) {
		this.hybridWeight = hybridWeight;
		// update Volume here
		if (volRen != null) volRen.updateHybridParameter();
	}
	
	public void updateTf() {
		if (volRen != null) volRen.updateTf(tf, 0);
	}

	public void setTfSup(JSONObject tfSup) {
		// A null argument is ignored, leaving both the live and the baseline tfSup unchanged.
		if(tfSup == null){
			return;
		}
		this.tfSup = tfSup;
		// Keeps a separate copy as the reset baseline, apart from the live object.
		initialTfSup = JSONUtil.clone(tfSup);
		updateTfSup();
	}

	public void adjustTfSup(JSONObject tfSup) {
		// Unlike setTfSup, this leaves the baseline as is, so resetTf returns to the last setTfSup
		// value.
		this.tfSup = tfSup;
		updateTfSup();
	}

	public JSONObject getTfSup() {
		return this.tfSup;
	}

	protected void updateTfSup() {
		if (volRen != null) volRen.updateTf(tfSup, 1);
	}
	
	public String getRenderMode() {
		return TF.getRenderingMode(tf);
	}
	
	protected void updateTrafoStack() {
		if (volRen != null) volRen.tStackUpdated();
	}

	@Override
	public RendererStateVolumeShop clone() {
		try {
			RendererStateVolumeShop c = (RendererStateVolumeShop)super.clone();
			c.tfSup = tfSup != null ? JSONUtil.clone(tfSup) : null;
			// A clone is not bound to any renderer, so its changes are not forwarded until
			// setUpdateTarget is called on it.
			c.volRen = null;
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void blend(RendererState prev, RendererState next, RendererState prevPrev, RendererState nextNext,
			double factor, IBlendingDescr bdscr) {
		super.blend(prev, next, prevPrev, nextNext, factor, bdscr);
		// Linear blend that is forwarded to the renderer through the setter. For example, prev
		// 0.2, next 0.6 and factor 0.25 give 0.2*0.75 + 0.6*0.25 = 0.3. Both prev and next must be
		// of this type.
		setHybridWeight(((RendererStateVolumeShop)prev).getHybridWeight() * (1-factor) + ((RendererStateVolumeShop)next).getHybridWeight() * factor);
	}

	@Override
	public void resetTf(String chan) {
		// Runs through setTfSup, so the live tfSup becomes the baseline object and a fresh copy
		// becomes the new baseline. If no baseline was ever set, tfSup is left as is.
		this.setTfSup(initialTfSup);
		super.resetTf(chan);
	}
}
