/*
 * Checks that a cropping box on the 40 x 2 x 3 test volume starts at the full voxel bounds, that
 * fractional plane positions change the bounds only on recalc, and that reset restores both.
 */
package com.dalvelia.renderer.vol.cropping;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.renderer.vol.VolumeTest;

import org.junit.jupiter.api.Test;

class CroppingBoxTest
{
	static double[] bounds(CroppingBox b) {
		return new double[] {b.getXFrom(), b.getYFrom(), b.getZFrom(), b.getXTo(), b.getYTo(), b.getZTo()};
	}

	@Test
	void planesSetTheBoundsOnRecalc() {
		CroppingBox box = new CroppingBox(VolumeTest.volume());
		assertArrayEquals(new double[] {0, 0, 0, 40, 2, 3}, bounds(box));
		assertEquals(1, box.getPlane("Right").getRelative());
		box.getPlane("Head").setRelative(0.5);
		box.getPlane("Posterior").setRelative(0.5);
		assertEquals(0, box.getZFrom());
		box.recalc();
		// Head at 0.5 of 3 slices gives zFrom 1.5, and Posterior at 0.5 of 2 rows gives yTo 1.
		assertArrayEquals(new double[] {0, 0, 1.5, 40, 1, 3}, bounds(box));
		box.reset();
		assertArrayEquals(new double[] {0, 0, 0, 40, 2, 3}, bounds(box));
		assertEquals(0, box.getPlane("Head").getRelative());
	}
}
