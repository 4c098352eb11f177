/*
 * Same two-step sequence as the multi-object variant but with a volume-ushort1 object: a
 * createObject request for the key, followed by a Settings.SetProperty request that selects that
 * key as "Volume". The order matters since the selection names the object just created; the
 * context is not used.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InitObjectCmd implements IVolShopCommand
{
	protected String volId;

	public InitObjectCmd(String volKey)
	{
		volId = volKey;
	}

	@Override
	public List<JSONObject> getJSONs(String context)
	{	  
	  List<JSONObject> objs = new ArrayList<JSONObject>();

		JSONObject createObj = new JSONObject();
		createObj.put("jsonrpc", "2.0");
		createObj.put("method", "createObject");
		JSONArray params1 = new JSONArray();
		params1.put("volume-ushort1");
		params1.put(volId);
		createObj.put("params", params1);
		
		objs.add(createObj);

		JSONObject volumeObj = new JSONObject();
		volumeObj.put("jsonrpc", "2.0");
		volumeObj.put("method", "Settings.SetProperty");
		JSONArray params2 = new JSONArray();
		params2.put("Volume");
		params2.put(volId);
		volumeObj.put("params", params2);
		
		objs.add(volumeObj);

		return objs;
	}
}
