package com.dalvelia.renderer.vol.trafo.rot;

import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.trafo.TrafoView;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/**
 * Trafo-stack view "vol.rot": rotation of the volume, in display axes, about a centre given in
 * data coordinates (default: the volume centre).
 */
public class ObjectSpaceRotation extends TrafoView {

	private Point3d center;
	private final Matrix4d rotation = new Matrix4d();

	public ObjectSpaceRotation(TrafoStack stack) {
		super(stack);
		reset();
	}

	/**
	 * Rotation centre in data coordinates.
	 */
	public void setRotationCenterObj(Point3d center) {
		synchronized (stack) {
			this.center = new Point3d(center);
			changed();
		}
	}

	/**
	 * Rotation (its 3x3 part) about the centre, in display axes.
	 */
	public void setRotationMatrix(Matrix4d rotation) {
		synchronized (stack) {
			this.rotation.set(rotation);
			changed();
		}
	}

	/**
	 * @return a copy of the rotation
	 */
	public Matrix4d getRotationMatrix() {
		synchronized (stack) {
			return new Matrix4d(rotation);
		}
	}

	/** The rotation centre, by default the volume centre. */
	private Point3d center() {
		int[] s = stack.getPatientSpaceTrafo().getSize();
		// The default is the middle of the voxel grid, e.g. 512x512x100 gives (256, 256, 50).
		return center != null ? new Point3d(center) : new Point3d(s[0] / 2.0, s[1] / 2.0, s[2] / 2.0);
	}

	@Override
	protected void apply(Matrix4d m, Vector2d free) {
		Point3d cv = center();
		// The centre is moved into display coordinates because the rotation is in display axes.
		m.transform(cv);
		Matrix4d r = new Matrix4d(rotation);
		Vector3d rc = new Vector3d(cv);
		r.transform(rc);
		// The translation c - R*c keeps the centre fixed: R*c + (c - R*c) = c.
		r.m03 = cv.x - rc.x;
		r.m13 = cv.y - rc.y;
		r.m23 = cv.z - rc.z;
		// Premultiplying applies the rotation after the transform already in m.
		m.mul(r, m);
	}

	@Override
	protected void blend(TrafoView prev, TrafoView next, double factor) {
		ObjectSpaceRotation p = (ObjectSpaceRotation) prev, n = (ObjectSpaceRotation) next;
		// The centre stays null (the default) only when both ends use the default; otherwise each
		// end's effective centre is interpolated.
		center = p.center == null && n.center == null ? null : new Point3d();
		if (center != null) center.interpolate(p.center(), n.center(), factor);
		// Interpolating quaternions keeps the result a pure rotation, which blending the matrix
		// entries would not.
		Quat4d a = new Quat4d(), b = new Quat4d();
		p.rotation.get(a);
		n.rotation.get(b);
		a.interpolate(b, factor);
		rotation.set(a);
	}

	@Override
	protected void reset() {
		center = null;
		rotation.setIdentity();
	}

	@Override
	protected TrafoView copy(TrafoStack owner) {
		ObjectSpaceRotation c = new ObjectSpaceRotation(owner);
		// The centre is copied so the two stacks never share a mutable point.
		c.center = center == null ? null : new Point3d(center);
		c.rotation.set(rotation);
		return c;
	}
}
