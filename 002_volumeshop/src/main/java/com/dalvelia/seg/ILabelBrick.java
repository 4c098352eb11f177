package com.dalvelia.seg;

/**
 * Brick of a label volume.
 */
public interface ILabelBrick
{
	/** @return 2 when one label fills the brick, else 1. */
	int getType();

	/** @return the label of a type 2 brick. */
	int getLabel();

	/** @return one label per voxel (IBitMaskBrick.BrickTotal). */
	byte[] getLabels();
}
