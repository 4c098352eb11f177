/*
 * Sends one downloadFrom request with the data URL as its only parameter and a numeric id.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadCmd implements IVolShopCommand
{
	protected String dataUrl;
	protected int transactionId;

	public LoadCmd(String dataUrl, int transactionId)
	{
		this.dataUrl = dataUrl;
		this.transactionId = transactionId;
	}

	@Override
	public List<JSONObject> getJSONs(String context)
	{
		JSONObject request = new JSONObject();
		request.put("jsonrpc", "2.0");
		request.put("method", "downloadFrom");
		JSONArray locations = new JSONArray();
		locations.put(dataUrl);
		request.put("params", locations);
		// The post-increment puts the current id into the request and then bumps the field, so
		// calling getJSONs twice on the same instance sends ids n and n+1.
		request.put("id", transactionId++);
		return Collections.singletonList(request);
	}
}
