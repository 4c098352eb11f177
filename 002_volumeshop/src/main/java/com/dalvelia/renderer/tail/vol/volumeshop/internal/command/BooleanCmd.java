/*
 * Sends one request setting a named boolean property to true or false on the renderer object whose
 * name is the context followed directly by VolRen, with no dot in between: context "Main" gives
 * method "MainVolRen.SetProperty".
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BooleanCmd implements IVolShopCommand
{
	protected String property;
	protected boolean enabled;

	public BooleanCmd(String property, boolean enabled)
	{
		this.property = property;
		this.enabled = enabled;
	}

	@Override
	public List<JSONObject> getJSONs(String context)
	{
		JSONObject controlObj = new JSONObject();
		controlObj.put("jsonrpc", "2.0");

		controlObj.put("method", context + "VolRen.SetProperty");

		JSONArray params = new JSONArray();
		params.put(property);
		params.put(enabled);

		controlObj.put("params", params);

		return Collections.singletonList(controlObj);
	}
}
