/*
 * Checks RendererState's transfer-function handling: the updateTf hook firing on changes, resetTf
 * returning to the last value set, independent clones and blending between states.
 */
package com.dalvelia.renderer.img.state;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.renderer.tf.TF;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RendererStateTest
{
	int hooks;

	static JSONObject tf(double v) {
		return new JSONObject("{\"TF\":{\"Alpha\":[[" + v + "," + v + "]],\"Color\":[]},\"RenderingMode\":\"m" + v + "\"}");
	}

	@Test
	void tfChangesReachTheHookAndResetGoesBackToTheLastSet() {
		// setTf, adjustTf and resetTf fire the hook once each, and the direct edit through getTf()
		// does not, hence 3; the reset also drops the "x" edit and the adjustment.
		RendererState s = new RendererState() { public void updateTf() { hooks++; } };
		s.setTf(tf(1));
		s.getTf().put("x", 1);
		s.adjustTf(tf(2));
		assertEquals("m2.0", s.getTf().get("RenderingMode"));
		s.resetTf(null);
		assertEquals(tf(1).toString(), s.getTf().toString());
		assertEquals(3, hooks);
	}

	@Test
	void cloneIsIndependentAndBlendInterpolates() {
		RendererState s = new RendererState();
		s.setTf(tf(0));
		RendererState c = s.clone();
		c.getTf().put("RenderingMode", "x");
		assertEquals("m0.0", s.getTf().get("RenderingMode"));
		RendererState n = new RendererState();
		n.setTf(tf(1));
		// At factor 0.25 alpha 0 and 1 blend to 0.25, while the RenderingMode string stays that of
		// the previous state.
		c.blend(s, n, null, null, 0.25, null);
		assertEquals("[[0.25,0.25]]", TF.getAlphas(c.getTf()).toString());
		assertEquals("m0.0", c.getTf().get("RenderingMode"));
	}
}
