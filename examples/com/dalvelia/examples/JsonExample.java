/*
 * Runs the JSON helpers one after another on a single object a and its clone b, so each step sees
 * what the earlier steps left, and prints each result.
 */
package com.dalvelia.examples;

import org.json.JSONArray;
import org.json.JSONObject;

import com.dalvelia.thirdparty.json.JSONCreator;
import com.dalvelia.thirdparty.json.JSONUtil;
import com.dalvelia.thirdparty.json.Msg;
import com.dalvelia.thirdparty.json.Rsp;

/**
 * Shows the JSON helpers of 003_json on input it makes, and prints the results.
 */
public class JsonExample {

	public static void main(String[] args) {
		// The cast holds because the text starts with a brace, which create turns into a
		// JSONObject.
		JSONObject a = (JSONObject) JSONCreator.create("{\"name\":\"ct\",\"size\":[512,512],\"tf\":{\"mode\":\"MIP\"}}");
		JSONCreator.opt(a, "view").put("zoom", 2);
		System.out.println("create/opt:  " + a);

		// b is cloned after view was added, so it has view too, and later changes to b's nested tf
		// stay out of a.
		JSONObject b = JSONUtil.clone(a);
		b.put("size", new JSONArray("[512.0,512]"));
		System.out.println("equals:      " + JSONUtil.equals(a, b));
		b.getJSONObject("tf").put("mode", "DVR");
		System.out.println("diff:        " + JSONUtil.diff(a, b));
		// Sorted by string form, this gives 10, 9, "a", "b".
		System.out.println("sort:        " + JSONUtil.sort(new JSONArray("[\"b\",10,9,\"a\"]")));
		System.out.println("contains:    " + JSONUtil.contains(a.getJSONArray("size"), 512));

		JSONUtil.merge(a, new JSONObject("{\"tf\":{\"window\":400},\"view\":{\"pan\":[0,0]}}"));
		System.out.println("merge:       " + a);
		JSONUtil.rekSet(a, "mode", "Hybrid");
		// rekConv upper-cases the string values at every depth, so name becomes CT and mode, just
		// set to Hybrid, becomes HYBRID.
		JSONUtil.rekConv(a, val -> val.toUpperCase());
		JSONUtil.rekRemove(a, "pan");
		System.out.println("rekSet/Conv/Remove: " + a);
		System.out.println("asStringArray: " + String.join(",", JSONUtil.asStringArray(JSONUtil.asJsonArray(new String[] {"x", "y"}))));

		System.out.println("Msg success: " + Msg.createSuccess(new JSONObject().put("id", 7)));
		System.out.println("Msg failed:  " + Msg.getFailedReason(Msg.createFailed("no volume")));
		System.out.println("Msg unavailable: " + Msg.isUnavailable(Msg.createUnavailable()));
		JSONObject rsp = Rsp.createFailed(new JSONObject().put("title", "Upload failed"));
		Rsp.setDetails(rsp, new JSONArray().put("brick 3"));
		System.out.println("Rsp failed:  " + rsp + " title=" + Rsp.getReasonTitle(rsp));
		System.out.println("Rsp warning: " + Rsp.createWarning("slow"));
	}
}
