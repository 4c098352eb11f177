package com.dalvelia.renderer.img.trafo.zoom;

import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.trafo.TrafoView;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector2d;

/**
 * Trafo-stack view "img.zoom": zoom about a display point (default: the display centre).
 */
public class ImageSpaceZoom extends TrafoView {

	/**
	 * NaN means the display centre. It is resolved in cx() and cy() at each apply, so it follows
	 * changes of the display size.
	 */
	private double factor = 1, x = Double.NaN, y = Double.NaN;

	public ImageSpaceZoom(TrafoStack stack) {
		super(stack);
	}

	/**
	 * Zoom centre in display coordinates; it keeps its place on the display.
	 */
	public void setZoomCenterDisp(double x, double y) {
		synchronized (stack) {
			this.x = x;
			this.y = y;
			changed();
		}
	}

	/**
	 * Zoom factor (1: the volume fits the display).
	 */
	public void setZoomFactor(double zoomFactor) {
		synchronized (stack) {
			factor = zoomFactor;
			changed();
		}
	}

	/** The zoom centre, by default the display centre. */
	private double cx() {
		return Double.isNaN(x) ? stack.getDispWidth() / 2.0 : x;
	}

	private double cy() {
		return Double.isNaN(y) ? stack.getDispHeight() / 2.0 : y;
	}

	@Override
	protected void apply(Matrix4d m, Vector2d free) {
		double cx = cx(), cy = cy();
		// Scales about (cx, cy). Factor 2 with cx = 100 gives 2 * 100 + (100 - 200) = 100, so the
		// centre stays where it is. The matrix is multiplied on the left, so the zoom acts after
		// the earlier views.
		m.mul(new Matrix4d(factor, 0, 0, cx - factor * cx, 0, factor, 0, cy - factor * cy, 0, 0, factor, 0, 0, 0, 0, 1), m);
	}

	@Override
	protected void blend(TrafoView prev, TrafoView next, double factor) {
		ImageSpaceZoom p = (ImageSpaceZoom) prev, n = (ImageSpaceZoom) next;
		this.factor = p.factor + (n.factor - p.factor) * factor;
		// A blend turns NaN centres into real points, so the blended view keeps a fixed centre. It
		// no longer follows the display size.
		x = p.cx() + (n.cx() - p.cx()) * factor;
		y = p.cy() + (n.cy() - p.cy()) * factor;
	}

	@Override
	protected void reset() {
		factor = 1;
		x = y = Double.NaN;
	}

	@Override
	protected TrafoView copy(TrafoStack owner) {
		ImageSpaceZoom c = new ImageSpaceZoom(owner);
		c.factor = factor;
		c.x = x;
		c.y = y;
		return c;
	}
}
