/*
 * Builds and checks status-tagged JSON messages: key "s" holds one of the three status constants,
 * "r" holds a failure reason and "c" holds a success payload. The create methods return a new
 * object, while addSuccess and addFailed write into the given message. Each is check compares "s"
 * against one constant, so a message can satisfy at most one of them.
 */
package com.dalvelia.thirdparty.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Msg {

    public static final String Success = "success";

    public static boolean isSuccess(JSONObject msg) {
        // optString gives an empty string when "s" is missing, so a message without a status is
        // not reported as successful.
        String statStr = msg.optString("s");
        if (Success.equals(statStr))
            return true;
        return false;
    }

    public static void addSuccess(JSONObject msg) {
        try {
            msg.put("s", Success);
        } catch (JSONException js) {
            js.printStackTrace();
        }
    }

    public static JSONObject createSuccess(JSONObject c) {
        JSONObject jo = new JSONObject();
        jo.put("s", Success);

        jo.put("c", c);

        return jo;
    }

    public static JSONObject createSuccess(JSONArray c) {
        JSONObject jo = new JSONObject();
        jo.put("s", Success);

        jo.put("c", c);

        return jo;
    }

    public static final String Failed = "failed";

    public static boolean isFailed(JSONObject msg) {
        String statStr = msg.optString("s");
        if (Failed.equals(statStr))
            return true;
        return false;
    }

    public static String getFailedReason(JSONObject msg) {
        return msg.optString("r");
    }

    /**
     * Overwrites any status and reason already on msg and returns the same instance, so calls can
     * be chained.
     */
    public static JSONObject addFailed(JSONObject msg, String reason) {
        msg.put("s", Failed);
        msg.put("r", reason);
        return msg;
    }

    public static JSONObject createFailed(String reason) {
        JSONObject msg = new JSONObject();
        msg.put("s", Failed);
        msg.put("r", reason);
        return msg;
    }

    public static final String Unavailable = "unavailable";

    public static boolean isUnavailable(JSONObject msg) {
        String statStr = msg.optString("s");
        if (Unavailable.equals(statStr))
            return true;
        return false;
    }

    public static JSONObject createUnavailable() {
        JSONObject msg = new JSONObject();
        msg.put("s", Unavailable);
        return msg;
    }
}
