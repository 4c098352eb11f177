/*
 * Produces one loadProject request for the fixed file name stream.xml; it holds no state and
 * ignores the context, so every instance sends the same request.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadProjectCmd implements IVolShopCommand
{
	@Override
	public List<JSONObject> getJSONs(String context)
	{
		JSONObject controlObj = new JSONObject();
		controlObj.put("jsonrpc", "2.0");

		controlObj.put("method", "loadProject");

		JSONArray params = new JSONArray();
		params.put("stream.xml");

		controlObj.put("params", params);

		return Collections.singletonList(controlObj);
	}
}
