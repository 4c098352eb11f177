/*
 * Each command turns itself into an ordered list of JSON-RPC request objects for a given context.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.List;

import org.json.JSONObject;

public interface IVolShopCommand
{
	List<JSONObject> getJSONs(String context);
}
