/*
 * Turns a renderer on or off by setting its "Enabled" property; the method name is the context
 * joined directly to the renderer name, so context "View" and renderer "VolRen" give
 * "ViewVolRen.SetProperty".
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RendererCmd implements IVolShopCommand
{

	protected String renderer;
	protected boolean enabled;

	public RendererCmd(String renderer, boolean enabled)
	{
		this.renderer = renderer;
		this.enabled = enabled;
	}

	@Override
	public List<JSONObject> getJSONs(String context)
	{
		JSONObject controlObj = new JSONObject();

		controlObj.put("jsonrpc", "2.0");

		controlObj.put("method", context + renderer + ".SetProperty");

		JSONArray params = new JSONArray();
		params.put("Enabled");
		params.put(enabled);

		controlObj.put("params", params);
		return Collections.singletonList(controlObj);
	}

}
