package com.dalvelia.renderer.img.trafo.trans;

import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.trafo.TrafoView;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector2d;

/**
 * Trafo-stack view "img.trans": pan in display pixels (applied before the zoom), from the position
 * that the display set's justification gives the fitted volume.
 */
public class ImageSpaceTranslation extends TrafoView {

	/**
	 * The pan in display pixels. It is added unchanged to the translation, whatever the
	 * justification is.
	 */
	private final Vector2d offset = new Vector2d();
	private int horizontal, vertical;

	public ImageSpaceTranslation(TrafoStack stack) {
		super(stack);
	}

	/**
	 * Current pan offset in display pixels.
	 */
	public Vector2d getDisplaySpaceOffset() {
		synchronized (stack) {
			return new Vector2d(offset);
		}
	}

	/**
	 * Sets the pan offset in display pixels.
	 */
	public void setDisplaySpaceOffset(Vector2d offset) {
		synchronized (stack) {
			this.offset.set(offset);
			changed();
		}
	}

	/**
	 * Justification of the fitted volume in the display: horizontal -1 left, 0 centre, 1 right;
	 * vertical -1 top, 0 centre, 1 bottom. A reset keeps it.
	 */
	public void setJustification(int horizontal, int vertical) {
		synchronized (stack) {
			this.horizontal = horizontal;
			this.vertical = vertical;
			changed();
		}
	}

	@Override
	protected void apply(Matrix4d m, Vector2d free) {
		// Justification moves the volume by half of the free space on each axis. With 200 free
		// pixels and horizontal = 1, the volume moves 100 pixels right and sits against the right
		// edge.
		m.m03 += offset.x + horizontal * free.x / 2;
		m.m13 += offset.y + vertical * free.y / 2;
	}

	@Override
	protected void blend(TrafoView prev, TrafoView next, double factor) {
		// Justification has no values between its steps, so a blend takes it from whichever end is
		// nearer. A factor of exactly 0.5 takes next.
		ImageSpaceTranslation p = (ImageSpaceTranslation) prev, n = (ImageSpaceTranslation) next, near = factor < 0.5 ? p : n;
		offset.interpolate(p.offset, n.offset, factor);
		horizontal = near.horizontal;
		vertical = near.vertical;
	}

	@Override
	protected void reset() {
		// Only the pan is cleared here. The justification fields are left as they are.
		offset.set(0, 0);
	}

	@Override
	protected TrafoView copy(TrafoStack owner) {
		ImageSpaceTranslation c = new ImageSpaceTranslation(owner);
		c.offset.set(offset);
		c.horizontal = horizontal;
		c.vertical = vertical;
		return c;
	}
}
