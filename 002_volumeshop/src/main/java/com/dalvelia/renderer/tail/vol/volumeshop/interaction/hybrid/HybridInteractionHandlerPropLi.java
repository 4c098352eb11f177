/*
 * Describes the GUI button for the hybrid interaction as a JSON object whose only entry is the id
 * "hybrid".
 */
package com.dalvelia.renderer.tail.vol.volumeshop.interaction.hybrid;

import com.dalvelia.icons.IIconsCache;
import com.dalvelia.renderer.gui.IButtonPropertyListener;

import org.json.JSONObject;

public class HybridInteractionHandlerPropLi implements IButtonPropertyListener {

	public JSONObject create(IIconsCache iconsCache) {
		JSONObject obj = new JSONObject();
		obj.put("id", "hybrid");
		return obj;
	}

}
