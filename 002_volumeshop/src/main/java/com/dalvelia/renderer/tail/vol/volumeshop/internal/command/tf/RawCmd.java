/*
 * Pairs a target context with a [property, value] array. create reuses the content under the given
 * context minus its last two characters, e.g. "VolRenTF" becomes "VolRen".
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command.tf;

import org.json.JSONArray;

public class RawCmd {
	
	public String context;
	public JSONArray content;
	
	public RawCmd(String context, JSONArray content) {
		this.context = context;
		this.content = content;
	}

	public RawCmd(JSONArray content) {
		this.content = content;
	}
	
	public RawCmd create(String context) {
		return new RawCmd(context.substring(0, context.length()-"TF".length()), content);
	}
	
}
