package com.dalvelia.renderer.img.trafo.orientation;

import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.trafo.TrafoView;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/**
 * Trafo-stack view "vol.orientation": the patient directions of the display's rows and columns.
 * It is the display set's default view, so a reset keeps it.
 */
public class Orientation extends TrafoView {

	private String[] orientation;

	/**
	 * orientation: row and column direction as patient orientation letters (e.g. {"L", "F"}), or
	 * null for the volume's own data axes.
	 */
	public Orientation(TrafoStack stack, String[] orientation) {
		super(stack);
		this.orientation = orientation;
	}

	/**
	 * Sets the view orientation from the display set (0072,0700), e.g. {"L", "F"} for the anterior
	 * view, {"LP", "F"} for an oblique one; null (none given) keeps the current one.
	 */
	public void setOrientation(String[] orientation) {
		// Fewer than two entries also keep the current orientation.
		if (orientation == null || orientation.length < 2) return;
		synchronized (stack) {
			// A copy, so later changes to the caller's array do not change the view.
			this.orientation = orientation.clone();
			changed();
		}
	}

	private static Vector3d direction(String letters) {
		double[] d = new double[3];
		for (char ch : letters.toCharArray()) {
			// L, P and H add +1 on x, y and z; R, A and F add -1. "LP" gives (1,1,0), which
			// normalizes to about (0.707,0.707,0).
			if ("LPH".indexOf(ch) >= 0) d["LPH".indexOf(ch)] += 1;
			if ("RAF".indexOf(ch) >= 0) d["RAF".indexOf(ch)] -= 1;
		}
		Vector3d v = new Vector3d(d);
		v.normalize();
		return v;
	}

	@Override
	protected void apply(Matrix4d m, Vector2d free) {
		Vector3d r, c, n = new Vector3d();
		if (orientation != null) {
			r = direction(orientation[0]);
			c = direction(orientation[1]);
		} else {
			// Without an orientation, row and column come from m's first two columns. The column
			// is normalized only after the projection below.
			r = new Vector3d(m.m00, m.m10, m.m20);
			c = new Vector3d(m.m01, m.m11, m.m21);
			r.normalize();
		}
		// Removes the row component from the column, so the two are orthogonal.
		c.scaleAdd(-c.dot(r), r, c);
		c.normalize();
		// The normal completes the basis as row × column.
		n.cross(r, c);
		// Premultiplies m by the matrix whose rows are the row, column and normal directions.
		m.mul(new Matrix4d(r.x, r.y, r.z, 0, c.x, c.y, c.z, 0, n.x, n.y, n.z, 0, 0, 0, 0, 1), m);
	}

	@Override
	protected void blend(TrafoView prev, TrafoView next, double factor) {
		orientation = ((Orientation) (factor < 0.5 ? prev : next)).orientation;
	}

	@Override
	protected TrafoView copy(TrafoStack owner) {
		return new Orientation(owner, orientation);
	}
}
