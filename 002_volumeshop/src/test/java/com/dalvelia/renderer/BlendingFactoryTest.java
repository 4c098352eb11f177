/*
 * Checks which rendering-mode changes the shared blending factory can blend: a descriptor gives
 * the blended mode with its previous and next modes, and pairs it cannot blend give null.
 */
package com.dalvelia.renderer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BlendingFactoryTest {

	@Test
	void serverBlendsModeChangesAmongDvrMipHybrid() {
		BlendingFactory f = BlendingFactory.getInstance();
		IBlendingDescr d = f.findBlender("VOLUME", "MIP");
		assertEquals("Hybrid DVR MIP", d.getMode() + " " + d.getPrev() + " " + d.getNext());
		d = f.findBlender("Hybrid", "DVR");
		assertEquals("Hybrid Hybrid DVR", d.getMode() + " " + d.getPrev() + " " + d.getNext());
		assertNull(f.findBlender("MIP", "MIP"));
		assertNull(f.findBlender("VOLUME", "DVR"));
		assertNull(f.findBlender("Shadow", "MIP"));
	}
}
