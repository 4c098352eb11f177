/*
 * Sends one request that sets the "DVR/MIP" property of the context's VolRen object to the stored
 * weight, passed through as a double without clamping or scaling.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HybridWeightCmd implements IVolShopCommand
{

	protected double weight;

	public HybridWeightCmd(double weight)
	{
		this.weight = weight;
	}

	@Override
	public List<JSONObject> getJSONs(String context)
	{
		JSONObject controlObj = new JSONObject();

		controlObj.put("jsonrpc", "2.0");

		controlObj.put("method", context + "VolRen.SetProperty");

		JSONArray params = new JSONArray();
		params.put("DVR/MIP");
		params.put(weight);

		controlObj.put("params", params);

		return Collections.singletonList(controlObj);
	}

}
