/*
 * Subclass hook that makes the shared constructor logic build a VolumeShopRendererSwing from the
 * prepared init and parameters.
 */
package com.dalvelia.renderer.tail.vol.volumeshop;

import com.dalvelia.renderer.tail.vol.volumeshop.internal.init.VolumeShopInit;

import java.util.Map;

public class VolumeShopRendererSwingConstr extends VolumeShopRendererConstr {

	@Override
	protected VolumeShopRenderer createRenderer(Map<String, Object> params, VolumeShopInit init) {
		return new VolumeShopRendererSwing(params, init);
	}

}
