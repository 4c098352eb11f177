package com.dalvelia.seg;

/**
 * Label of a mask in a label volume.
 */
public interface ILabelMapping
{
	/** @return mask id. */
	String getId();

	/** @return label (the server's transfer-function channel). */
	int getLabel();
}
