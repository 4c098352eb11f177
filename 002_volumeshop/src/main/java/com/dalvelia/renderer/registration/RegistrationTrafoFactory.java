package com.dalvelia.renderer.registration;

import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;

/**
 * Factory of registration transforms.
 */
public class RegistrationTrafoFactory {

	private static final RegistrationTrafoFactory instance = new RegistrationTrafoFactory();

	public static RegistrationTrafoFactory getInstance() {
		return instance;
	}

	/**
	 * Registration of a superimposed volume into the base stack; with no other registration known
	 * the two volumes meet in patient space.
	 */
	public RegistrationTrafo createRegistrationTrafo(TrafoStack reference, PatientSpaceTrafo registered) {
		Matrix4d m = registered.getPatientToData();
		// m = registeredPatientToData * referenceDataToPatient. A point goes from reference data
		// space to patient space first, then into registered data space.
		m.mul(reference.getPatientSpaceTrafo().getDataToPatient());
		return new RegistrationTrafo(m);
	}
}
