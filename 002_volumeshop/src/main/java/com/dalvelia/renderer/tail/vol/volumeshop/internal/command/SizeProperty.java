/*
 * Sends one reshape request to the object named by the context, with a dot between them, carrying
 * width and height in that order as decimal strings, so 640 by 480 goes out as ["640", "480"].
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SizeProperty implements IVolShopCommand
{
	protected int width, height;

	public SizeProperty(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	@Override
	public List<JSONObject> getJSONs(String context)
	{
		JSONObject controlObj = new JSONObject();
		controlObj.put("jsonrpc", "2.0");

		controlObj.put("method", context + "." + "reshape");

		JSONArray params = new JSONArray();
		params.put("" + width);
		params.put("" + height);

		controlObj.put("params", params);
		return Collections.singletonList(controlObj);
	}

}
