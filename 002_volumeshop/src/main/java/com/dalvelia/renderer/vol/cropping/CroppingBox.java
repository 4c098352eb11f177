package com.dalvelia.renderer.vol.cropping;

import com.dalvelia.renderer.vol.IVolume;

import java.util.Arrays;
import java.util.List;

/**
 * Axis-aligned cropping box in voxel coordinates (z in slices, To exclusive), also addressable by
 * its planes Left, Anterior, Head, Right, Posterior, Feet: the bounds xFrom, yFrom, zFrom, xTo,
 * yTo, zTo relative to the volume size.
 */
public class CroppingBox implements Cloneable
{
	/**
	 * The order matches bounds and planes; index i % 3 is the axis, so Left/Right is x,
	 * Anterior/Posterior is y and Head/Feet is z.
	 */
	public static final List<String> names = Arrays.asList("Left", "Anterior", "Head", "Right", "Posterior", "Feet");

	protected final int[] size;
	/** xFrom, yFrom, zFrom, xTo, yTo, zTo. */
	protected double[] bounds = new double[6];
	protected Plane[] planes = new Plane[6];

	/**
	 * Box over the whole volume.
	 */
	public CroppingBox(IVolume vol) {
		size = new int[] {vol.getXSize(), vol.getYSize(), vol.getZSize()};
		for (int i = 0; i < 6; i++)
			planes[i] = new Plane();
		reset();
	}

	public double getXFrom() {
		return bounds[0];
	}

	public double getYFrom() {
		return bounds[1];
	}

	public double getZFrom() {
		return bounds[2];
	}

	public double getXTo() {
		return bounds[3];
	}

	public double getYTo() {
		return bounds[4];
	}

	public double getZTo() {
		return bounds[5];
	}

	/**
	 * @param name "Left", "Anterior", "Head", "Right", "Posterior" or "Feet"
	 */
	public Plane getPlane(String name) {
		// An unknown name gives index -1 and throws ArrayIndexOutOfBoundsException.
		return planes[names.indexOf(name)];
	}

	/** Sets the bounds from the planes. */
	public void recalc() {
		// Setting a plane does not move the bounds until this runs. Example: Feet at 0.5 on 40
		// slices gives zTo 20.
		for (int i = 0; i < 6; i++)
			bounds[i] = planes[i].relative * size[i % 3];
	}

	/** Back to the whole volume. */
	public void reset() {
		for (int i = 0; i < 6; i++)
			planes[i].relative = i < 3 ? 0 : 1;
		recalc();
	}

	/** @return an independent copy. */
	@Override
	public CroppingBox clone() {
		try {
			CroppingBox c = (CroppingBox) super.clone();
			// super.clone shares the arrays, so bounds and planes are copied; size stays shared,
			// as it is never written.
			c.bounds = bounds.clone();
			c.planes = new Plane[6];
			for (int i = 0; i < 6; i++)
				(c.planes[i] = new Plane()).relative = planes[i].relative;
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One cropping plane. */
	public static class Plane
	{
		protected double relative;

		/** @return position relative to the volume, 0..1. */
		public double getRelative() {
			return relative;
		}

		public void setRelative(double relative) {
			this.relative = relative;
		}
	}
}
