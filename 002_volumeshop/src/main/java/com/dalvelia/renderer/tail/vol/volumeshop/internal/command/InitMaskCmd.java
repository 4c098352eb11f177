/*
 * Yields a single createObject request for a volume-uchar1 object named after the volume key with
 * "_Label" appended, so key "ct" creates "ct_Label". Unlike the object init commands, it does not
 * select the new object as the Volume setting, and it ignores the context.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InitMaskCmd implements IVolShopCommand {
  protected String maskId;

  public InitMaskCmd(String volKey) {
    maskId = volKey + "_Label";
  }

	@Override
	public List<JSONObject> getJSONs(String context) {
	  List<JSONObject> objs = new ArrayList<JSONObject>();

	  JSONObject createObj = new JSONObject();
    createObj.put("jsonrpc", "2.0");
    createObj.put("method", "createObject");
    JSONArray params1 = new JSONArray();
    params1.put("volume-uchar1");
    params1.put(maskId);
    createObj.put("params", params1);
    objs.add(createObj);
    
	  return objs;
	}
}
