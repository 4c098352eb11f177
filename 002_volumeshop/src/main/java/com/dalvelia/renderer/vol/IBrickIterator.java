package com.dalvelia.renderer.vol;

import java.util.BitSet;

/**
 * Brick structure of a volume: cubic bricks, index bx + by*xBricks + bz*xBricks*yBricks.
 */
public interface IBrickIterator
{
	/** @return the filled bricks; writers and readers synchronize on it. */
	BitSet getAvailability();

	/**
	 * Bricks along x, edges rounded up: 500 or 512 columns with 32-voxel bricks both give 16.
	 */
	int getXBricks();

	int getYBricks();

	/**
	 * With 16 x 16 bricks per layer, brick 300 is bx 12, by 2, bz 1.
	 */
	int getZBricks();

	/** @return voxels along a brick edge. */
	int getBrickSize();

	/** @return maximum data value of the brick. */
	int getMaxVal(int brickIndex);
}
