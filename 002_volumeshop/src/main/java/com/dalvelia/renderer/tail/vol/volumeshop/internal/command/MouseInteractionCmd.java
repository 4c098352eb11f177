/*
 * Translates one mouse event into "3D View" requests for a virtual mouse named mouse0: the AWT
 * button number picks the button name, and the action picks which requests are sent. A press moves
 * the cursor and then presses the button, a move only moves the cursor, and a release only
 * releases the button. Modifiers are stored but not sent.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MouseInteractionCmd implements IVolShopCommand {
  protected int mouseButton;
  protected int modifiers;
  /**
   * Sent unchanged as the x and y of mouse0.cursor.
   */
  protected double xRelCenter; 
  protected double yRelCenter;  
  protected int action; // 0==pressed, 1==moved, 2==released

  public MouseInteractionCmd(
          int mouseButton, int modifiers,
          double xRelCenter, double yRelCenter,
          int action) 
  {
    this.mouseButton = mouseButton;
    this.modifiers = modifiers;
    this.xRelCenter = xRelCenter;
    this.yRelCenter = yRelCenter;
    this.action = action;
  }

  @Override
  public List<JSONObject> getJSONs(String context) {

    // BUTTON1, BUTTON2 and BUTTON3 map to left, middle and right; any other value leaves button
    // null.
    String button = null;

    if(mouseButton == MouseEvent.BUTTON1)
      button = "leftbutton";
    else if(mouseButton == MouseEvent.BUTTON2)
      button = "middlebutton";
    else if(mouseButton == MouseEvent.BUTTON3)
      button = "rightbutton";

    if(action == 0) // 0==pressed, 1==moved, 2==released
    {
      // Cursor first, then button, so the server receives the position before the press.
      List<JSONObject> array = new ArrayList<JSONObject>();
      { // controlObj1
        JSONObject controlObj1 = new JSONObject();
        controlObj1.put("jsonrpc", "2.0");
        controlObj1.put("method", "3D View.cursor");
        JSONArray params1 = new JSONArray();
        JSONObject pos = new JSONObject();
        pos.put("x", xRelCenter);
        pos.put("y", yRelCenter);
        params1.put("mouse0.cursor");
        params1.put(pos);
        controlObj1.put("params", params1);
        array.add(controlObj1);
      }
      { // controlObj2
        JSONObject controlObj2 = new JSONObject();
        controlObj2.put("jsonrpc", "2.0");
        controlObj2.put("method", "3D View.button");
        JSONArray params2 = new JSONArray();
        params2.put("mouse0." + button);
        params2.put(true);
        controlObj2.put("params", params2);
        array.add(controlObj2);
      }
      return array;
    }
    else if(action == 1) // 0==pressed, 1==moved, 2==released
    {
      JSONObject controlObj = new JSONObject();
      controlObj.put("jsonrpc", "2.0");
      controlObj.put("method", "3D View.cursor");
      JSONArray params = new JSONArray();
      JSONObject pos = new JSONObject();
      pos.put("x", xRelCenter);
      pos.put("y", yRelCenter);
      params.put("mouse0.cursor");
      params.put(pos);
      controlObj.put("params", params);
      return Collections.singletonList(controlObj);
    }
    else if(action == 2) // 0==pressed, 1==moved, 2==released
    {
      JSONObject controlObj = new JSONObject();
      controlObj.put("jsonrpc", "2.0");
      controlObj.put("method", "3D View.button");
      JSONArray params = new JSONArray();
      params.put("mouse0." + button);
      // A release sends false for the same button name and carries no position.
      params.put(false);
      controlObj.put("params", params);
      return Collections.singletonList(controlObj);
    }

    // Any action other than 0, 1 or 2 returns null rather than an empty list, so callers must
    // check.
    return null;
	}
}
