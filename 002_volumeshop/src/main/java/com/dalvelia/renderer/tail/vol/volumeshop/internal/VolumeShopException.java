package com.dalvelia.renderer.tail.vol.volumeshop.internal;

/**
 * Exception indicating an error generating a volumeshop rendering
 *
 *
 */
public class VolumeShopException extends Exception
{

	public VolumeShopException(String msg) {
		super(msg);
	}

}
