/*
 * Handles the RenderingMode key, stored in the state as "Ren"."RenderingMethod". Switching to
 * "Shadow" enables VolRenShadow, and switching away re-enables VolRen. Any non-Shadow method also
 * sets VolRen's Technique. An unchanged method emits nothing.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command.tf;

import com.dalvelia.renderer.tail.vol.volumeshop.VolumeShopRenderer;

import java.util.List;

import org.json.JSONArray;

public class ResRenderingMode implements ITFResolver {

	@Override
	public void dissolve(String context, String tfParam, int channel, List<RawCmd> cmds) {
	}
	
	@Override
	public void resolve(TFState state, String context, Object content, int channel, List<RawCmd> cmds) {
		String renderMethod = (String)content;
		// This is read before hasChanged, which overwrites the stored value.
		String oldRenderMethod = (String)state.getValue("Ren", "RenderingMethod");
		
		// enable the renderer for the new rendering method
		if (state.hasChanged("Ren", "RenderingMethod", renderMethod, -1)) {
			
			if ("Shadow".equals(renderMethod)) {
				if (!"Shadow".equals(oldRenderMethod)) {
					JSONArray cmd = new JSONArray();
					cmd.put(0, "Enabled");
					cmd.put(1,  true);
					cmds.add(new RawCmd("VolRenShadow", cmd));
				}

			} else {
				if ("Shadow".equals(oldRenderMethod)) {
					JSONArray cmd = new JSONArray();
					cmd.put(0, "Enabled");
					cmd.put(1,  true);
					cmds.add(new RawCmd("VolRen", cmd));
				}
				
				JSONArray cmd = new JSONArray();
				cmd.put(0, "Technique");
				cmd.put(1,  VolumeShopRenderer.convertMethods(renderMethod));
				cmds.add(new RawCmd("VolRen", cmd));
			}

		}
	}

}
