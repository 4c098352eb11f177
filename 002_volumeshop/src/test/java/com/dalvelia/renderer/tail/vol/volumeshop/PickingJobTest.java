package com.dalvelia.renderer.tail.vol.volumeshop;

import static org.junit.jupiter.api.Assertions.*;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import com.dalvelia.examples.VolumeShopStart;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.RendererStateVolumeShop;

/** pickPoint along z through the ball (slices 4..16 on the centre line) in DVR, MIP and Hybrid. */
class PickingJobTest {

	@Test
	void picksBallVoxelPerModeAndNaNOnMiss() throws Exception {
		TailFixture f = new TailFixture().start();
		// Starts in front of the volume at voxel centre x, y 20.5, so the ray runs down the centre
		// line.
		Point3d ori = new Point3d(20.5, 20.5, -5);
		Vector3d dir = new Vector3d(0, 0, 1);
		// DVR: the ball's opacity is 0.47, the second sample passes 0.5
		assertEquals(new Point3d(20.5, 20.5, 5), f.ren.pickPoint(ori, dir));
		// x -5 lies outside the volume, so the ray misses and every coordinate is NaN.
		assertTrue(Double.isNaN(f.ren.pickPoint(new Point3d(-5, 20, -5), dir).x));
		// MIP: the first of the maxima
		VolumeShopStart.send(f.ren, "tfParams", VolumeShopStart.transferFunction("MIP"));
		assertEquals(new Point3d(20.5, 20.5, 4), f.ren.pickPoint(ori, dir));
		// Hybrid: first opaque point up to weight 0.5, maximum above; nothing opaque is a miss
		VolumeShopStart.send(f.ren, "tfParams", VolumeShopStart.transferFunction("Hybrid"));
		assertEquals(new Point3d(20.5, 20.5, 5), f.ren.pickPoint(ori, dir));
		// The corner line (0.5, 0.5) passes outside the ball and crosses nothing opaque.
		assertTrue(Double.isNaN(f.ren.pickPoint(new Point3d(0.5, 0.5, -5), dir).x));
		((RendererStateVolumeShop) f.ren.getRendererState()).setHybridWeight(1);
		// At weight 1 the pick behaves as in MIP, slice 4.
		assertEquals(new Point3d(20.5, 20.5, 4), f.ren.pickPoint(ori, dir));
		f.ren.finish();
	}
}
