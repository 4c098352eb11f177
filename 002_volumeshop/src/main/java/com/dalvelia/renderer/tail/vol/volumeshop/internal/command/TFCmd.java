/*
 * Turns a transfer-function JSON object into JSON-RPC 2.0 SetProperty requests. The resolver is
 * run at construction, so the channel's remembered state is updated even if getJSONs is never
 * called. getJSONs wraps each resulting raw command as a request.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.tf.RawCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.tf.TFCmdResolver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TFCmd implements IVolShopCommand {
	
	protected List<RawCmd> tfCmds;
	
	public TFCmd(TFCmdResolver res, JSONObject transferFunction) {
		tfCmds = res.resolve(transferFunction, 0);
	}

	public TFCmd(TFCmdResolver res, JSONObject transferFunction, int channel) {
		tfCmds = res.resolve(transferFunction, channel);
	}
	
	@Override
	public List<JSONObject> getJSONs(String context) {
		List<JSONObject> controlObj = new ArrayList<JSONObject>();
		for (int i=0; i<tfCmds.size(); i++) {
			RawCmd tfCmd = tfCmds.get(i);
			JSONObject controlObjParam = new JSONObject();
			controlObjParam.put("jsonrpc", "2.0");
			// The method name joins the caller's prefix, the command's context and ".SetProperty",
			// e.g. "A" + "VolRenTF" gives "AVolRenTF.SetProperty".
			controlObjParam.put("method", context + tfCmd.context + ".SetProperty");
			controlObjParam.put("params", tfCmd.content);
			controlObj.add(controlObjParam);
		}
		return controlObj;
	}
	
}
