/*
 * Converts a transfer-function object into raw commands for one channel. Each top-level key goes
 * to its registered resolver, or else to the shared default, and the resolver compares the value
 * with the channel's remembered state. After the pass, entries not checked again are handed to
 * dissolve. Resolvers are static and shared; state is per instance and per channel.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command.tf;

import com.dalvelia.utils.IntHashtable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TFCmdResolver {
	
	private static Map<String, ITFResolver> resolvers = new HashMap<String, ITFResolver>();
	private static ITFResolver defaultResolver = new ResDefault();
	
	static {
		resolvers.put("RenderingMode", new ResRenderingMode());
		resolvers.put("Scope", new ResIgnore());
		resolvers.put("Normalize", new ResIgnore());
		resolvers.put("LutIdx", new ResIgnore());
		resolvers.put("Filtering", new ResIgnore());
	}
	
	private IntHashtable<TFState> states = new IntHashtable<TFState>();
	
	public List<RawCmd> resolve(JSONObject params, int channel) {
		TFState state = states.get(channel);
		if (state == null) {
			states.put(channel, state = new TFState());
		}
		
		// newPass must come before any resolver call so that this pass's checks can be told apart
		// from earlier ones.
		state.newPass();
		
		List<RawCmd> cmds = new LinkedList<RawCmd>();
		
		for(Iterator<String> itr = params.keys(); itr.hasNext();) {
			String key = itr.next();
			ITFResolver resolver = resolvers.get(key);
			if (resolver == null) {
				resolver = defaultResolver;
			}

			resolver.resolve(state, key, params.get(key), channel, cmds);
		}
		
		// This returns null when every stored entry was checked in this pass.
		List<TFState.State> obsoletes = state.getObsoletes();
		if (obsoletes != null) {
			for (int i=0; i<obsoletes.size(); i++) {
				TFState.State ob = obsoletes.get(i);
				
				// The resolver is chosen by the context stored with the entry.
				ITFResolver resolver = resolvers.get(ob.context);
				if (resolver == null) {
					resolver = defaultResolver;
				}

				resolver.dissolve(ob.context, ob.tfParam, ob.channel, cmds);
				
			}
		}
		
		return cmds;
	}

}
