/*
 * Emits a single JSON-RPC 2.0 request that sets the renderer's "Labels" property. When enabled,
 * the value is the volume key plus "_Label"; when disabled, it is an empty string.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UseMasks implements IVolShopCommand {
	
	protected String property = "Labels";
	protected String labels;
	
	/**
	 * The label name is fixed here, e.g. key "ct" enabled gives "ct_Label".
	 */
	public UseMasks(String volKey, boolean enabled) {
		if(enabled)
			this.labels = volKey + "_Label";
		else
			this.labels = "";
	}
	
	@Override
	public List<JSONObject> getJSONs(String context) {
		JSONObject controlObj = new JSONObject();
		controlObj.put("jsonrpc", "2.0");
		// Aimed at the VolRen object of the caller's context.
		controlObj.put("method", context + "VolRen" + ".SetProperty");
		JSONArray params = new JSONArray();
		params.put(property);
		params.put(labels);
		controlObj.put("params", params);
		
		return Collections.singletonList(controlObj);
	}

}
