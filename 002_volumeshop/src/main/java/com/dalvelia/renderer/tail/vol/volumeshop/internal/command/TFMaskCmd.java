/*
 * Builds SetProperty requests for a mask. The mask's visual properties are first baked into the
 * transfer function; that result is resolved for the given channel. Each raw command is then
 * wrapped in a JSON-RPC 2.0 request, exactly as for an unmasked transfer function.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.tf.RawCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.tf.TFCmdResolver;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.seg.IMask;
import com.dalvelia.seg.MaskVisualProperties;
import com.dalvelia.thirdparty.json.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TFMaskCmd implements IVolShopCommand {
	
	protected List<RawCmd> tfCmds;
	
	
	public TFMaskCmd(TFCmdResolver res, JSONObject transferFunction, IMask mask, int channel) {
		tfCmds = res.resolve(modifyTransferFunction(transferFunction, mask.getProperties()), channel);
	}
	
	@Override
	public List<JSONObject> getJSONs(String context) {
		List<JSONObject> controlObj = new ArrayList<JSONObject>();
		for (int i=0; i<tfCmds.size(); i++) {
			RawCmd tfCmd = tfCmds.get(i);
			JSONObject controlObjParam = new JSONObject();
			controlObjParam.put("jsonrpc", "2.0");
			controlObjParam.put("method", context + tfCmd.context + ".SetProperty");
			controlObjParam.put("params", tfCmd.content);
			controlObj.add(controlObjParam);
		}
		return controlObj;
	}
	
	
	/**
	 * An alpha up to 1 scales every opacity. Beyond 1, it shifts every alpha and color control
	 * point left by the last alpha point's position times (alpha - 1). A non-negative red, green
	 * or blue overrides that component in every color point.
	 */
	protected JSONObject modifyTransferFunction(JSONObject transferFunction, MaskVisualProperties props) {
		float alphaValue = props.getAlpha();
		int red = props.getRed();
		int green = props.getGreen();
		int blue = props.getBlue();
		
		// A negative alpha moves into [0, 1] (e.g. -0.25 becomes 0.75). A value in [0, 1) becomes
		// 1. Values of 1 or more pass through unchanged.
		if (alphaValue < 0) alphaValue += 1; // [-1, 0] -> [0, 1]
		else if (alphaValue < 1) alphaValue = 1; // [0, 1) -> 1
		
		transferFunction = JSONUtil.clone(transferFunction);
		
		JSONArray alphas = TF.getAlphas(transferFunction);
		
		// alpha values above 1 shift the transfer function positions down
		double shift = alphas.length() > 0 ? alphas.getJSONArray(alphas.length()-1).getDouble(0) * Math.max(alphaValue-1, 0) : 0;
		
		// Alpha points are [position, opacity]. With alpha 1.5 and the last point at 0.8, shift is
		// 0.8 * 0.5 = 0.4 and opacities are multiplied by 1. With alpha 0.75, shift is 0 and
		// opacities drop to 75%.
		for (int i=0; i<alphas.length(); i++) {
			JSONArray alpha = alphas.getJSONArray(i);
			
			alpha.put(1, alpha.getDouble(1) * Math.min(alphaValue, 1));
			
			if (shift > 0) {
				alpha.put(0, alpha.getDouble(0) - shift);
			}
		}
		
		JSONArray colors = TF.getColors(transferFunction);

		// Color points are [position, [r, g, b, ...]]. A negative mask component keeps the point's
		// own value.
		for (int i=0; i<colors.length(); i++) {
			JSONArray color = colors.getJSONArray(i).getJSONArray(1);
			if(red >= 0) color.put(0, red);
			if(green >= 0) color.put(1, green);
			if(blue >= 0) color.put(2, blue);
			
			if (shift > 0) {
				colors.getJSONArray(i).put(0, colors.getJSONArray(i).getDouble(0) - shift);
			}
		}
		
		return transferFunction;
	}

}
