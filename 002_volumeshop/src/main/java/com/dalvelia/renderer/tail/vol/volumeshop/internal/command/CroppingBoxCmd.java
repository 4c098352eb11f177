/*
 * Produces one request that sets the "Cropping Box" property on the context's VolRen object,
 * sending a minimum and a maximum corner as x, y, z objects. Inputs arrive as doubles and are
 * narrowed to float in the constructor.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CroppingBoxCmd implements IVolShopCommand
{
	protected float xOrig;
	protected float yOrig;

	protected float zOrig;
	protected float xSize;
	protected float ySize;

	protected float zSize;

	public CroppingBoxCmd(double xOrig, double yOrig, double zOrig, double xSize, double ySize, double zSize)
	{
		this.xSize = (float) (xSize);
		this.ySize = (float) (ySize);
		this.zSize = (float) (zSize);
		this.xOrig = (float) (xOrig);
		this.yOrig = (float) (yOrig);
		this.zOrig = (float) (zOrig);
	}

	@Override
	public List<JSONObject> getJSONs(String context)
	{
		float minX = xOrig;
		float minY = yOrig;
		float minZ = zOrig;
		// The maximum corner comes from the size alone, minus one, without adding the origin:
		// origin (10, 0, 0) with size (64, 64, 32) sends min (10, 0, 0) and max (63, 63, 31).
		float maxX = xSize - 1;
		float maxY = ySize - 1;
		float maxZ = zSize - 1;

		JSONObject request = new JSONObject();
		request.put("jsonrpc", "2.0");
		request.put("method", context + "VolRen.SetProperty");
		JSONArray params = new JSONArray();
		params.put("Cropping Box");
		JSONObject boundingBox = new JSONObject();
		JSONObject min = new JSONObject();
		min.put("x", minX);
		min.put("y", minY);
		min.put("z", minZ);
		JSONObject max = new JSONObject();
		max.put("x", maxX);
		max.put("y", maxY);
		max.put("z", maxZ);
		boundingBox.put("minimum", min);
		boundingBox.put("maximum", max);
		params.put(boundingBox);
		request.put("params", params);
		return Collections.singletonList(request);
	}
}
