/*
 * Builds one request setting the "Channels" property on the object named context plus renderer;
 * context "A" and renderer "VolRen" give "AVolRen.SetProperty".
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmissionCmd implements IVolShopCommand
{
	protected String renderer;
	protected float[] emissions;

	public EmissionCmd(String renderer, float[] emissions)
	{
		this.renderer = renderer;
		this.emissions = emissions;
	}

	@Override
	public List<JSONObject> getJSONs(String context)
	{
		JSONObject controlObj = new JSONObject();
		controlObj.put("jsonrpc", "2.0");

		controlObj.put("method", context + renderer + ".SetProperty");

		JSONArray params = new JSONArray();

		JSONArray channels = new JSONArray();

		// One {"Emission": value} object per array entry, in array order; an empty array sends an
		// empty channel list.
		for (int i = 0; i < emissions.length; i++)
		{
			JSONObject emi = new JSONObject();
			emi.put("Emission", emissions[i]);
			channels.put(emi);
		}

		params.put("Channels");
		params.put(channels);
		controlObj.put("params", params);
		return Collections.singletonList(controlObj);
	}
}
