/*
 * Checks where a ray stops in a test volume under the two picking stop criteria. DVR stops at the
 * first step the transfer function makes opaque, and MIP at the maximum met inside the box. A
 * result of Integer.MAX_VALUE means no stop was found.
 */
package com.dalvelia.renderer.vol;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.renderer.tail.vol.volumeshop.internal.picking.DVRStopCriteria;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.picking.MIPStopCriteria;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LineIteratorTest
{
	/**
	 * Serves both as the max length, so lines are not cut short, and as the no-stop result.
	 */
	static final int MAX = Integer.MAX_VALUE;
	final IVolume vol = VolumeTest.volume();

	@Test
	void dvrStopsAtTheFirstOpaqueStep() {
		// opaque from stored value 20 on
		JSONObject tf = new JSONObject("{Scope:40, TF:{Alpha:[[0,0],[0.5,0],[0.5,1]], Color:[[0,[0,0,0]]]}}");
		DVRStopCriteria dvr = new DVRStopCriteria(tf, vol);
		dvr.setMaxLength(MAX);
		ILineIterator itr = vol.getLineIterator(0, dvr);
		Point3d ori = new Point3d(-5.5, 0.5, 0.5);
		Vector3d dir = new Vector3d(1, 0, 0);
		// A ray along +x, starting outside the volume at x = -5.5.
		assertEquals(26, itr.distance(ori, dir, dvr.getLut(), 0, 0, 0, 40, 2, 3));
		// line ends in the transparent part: DVR's (default) finish
		assertEquals(MAX, itr.distance(ori, dir, dvr.getLut(), 0, 0, 0, 15, 2, 3));
		// Only the origin's y differs from the first call, and this line finds no stop.
		assertEquals(MAX, itr.distance(new Point3d(-5.5, 5, 0.5), dir, dvr.getLut(), 0, 0, 0, 40, 2, 3));
	}

	@Test
	void mipFinishesAtTheMaximumInsideTheBox() {
		// MIP is given no transfer function.
		MIPStopCriteria mip = new MIPStopCriteria(null, vol);
		mip.setMaxLength(MAX);
		ILineIterator itr = vol.getLineIterator(0, mip);
		// enters at step 2; values 3, 103, 203
		Point3d ori = new Point3d(3.5, 0.5, -1.5);
		Vector3d dir = new Vector3d(0, 0, 1);
		assertEquals(4, itr.distance(ori, dir, mip.getLut(), 0, 0, 0, 40, 2, 3));
		// Only the last argument changes, from 3 to 2, and the stop moves one step earlier.
		assertEquals(3, itr.distance(ori, dir, mip.getLut(), 0, 0, 0, 40, 2, 2));
	}
}
