package com.dalvelia.thirdparty.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates the respective JSON object from a JSON string.
 * @see JSONObject
 * @see JSONArray
 */
public class JSONCreator {
	
	/**
	 * Only the first character decides the type, so leading whitespace yields null rather than a
	 * parse; input that starts right but is malformed makes the org.json constructor throw.
	 */
	public static Object create(String content) {
		
		if (content == null || content.isEmpty())
			return null;
		
		// json object?
		char start = content.charAt(0);
		if (start == '{')
			return new JSONObject(content);
		
		// json array?
		if (start == '[')
			return new JSONArray(content);
		
		return null;
	}
	
	/**
	 * Checks whether the object contains a child specified by his key. If so it
	 * returns the child, otherwise a new child is created, which gets inserted
	 * into the object and finally returned.
	 * @param obj The object which to investigate and to add a child to if the
	 * child is not yet a part of the object.
	 * @param key The child object's key which to investigate for.
	 * @return The respective child.
	 */
	public static JSONObject opt(JSONObject obj, String key) {
		// A key holding a non-object value also yields null here, so that value gets replaced by
		// the new empty object.
		JSONObject ret = obj.optJSONObject(key);
		if (ret == null)
			obj.put(key, ret = new JSONObject());
		return ret;
	}
	
}
