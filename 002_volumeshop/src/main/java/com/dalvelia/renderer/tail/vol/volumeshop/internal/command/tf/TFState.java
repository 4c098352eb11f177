/*
 * Remembers the last value sent for each context.parameter pair and tracks which pairs are checked
 * in each pass. newPass starts a pass, and hasChanged records a value and reports whether it
 * differs. getObsoletes then removes and returns the pairs not checked since the pass began.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command.tf;

import com.dalvelia.thirdparty.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TFState {
	
	public static class State {
		public String context = null;
		public String tfParam = null;
		public int channel = -1;
		public Object tfValue = null;
		public int ticket = 0;
		
		public State(String context, String tfParam, int channel, Object tfValue, int ticket) {
			this.context = context;
			this.tfParam = tfParam;
			this.channel = channel;
			this.tfValue = tfValue;
			this.ticket  = ticket;
		}
		
		@Override
		public String toString() {
			return context + "." + tfParam + " = " + tfValue + " [" + channel + "]  (" + ticket + ")";
		}
	}
	
	private int ticket = 0;
	private Map<String, State> states = new HashMap<String, State>();
	private int count = 0;
	
	
	
	public void newPass() {
		ticket ++;
		count = 0;
	}
	
	public boolean hasChanged(String context, String tfParam, Object tfValue, int channel) {
		
		String key = context + "." + tfParam;
		State state = states.get(key);
		
		if (state == null) {
			states.put(key, new State(context, tfParam, channel, tfValue, ticket));
			count ++;
			return true;
		}
		
		// Advancing the entry's own counter keeps it equal to the pass counter only while the
		// entry is checked once per pass. An entry created in pass 3 and skipped in pass 4 still
		// holds 3 when the counter is 4.
		state.ticket ++;
		count ++;
		
		boolean diff = !JSONUtil.equals(state.tfValue, tfValue);
		if (diff) {
			state.tfValue = tfValue;
		}
		
		return diff;
	}
	
	public Object getValue(String context, String tfParam) {
		String key = context + "." + tfParam;
		State state = states.get(key);
		if (state == null) return null;
		return state.tfValue;
	}
	
	public List<State> getObsoletes() {
		// When every entry has been checked this pass, nothing is obsolete and the scan is
		// skipped.
		if (count == states.size())
			return null;
		
		List<State> obs = new ArrayList<State>();
		for (Iterator<State> itr = states.values().iterator(); itr.hasNext();) {
			State s = itr.next();
			
			if (s.ticket != ticket) {
				obs.add(s);
				
				itr.remove();
			}
		}
		
		return obs;
	}
}
