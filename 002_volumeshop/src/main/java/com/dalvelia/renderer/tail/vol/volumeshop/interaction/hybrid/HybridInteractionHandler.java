/*
 * Maps a vertical drag to the volume state's hybrid weight. The weight at drag start is the base;
 * each progress event adds the negated drag divided by 250 and clamps the sum to [-1, 1]. Only a
 * changed value is written back, and it is reported as a single update.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.interaction.hybrid;

import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.RendererStateVolumeShop;

import org.json.JSONObject;

public class HybridInteractionHandler extends InteractionHandler {
	protected RendererStateVolumeShop volState;
	protected double startVal = 0;
	protected double oldVal;

	public HybridInteractionHandler(RendererStateVolumeShop volState) {
		this.volState = volState;
	}
	
	protected IInteractionHandler.Update handleStart(JSONObject payload) {
		startVal = volState.getHybridWeight();
		return IInteractionHandler.Update.None;
	}
	
	protected IInteractionHandler.Update handleProgress(JSONObject payload) {
		// Dragging up (negative yDrag) raises the weight. For example, a start of 0.2 with yDrag
		// -50 gives 0.2 + 50/250 = 0.4.
		double yDrag = -payload.getLong("yDrag");

		double val = startVal + yDrag / 250;
		
		if (val > 1) val = 1;
		if (val < -1) val = -1;
		
		// oldVal starts at 0 and is kept across drags, so a first result of exactly 0 counts as no
		// change.
		if (oldVal == val) return IInteractionHandler.Update.None;
		
		oldVal = val;
		
		volState.setHybridWeight(val);
		
		return IInteractionHandler.Update.Single;
	}

	protected IInteractionHandler.Update handleEnd(JSONObject payload) {
		return IInteractionHandler.Update.None;
	}

}
