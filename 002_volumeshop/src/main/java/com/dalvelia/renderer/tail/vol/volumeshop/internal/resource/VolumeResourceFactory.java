/*
 * Process-wide singleton that turns upload parameters into a volume resource. Each call returns a
 * new PushVolumeResource. The handler also locks on this instance while it creates resources.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.resource;

import com.dalvelia.renderer.tail.vol.volumeshop.internal.VolumeShopCacheLogic;
import com.dalvelia.renderer.vol.IVolume;

import javax.vecmath.Matrix4d;

public class VolumeResourceFactory
{
	protected static VolumeResourceFactory instance = new VolumeResourceFactory();
	
	public static VolumeResourceFactory getInstance()
	{
		return instance;
	}
	
	public IVolumeResource createVolumeResource( IVolume vol, String urlVolShop, int streamId, String cookieString, VolumeShopCacheLogic cacheLogic, int channel, String volKey, Matrix4d ref2reg, IVolume volBase, String processing)
	{
		return new PushVolumeResource(vol, urlVolShop, streamId, cookieString, cacheLogic, channel, volKey, ref2reg, volBase, processing); 
	}
	
}
