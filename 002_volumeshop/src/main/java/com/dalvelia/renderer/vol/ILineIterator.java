package com.dalvelia.renderer.vol;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Ray caster through a volume in voxel coordinates (z in slices).
 */
public interface ILineIterator
{
	/**
	 * Steps from ori along dir (point of step t: ori + t*dir, t >= 0, sampled at the voxel that
	 * contains it) through the part of the line inside the box [min, max) of the volume. At entry
	 * initial(t, lut[value]) is called, then stop(lut[value]) for each step from there on, at most
	 * getMaxLength() times.
	 * @return the step at which initial or stop said true; finish(t) with the step after the last one
	 *         when the line ends first; Integer.MAX_VALUE when the line misses the box
	 */
	int distance(Point3d ori, Vector3d dir, int[] lut, double xMin, double yMin, double zMin, double xMax,
			double yMax, double zMax);

	/** Stop rule of a ray cast. */
	interface IStopCriteria
	{
		/** @return maximum number of steps inside the box. */
		int getMaxLength();

		/** @return true to stop at the entry step pos. */
		boolean initial(int pos, int value);

		/** @return true to stop at this step. */
		boolean stop(int value);

		/** @return result when the line ended at step pos without a stop. */
		default int finish(int pos) {
			// Same value as a missed box, so callers that keep this default cannot tell a ray that
			// ran out from one that missed.
			return Integer.MAX_VALUE;
		}
	}
}
