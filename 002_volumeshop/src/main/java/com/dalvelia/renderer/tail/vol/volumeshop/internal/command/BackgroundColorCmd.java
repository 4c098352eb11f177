/*
 * Builds one JSON-RPC 2.0 request that sets the "Background Color" property on the object named by
 * the context, joined with a dot, so context "Compositor" gives "Compositor.SetProperty".
 * getContent supplies the params array and getJSONs wraps it in the request envelope.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundColorCmd implements IVolShopCommand
{
	protected int r;
	protected int g;
	protected int b;
	protected int a;

	/**
	 * Returns ["Background Color", [r, g, b, a]]; the four channels go out in that order with no
	 * range checking.
	 */
	public static JSONArray getContent(int r, int g, int b, int a)
	{
		JSONArray params = new JSONArray();
		
		params.put("Background Color");
		
		JSONArray c = new JSONArray();
		c.put(r);
		c.put(g);		
		c.put(b);
		c.put(a);		
		
		params.put(c);
		
		return params;		
	}
	
	public BackgroundColorCmd(int r, int g, int b, int a)
	{
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
	
	@Override
	public List<JSONObject> getJSONs(String context)
	{
		 JSONObject controlObj = new JSONObject();
		 controlObj.put("jsonrpc", "2.0");
		 
		 controlObj.put("method", context + ".SetProperty");
		 
		 JSONArray params = getContent(r,g,b,a);
		 
		 controlObj.put("params", params);	
		
		 return Collections.singletonList(controlObj);
	}
}
