/*
 * Subclass hook that makes the shared constructor logic build a VolumeShopRendererJSON from the
 * prepared init and parameters.
 */
package com.dalvelia.renderer.tail.vol.volumeshop;

import com.dalvelia.renderer.tail.vol.volumeshop.internal.init.VolumeShopInit;

import java.util.Map;

public class VolumeShopRendererJSONConstr extends VolumeShopRendererConstr {

	@Override
	protected VolumeShopRenderer createRenderer(Map<String, Object> params, VolumeShopInit init) {
		return new VolumeShopRendererJSON(params, init);
	}

}
