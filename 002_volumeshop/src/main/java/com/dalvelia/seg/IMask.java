package com.dalvelia.seg;

/**
 * Segmentation mask over the voxels of a volume.
 */
public interface IMask
{
	/** @return unique mask id. */
	String getId();

	/**
	 * Its enabled flag decides whether the mask gets a label at all.
	 */
	MaskVisualProperties getProperties();

	/** @return {x, y, z} voxels (those of the volume). */
	int[] getSize();
}
