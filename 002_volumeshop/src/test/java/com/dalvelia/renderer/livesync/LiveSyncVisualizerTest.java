/*
 * Checks that checkFor returns the point itself only when its frame of reference UID matches the
 * one of the view's patient-space trafo, and null otherwise.
 */
package com.dalvelia.renderer.livesync;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoFactory;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;

import javax.vecmath.Matrix4d;

import org.junit.jupiter.api.Test;

class LiveSyncVisualizerTest {

	@Test
	void pointOnlyInTheViewsFrameOfReference() {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		// Identity patient-space trafo over 2x2x2 voxels in frame "1.9"; the two probes differ
		// only in their UID.
		TrafoStack t = TrafoFactory.getInstance().createDefaultVolumeTrafo(new PatientSpaceTrafo(m, new int[] {2, 2, 2}, "1.9"), new LocalSpaceTrafo(), "CT", null);
		Point3dFoR p = new Point3dFoR(1, 2, 3, "1.9");
		assertSame(p, new LiveSyncVisualizer().checkFor(t, p));
		assertNull(new LiveSyncVisualizer().checkFor(t, new Point3dFoR(1, 2, 3, "1.8")));
	}
}
