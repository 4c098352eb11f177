package com.dalvelia.renderer.tail.vol.volumeshop.internal.picking;

import com.dalvelia.renderer.vol.ILineIterator;

/**
 * Since the stop criteria may change on demand, different 
 * subclasses are handy.
 */
public interface IPickingStopCriteria extends ILineIterator.IStopCriteria {
	
	/**
	 * Sets the maximum length of the line.
	 * @param maxLength length (in points)
	 */
	public void setMaxLength(int maxLength);	
	
	/**
	 * Returns the LUT to be passed for direct access of the volume.
	 * @return LUT used to get numeric value of floating point value
	 */
	public int[] getLut();
}
