package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Switches label volumes on by naming the volume's label set, or off by sending an empty name.
 */
public class UseMasks implements IVolShopCommand {
	
	protected String property = "Labels";
	protected String enabled;
	
	public UseMasks(String volKey, boolean enabled) {
		if(enabled)
			this.enabled = volKey + "_Label";
		else
			this.enabled = "";
	}
	
	@Override
	public List<JSONObject> getJSONs(String context) {
		JSONObject controlObj = new JSONObject();
		controlObj.put("jsonrpc", "2.0");
		// Always aimed at the VolRen context, whatever the caller's context.
		controlObj.put("method", context + "VolRen" + ".SetProperty");
		JSONArray params = new JSONArray();
		params.put(property);
		params.put(enabled);
		controlObj.put("params", params);
		
		return Collections.singletonList(controlObj);
	}

}
