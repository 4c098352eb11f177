package com.dalvelia.renderer.vol;

import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.vol.cropping.CroppingBox;

/**
 * State of a volume renderer: adds the cropping box, which covers the whole volume from the
 * renderer's start on.
 */
public class RendererStateVolume extends RendererState {

	protected CroppingBox croppingBox;

	public CroppingBox getCroppingBox() {
		return croppingBox;
	}

	/**
	 * Sets the box and hands it to the owning volume renderer.
	 */
	public void setCroppingBox(CroppingBox box) {
		croppingBox = box;
		if (provider instanceof VolumeRenderer)
			((VolumeRenderer<?>)provider).updateCroppingBox(box);
	}

	@Override
	public RendererStateVolume clone() {
		RendererStateVolume c = (RendererStateVolume)super.clone();
		c.croppingBox = croppingBox == null ? null : croppingBox.clone();
		return c;
	}
}
