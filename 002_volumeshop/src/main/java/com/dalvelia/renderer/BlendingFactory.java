package com.dalvelia.renderer;

import java.util.Arrays;
import java.util.List;

/**
 * Knows the rendering-mode changes that the server blends itself: any change between DVR, MIP
 * and Hybrid is rendered as a Hybrid rendering whose weight sweeps from one mode to the other.
 */
public class BlendingFactory {

	private static final BlendingFactory instance = new BlendingFactory();
	private static final List<String> hybridModes = Arrays.asList("DVR", "MIP", "Hybrid");

	private static class Descr implements IBlendingDescr {
		private final String mode, prev, next;

		private Descr(String mode, String prev, String next) {
			this.mode = mode;
			this.prev = prev;
			this.next = next;
		}

		public String getMode() { return mode; }
		public String getPrev() { return prev; }
		public String getNext() { return next; }
	}

	public static BlendingFactory getInstance() {
		return instance;
	}

	/**
	 * Blend from prevMode to nextMode ("VOLUME" counts as "DVR"), or null when the server cannot
	 * blend them (same mode, or a mode outside DVR, MIP and Hybrid).
	 */
	public IBlendingDescr findBlender(String prevMode, String nextMode) {
		// "VOLUME" is taken as "DVR", so a change from VOLUME to DVR counts as the same mode and
		// gives null.
		String p = "VOLUME".equals(prevMode) ? "DVR" : prevMode, n = "VOLUME".equals(nextMode) ? "DVR" : nextMode;
		// A null prevMode gives null. A null nextMode fails contains. DVR to MIP passes and
		// becomes a Hybrid blend from DVR to MIP.
		if (p == null || p.equals(n) || !hybridModes.contains(p) || !hybridModes.contains(n)) return null;
		// Each call makes a new descriptor, and its mode is always Hybrid.
		return new Descr("Hybrid", p, n);
	}
}
