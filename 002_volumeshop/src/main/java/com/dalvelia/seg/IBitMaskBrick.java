package com.dalvelia.seg;

/**
 * Brick of a mask: a cube of 32 voxels a side, x fastest, then y, then z.
 */
public interface IBitMaskBrick
{
	/** voxels per brick. */
	int BrickTotal = 32 * 32 * 32;
}
