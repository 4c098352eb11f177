/*
 * Marks JSON response objects with an upper-case status under "status" and an optional reason
 * under "reason", which may be a plain string or an object carrying a "title". Each create method
 * builds a new object, sets the status through the matching set method and then sets the reason if
 * one is given. The keys and status values differ from those used by Msg, so its checks do not
 * recognise these responses.
 */
package com.dalvelia.thirdparty.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for response handling.
 */
public class Rsp {
	public static final String Success = "SUCCESS";
	public static final String Warning = "WARNING";
	public static final String Failed = "FAILED";
	
	public static final String Status = "status";
	public static final String Reason = "reason";
	
	public static void setSuccess(JSONObject res) {
		res.put(Status, Success);
	}
	
	public static boolean isSuccess(JSONObject res) {
		// The constant is the receiver, so an absent status, for which opt returns null, gives
		// false instead of throwing.
		return Success.equals(res.opt(Status));
	}
	
	public static void setWarning(JSONObject res) {
		res.put(Status, Warning);
	}
	
	public static boolean isWarning(JSONObject res) {
		return Warning.equals(res.opt(Status));
	}
	
	public static void setFailed(JSONObject res) {
		res.put(Status, Failed);
	}
	
	public static boolean isFailed(JSONObject res) {
		return Failed.equals(res.opt(Status));
	}
	
	/**
	 * An object reason yields its "title" via getString, which throws if the title is missing; a
	 * string reason is returned as is; any other or absent reason gives null.
	 */
	public static String getReasonTitle(JSONObject res) {
		JSONObject reason = res.optJSONObject(Reason);
		if (reason != null)
			return reason.getString("title");
		
		Object obj = res.opt(Reason);
		if (obj instanceof String)
			return (String)obj;
		
		return null;
	}
	
	public static void setReason(JSONObject res, String reason) {
		res.put(Reason, reason);
	}
	
	public static void setReason(JSONObject res, JSONObject reason) {
		res.put(Reason, reason);
	}
	
	public static JSONObject createSuccess() {
		JSONObject res = new JSONObject();
		setSuccess(res);
		return res;
	}
	
	public static JSONObject createWarning() {
		JSONObject res = new JSONObject();
		setWarning(res);
		return res;
	}
	
	public static JSONObject createFailed() {
		JSONObject res = new JSONObject();
		setFailed(res);
		return res;
	}
	
	public static JSONObject createSuccess(String reason) {
		JSONObject res = new JSONObject();
		setSuccess(res);
		setReason(res, reason);
		return res;
	}
	
	public static JSONObject createWarning(String reason) {
		JSONObject res = new JSONObject();
		setWarning(res);
		setReason(res, reason);
		return res;
	}
	
	public static JSONObject createFailed(String reason) {
		JSONObject res = new JSONObject();
		setFailed(res);
		setReason(res, reason);
		return res;
	}
	
	public static JSONObject createFailed(JSONObject reason) {
		JSONObject res = new JSONObject();
		setFailed(res);
		setReason(res, reason);
		return res;
	}
	
	public static void setDetails(JSONObject res, JSONArray details) {
		res.put("details", details);
	}
}
