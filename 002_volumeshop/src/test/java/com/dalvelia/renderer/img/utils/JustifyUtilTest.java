/*
 * Checks that JustifyUtil leaves the trafo stack untouched when the dataset has no justification,
 * and that LEFT justification is kept through a stack reset.
 */
package com.dalvelia.renderer.img.utils;

import static com.dalvelia.renderer.trafo.TrafoStackTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.renderer.trafo.TrafoStack;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;

class JustifyUtilTest {
	@Test
	void leftJustifiedUntilReset() {
		TrafoStack st = stack("CT");
		DicomObject ds = new BasicDicomObject();
		int t = st.getPixelTicket();
		JustifyUtil.setJustify(st, ds);
		// With no justification element the pixel ticket is unchanged, so nothing was applied.
		assertEquals(t, st.getPixelTicket());
		ds.putString(0x00720717, VR.CS, "LEFT");
		JustifyUtil.setJustify(st, ds);
		st.reset();
		at(st.getDataToDisplay(), 0, 0, 0, 0, 100);
	}
}
