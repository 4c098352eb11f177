/*
 * Combines an enabled bit mask, a disabled bit mask and a smooth mask on a 96 x 32 x 32 grid, then
 * checks the label mapping and the visible label bricks.
 */
package com.dalvelia.seg;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class LabelMaskFactoryTest
{
	static final int[] SIZE = {96, 32, 32};

	record Bit(String getId, MaskVisualProperties getProperties, Predicate<int[]> in) implements IBitMask {
		public int[] getSize() { return SIZE; }
		public boolean isSet(int x, int y, int z) { return in.test(new int[] {x, y, z}); }
	}

	record Smooth(String getId, MaskVisualProperties getProperties, Predicate<int[]> in) implements ISmoothMask {
		public int[] getSize() { return SIZE; }
		public float getValue(int x, int y, int z) { return in.test(new int[] {x, y, z}) ? 0.8f : 0.2f; }
	}

	@Test
	void combinesEnabledMasksIntoLabelBricks() {
		MaskVisualProperties on = new MaskVisualProperties(true, 0, -1, -1, -1);
		Smooth s = new Smooth("s", on, p -> p[0] < 32 || p[0] == 41 && p[1] + p[2] == 0);
		Bit b = new Bit("b", on, p -> (p[0] == 40 || p[0] == 41) && p[1] + p[2] == 0);
		Bit off = new Bit("off", new MaskVisualProperties(false, 0, -1, -1, -1), p -> true);
		// The disabled mask is expected to get no label; s gets 2 and b gets 3.
		ILabelMask mask = new LabelMaskFactory().createLabelMask(2, List.of(b, off), List.of(s));

		List<ILabelMapping> map = mask.getMapping();
		assertEquals(2, map.size());
		assertEquals("s", map.get(0).getId());
		assertEquals(2, map.get(0).getLabel());
		assertEquals("b", map.get(1).getId());
		assertEquals(3, map.get(1).getLabel());

		ILabelBrickIterator itr = mask.getVisibleBrickIterator();
		// Columns 0 to 31 all lie in s, and only columns 40 and 41 hold other set voxels, so just
		// bricks 0 and 1 are expected to be visible, the first filled with a single label.
		assertArrayEquals(new int[] {0, 1}, itr.getIndexes());
		ILabelBrick full = itr.getBrick(0);
		assertEquals(2, full.getType());
		assertEquals(2, full.getLabel());
		ILabelBrick mixed = itr.getBrick(1);
		assertEquals(1, mixed.getType());
		// Labels 8 and 9 are expected to be columns 40 and 41 of the second brick at y = z = 0.
		byte[] labels = mixed.getLabels();
		assertEquals(IBitMaskBrick.BrickTotal, labels.length);
		// the last mask wins where both hold a voxel
		assertArrayEquals(new byte[] {0, 3, 3, 0}, new byte[] {labels[7], labels[8], labels[9], labels[10]});
	}
}
