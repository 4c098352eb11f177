package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server to render the view named by context again and push a new frame on its stream,
 * through the view's "repaint" method (as SizeProperty calls its "reshape").
 */
public class RepaintCmd implements IVolShopCommand
{
	@Override
	public List<JSONObject> getJSONs(String context)
	{
		JSONObject controlObj = new JSONObject();
		controlObj.put("jsonrpc", "2.0");
		// A dot separates the context from the method. params is sent as an empty array, not left
		// out.
		controlObj.put("method", context + ".repaint");
		controlObj.put("params", new JSONArray());
		return Collections.singletonList(controlObj);
	}
}
