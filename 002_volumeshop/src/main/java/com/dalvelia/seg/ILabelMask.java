package com.dalvelia.seg;

import java.util.List;

/**
 * 8-bit label volume combining masks; label 0 is no mask.
 */
public interface ILabelMask
{
	/**
	 * Holds one entry per enabled mask, in label order.
	 */
	List<ILabelMapping> getMapping();

	/** @return the bricks that hold any label. */
	ILabelBrickIterator getVisibleBrickIterator();
}
