package com.dalvelia.renderer.trafo;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Something that can pick a 3D point along a ray (the renderer of a trafo stack).
 */
public interface IPickingSource {

	/**
	 * First visible point along the ray from ori in direction dir, both in volume data
	 * coordinates; a point of NaNs when the ray hits nothing visible.
	 */
	Point3d pickPoint(Point3d ori, Vector3d dir);
}
