/*
 * Sends a 4x4 matrix as the value of a named property on the context's VolRen object. convert
 * serialises the matrix and getJSONs places it after the property name in the params array.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatrixProperty implements IVolShopCommand
{

	protected String parameter;
	protected Matrix4d m;

	/**
	 * Writes the matrix column by column: each inner array holds one column (m00, m10, m20, m30
	 * first), so a translation stored in m03, m13, m23 ends up in the fourth inner array.
	 */
	public static JSONArray convert(Matrix4d m)
	{
		JSONArray matrix = new JSONArray();

		JSONArray c1 = new JSONArray();
		c1.put(m.m00);
		c1.put(m.m10);
		c1.put(m.m20);
		c1.put(m.m30);

		matrix.put(c1);

		JSONArray c2 = new JSONArray();
		c2.put(m.m01);
		c2.put(m.m11);
		c2.put(m.m21);
		c2.put(m.m31);

		matrix.put(c2);

		JSONArray c3 = new JSONArray();
		c3.put(m.m02);
		c3.put(m.m12);
		c3.put(m.m22);
		c3.put(m.m32);

		matrix.put(c3);

		JSONArray c4 = new JSONArray();
		c4.put(m.m03);
		c4.put(m.m13);
		c4.put(m.m23);
		c4.put(m.m33);

		matrix.put(c4);

		return matrix;
	}

	public MatrixProperty(String parameter, Matrix4d m)
	{
		this.parameter = parameter;
		this.m = m;
	}

	@Override
	public List<JSONObject> getJSONs(String context)
	{
		JSONArray matrix = convert(m);

		JSONObject controlObj = new JSONObject();
		controlObj.put("jsonrpc", "2.0");

		controlObj.put("method", context + "VolRen.SetProperty");

		JSONArray params = new JSONArray();
		params.put(parameter);
		params.put(matrix);

		controlObj.put("params", params);

		return Collections.singletonList(controlObj);
	}
}
