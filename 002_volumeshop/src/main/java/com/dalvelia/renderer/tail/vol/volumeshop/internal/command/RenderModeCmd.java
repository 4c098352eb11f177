/*
 * Sends one request setting the "Technique" property of the context's VolRen object to the given
 * mode string, passed through without checking it against any list of modes.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RenderModeCmd implements IVolShopCommand
{
	protected String renderMode;

	public RenderModeCmd(String renderMode)
	{
		this.renderMode = renderMode;
	}

	@Override
	public List<JSONObject> getJSONs(String context)
	{
		JSONObject controlObj = new JSONObject();
		controlObj.put("jsonrpc", "2.0");

		controlObj.put("method", context + "VolRen.SetProperty");

		JSONArray params = new JSONArray();
		params.put("Technique");
		params.put(renderMode);

		controlObj.put("params", params);
		return Collections.singletonList(controlObj);
	}
}
