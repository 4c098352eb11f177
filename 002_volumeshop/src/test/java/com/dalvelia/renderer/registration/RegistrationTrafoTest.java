package com.dalvelia.renderer.registration;

import static com.dalvelia.renderer.trafo.TrafoStackTest.*;

import org.junit.jupiter.api.Test;

class RegistrationTrafoTest {
	@Test
	void throughPatientSpace() {
		RegistrationTrafo rt = RegistrationTrafoFactory.getInstance().createRegistrationTrafo(stack("CT"), patient(0));
		rt.getRef2Reg().setZero(); // callers change the matrix they get
		at(rt.getRef2Reg(), 20, 1, 1, 0, 1);
	}
}
