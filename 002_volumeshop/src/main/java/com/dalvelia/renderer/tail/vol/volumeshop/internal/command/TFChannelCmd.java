/*
 * Sets the "Channels" property of the context's TF object to the channel count, sent as a decimal
 * string rather than a number; the result is a mutable single-element list.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TFChannelCmd implements IVolShopCommand
{

	protected int count;

	public TFChannelCmd(int count)
	{
		this.count = count;
	}

	@Override
	public List<JSONObject> getJSONs(String context)
	{
		List<JSONObject> controlObj = new ArrayList<JSONObject>();

		JSONObject controlObjParam = new JSONObject();
		controlObjParam.put("jsonrpc", "2.0");

		controlObjParam.put("method", context + "TF.SetProperty");

		JSONArray ob = new JSONArray();
		ob.put("Channels");
		ob.put("" + count);

		controlObjParam.put("params", ob);

		controlObj.add(controlObjParam);
		return controlObj;

	}

}
