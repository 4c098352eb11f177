package com.dalvelia.seg;

/**
 * Smooth segmentation mask (volume add-on "smoothmasks"); a voxel belongs to it above 0.5.
 */
public interface ISmoothMask extends IMask
{
	/** @return membership 0..1 of voxel x, y, slice z. */
	float getValue(int x, int y, int z);
}
