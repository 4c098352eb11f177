package com.dalvelia.renderer.vol;

import com.dalvelia.renderer.IBlendingDescr;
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

	/**
	 * Also sets the cropping box between those of prev and next, plane by plane (linear like the rest).
	 */
	@Override
	public void blend(RendererState prev, RendererState next, RendererState prevPrev, RendererState nextNext,
			double factor, IBlendingDescr bdscr) {
		// prev and next must be volume states; any other state type throws here.
		CroppingBox a = ((RendererStateVolume)prev).croppingBox, b = ((RendererStateVolume)next).croppingBox;
		// Without all three boxes the box stays as it is; the rest still blends.
		if (croppingBox != null && a != null && b != null) {
			for (String n : CroppingBox.names)
				croppingBox.getPlane(n).setRelative((Double)lerp(a.getPlane(n).getRelative(), b.getPlane(n).getRelative(), factor));
			croppingBox.recalc();
			// Hands the box changed in place to the renderer, which would not see the change
			// otherwise.
			setCroppingBox(croppingBox);
		}
		super.blend(prev, next, prevPrev, nextNext, factor, bdscr);
	}

	@Override
	public RendererStateVolume clone() {
		RendererStateVolume c = (RendererStateVolume)super.clone();
		// Deep copy, so key frames do not share planes with the live state.
		c.croppingBox = croppingBox == null ? null : croppingBox.clone();
		return c;
	}
}
