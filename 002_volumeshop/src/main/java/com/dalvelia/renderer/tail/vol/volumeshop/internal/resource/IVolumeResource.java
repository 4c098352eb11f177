/*
 * Contract the handler in this package drives: brick requests (null bitset for the full upload),
 * volume completion and shutdown.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.resource;

import com.dalvelia.renderer.tail.vol.volumeshop.internal.ServerStream;

import java.util.BitSet;

public interface IVolumeResource
{
	public boolean handleBricksRequired( ServerStream primary, BitSet visibleBricks );
	
	public void volumeFinished( ServerStream primary);
	
	public void finish();
}
