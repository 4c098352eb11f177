package com.dalvelia.seg;

/**
 * Binary segmentation mask (volume add-on "bitmasks").
 */
public interface IBitMask extends IMask
{
	/** @return true if voxel x, y, slice z belongs to the mask. */
	boolean isSet(int x, int y, int z);
}
