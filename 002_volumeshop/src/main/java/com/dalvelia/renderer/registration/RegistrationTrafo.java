package com.dalvelia.renderer.registration;

import javax.vecmath.Matrix4d;

/**
 * Registration between the reference (base) volume and a registered (superimposed) volume.
 */
public class RegistrationTrafo {

	private final Matrix4d ref2reg;

	RegistrationTrafo(Matrix4d ref2reg) {
		// The matrix is stored without a copy. getRef2Reg hands out copies.
		this.ref2reg = ref2reg;
	}

	/**
	 * Fresh matrix from the reference volume's data space to the registered volume's data space.
	 */
	public Matrix4d getRef2Reg() {
		return new Matrix4d(ref2reg);
	}
}
