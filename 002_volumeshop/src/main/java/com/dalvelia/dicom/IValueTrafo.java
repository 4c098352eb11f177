package com.dalvelia.dicom;

/**
 * Maps the stored values of a volume to data values (modality LUT / rescale).
 */
public interface IValueTrafo
{
	/**
	 * Data value (e.g. HU) of a stored value.
	 */
	public double st2da(double storedValue);

	/**
	 * Number of possible stored values, the size of LUTs indexed by stored value.
	 */
	public int getStoredValueRange();
}
