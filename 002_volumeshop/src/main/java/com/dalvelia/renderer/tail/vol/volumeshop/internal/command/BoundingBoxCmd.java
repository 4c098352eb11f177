package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tells the server the extent of the volume in voxels as the "Bounding Box" property: the minimum
 * is the origin and the maximum is the size minus one on each axis, as in CroppingBoxCmd.
 */
public class BoundingBoxCmd implements IVolShopCommand
{
	protected int xSize;
	protected int ySize;
	protected int zSize;

	public BoundingBoxCmd(int xSize, int ySize, int zSize)
	{
		this.xSize = xSize;
		this.ySize = ySize;
		this.zSize = zSize;
	}

	@Override
	public List<JSONObject> getJSONs(String context)
	{
		JSONObject request = new JSONObject();
		request.put("jsonrpc", "2.0");
		// The context is prepended as is, with no dot, unlike RepaintCmd.
		request.put("method", context + "VolRen.SetProperty");
		JSONArray params = new JSONArray();
		params.put("Bounding Box");
		JSONObject boundingBox = new JSONObject();
		JSONObject min = new JSONObject();
		min.put("x", 0);
		min.put("y", 0);
		min.put("z", 0);
		JSONObject max = new JSONObject();
		// The maximum is the index of the last voxel and is inclusive: a size of 256 gives 255,
		// and a size of 0 gives -1.
		max.put("x", xSize - 1);
		max.put("y", ySize - 1);
		max.put("z", zSize - 1);
		boundingBox.put("minimum", min);
		boundingBox.put("maximum", max);
		params.put(boundingBox);
		request.put("params", params);
		return Collections.singletonList(request);
	}
}
