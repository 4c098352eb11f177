package com.dalvelia.renderer.localspace;

import javax.vecmath.Matrix4d;

/**
 * Local-space part of a volume trafo stack: patient space moved into a local frame (the default
 * local space is patient space itself).
 */
public class LocalSpaceTrafo {

	private final Matrix4d patientToLocal = new Matrix4d();

	public LocalSpaceTrafo() {
		patientToLocal.setIdentity();
	}

	/**
	 * Fresh patient -> local matrix.
	 */
	public Matrix4d getPatientToLocal() {
		// Returns a copy, so callers may change it without touching this transform.
		return new Matrix4d(patientToLocal);
	}
}
