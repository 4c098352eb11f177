/*
 * Creates the hybrid drag handler for a renderer and binds it to that renderer's state, so drag
 * changes reach the renderer.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.interaction.hybrid;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.tail.vol.volumeshop.VolumeShopRenderer;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.RendererStateVolumeShop;

public class HybridInteractionHandlerConstr extends InteractionHandlerConstr {

	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		// ren must be a VolumeShopRenderer whose state is a RendererStateVolumeShop; otherwise
		// either cast throws.
		return new HybridInteractionHandler((RendererStateVolumeShop)(((VolumeShopRenderer)ren).getRendererState()));
	}

}
