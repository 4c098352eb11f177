/*
 * Fallback resolver for transfer-function keys. For each parameter in the given object, it asks
 * the shared state whether the value changed, and if so appends a [name, value] command. When
 * Invert is set, the Color points are mirrored before comparison, and a change of Invert itself
 * becomes a background color command. dissolve restores a dropped parameter from a built-in
 * default table.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command.tf;

import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.BackgroundColorCmd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResDefault implements ITFResolver {

	/**
	 * Parameters in this set are sent as [name, {"<channel>": value}] instead of [name, value].
	 */
	protected Set<String> channelCmd = new HashSet<String>();
	/**
	 * These are the values dissolve sends when a parameter disappears. The Invert entry is a ready
	 * RawCmd that takes the caller's context minus its last two characters; parameters missing
	 * here only log a message.
	 */
	protected Map<String, Object> tmpDefault = new HashMap<String, Object>();
	
	public ResDefault() {
		channelCmd.add("Alpha");
		channelCmd.add("Color");
		channelCmd.add("Alpha Interpolation");
		channelCmd.add("Color Interpolation");
		channelCmd.add("Emission");
		
		tmpDefault.put("Emission", new Double(0.0));
		tmpDefault.put("Shading", new Boolean(false));
		tmpDefault.put("Lights", new JSONObject("{\"0\":{\"Color\":[255,255,255,255],\"Softness\":0.0125,\"Azimuth\":45,\"Elevation\":22.5},\"1\":{\"Color\":[128,128,128,255],\"Softness\":0.0125,\"Azimuth\": 0,\"Elevation\": 0  }}"));
		tmpDefault.put("Transport Color", new JSONArray("[0,0,0,0]"));
		tmpDefault.put("Show Lights", new Boolean(false));
		tmpDefault.put("Invert", new RawCmd(new JSONArray("[\"Background Color\",[0,0,0,255]]")));
	}
	
	@Override
	public void resolve(TFState state, String context, Object content, int channel, List<RawCmd> cmds) {
		
		JSONObject tf = (JSONObject)content;
		boolean invert = tf.has("Invert") && tf.getBoolean("Invert");
		
		for(Iterator<String> itr = tf.keys(); itr.hasNext();) {
			String tfParam = itr.next();
			Object tfValue = tf.get(tfParam);
			
			// Positions are reflected within [first, last] and the order is reversed. Points at
			// 0.2, 0.5, 0.9 become 0.2, 0.6, 0.9, carrying the colors of 0.9, 0.5, 0.2. This
			// requires at least one point.
			if (invert && "Color".equals(tfParam)) {
				
				JSONArray colors = (JSONArray)tfValue;
				double first = colors.getJSONArray(0).getDouble(0);
				double last = (colors.length() > 1) ? colors.getJSONArray(colors.length()-1).getDouble(0) : first;
				
				JSONArray colorsInv = new JSONArray();
				for (int i=colors.length()-1; i>=0; i--) {
					JSONArray c = colors.getJSONArray(i);
					colorsInv.put(new JSONArray().put(first + (last-c.getDouble(0))).put(c.getJSONArray(1)));
				}
				tfValue = colorsInv;
			}
			
			boolean isChannel = channelCmd.contains(tfParam);
			// Non-channel parameters are recorded with channel -1.
			if (state.hasChanged(context, tfParam, tfValue, (isChannel ? channel: -1))) {
				
				// The background color comes from the unmirrored Color array: the last point's RGB
				// when Invert turns on, the first point's when it turns off, at full opacity. With
				// fewer than two points nothing is sent. The target is the context minus its last
				// two characters.
				if (tfParam.equals("Invert")) {
					JSONArray colors = tf.getJSONArray("Color");
					JSONArray col = null;
					if ((Boolean)tfValue) {
						col = (colors.length() > 1) ? colors.getJSONArray(colors.length()-1).getJSONArray(1) : null;
					} else {
						col = (colors.length() > 1) ? colors.getJSONArray(0).getJSONArray(1) : null;
					}
					
					if (col != null) {
						int r = col.getInt(0);
						int g = col.getInt(1);
						int b = col.getInt(2);
						cmds.add(new RawCmd(context.substring(0, context.length()-"TF".length()), BackgroundColorCmd.getContent(r, g, b, 255)));
					}
					
					
				} else if (isChannel) {
					JSONArray cmd = new JSONArray();
					cmd.put(0, tfParam);
					JSONObject chan = new JSONObject();
					chan.put(new Integer(channel).toString(), tfValue);
					cmd.put(1,  chan);					
					cmds.add(new RawCmd(context, cmd));
				} else {
					JSONArray cmd = new JSONArray();
					cmd.put(0, tfParam);
					cmd.put(1,  tfValue);
					cmds.add(new RawCmd(context, cmd));
				}
			}
		}
	}

	@Override
	public void dissolve(String context, String tfParam, int channel, List<RawCmd> cmds) {
		boolean isChannel = channelCmd.contains(tfParam);
		// A parameter without a default adds no command.
		Object tfValue = tmpDefault.get(tfParam);
		if (tfValue == null) {
			System.out.println("Default value not found: " + context + "." + tfParam + " [" + channel + "]");
		} else {
			// The Invert default ignores the channel and targets the trimmed context; other
			// defaults are wrapped like values in resolve.
			if (tfValue instanceof RawCmd) {
				cmds.add(((RawCmd)tfValue).create(context));
			} else if (isChannel) {
				JSONArray cmd = new JSONArray();
				cmd.put(0, tfParam);
				JSONObject chan = new JSONObject();
				chan.put(new Integer(channel).toString(), tfValue);
				cmd.put(1,  chan);					
				cmds.add(new RawCmd(context, cmd));
			} else {
				JSONArray cmd = new JSONArray();
				cmd.put(0, tfParam);
				cmd.put(1,  tfValue);
				cmds.add(new RawCmd(context, cmd));
			}
		}
	}

}
