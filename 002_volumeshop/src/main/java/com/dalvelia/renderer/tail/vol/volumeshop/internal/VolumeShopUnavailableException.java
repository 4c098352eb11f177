package com.dalvelia.renderer.tail.vol.volumeshop.internal;

/**
 * Exception indicating the Volumeshop server is not reachable.
 *
 *
 */
public class VolumeShopUnavailableException extends VolumeShopException
{

	public VolumeShopUnavailableException() {
		super("Volumeshop Server not available");
	}

}
