package com.dalvelia.dicom;

import java.util.List;

/**
 * Reference test of a non-pixel instance (e.g. a presentation state) against a series.
 */
public interface IReferenceCheck
{
	/**
	 * True if the instance references the series of the given instances.
	 */
	public boolean isReferencingSeries(List<IInstance> instances);
}
