package com.dalvelia.seg;

/**
 * The bricks of a label volume that hold labels.
 */
public interface ILabelBrickIterator
{
	/** @return ascending indexes of the bricks. */
	int[] getIndexes();

	/** @return the brick at one of the indexes. */
	ILabelBrick getBrick(int index);
}
