package com.dalvelia.renderer.patientspace;

import javax.vecmath.Matrix4d;

/**
 * Data (voxel) <-> patient (mm) transform of a volume. Data point (0,0,0) is the position of the
 * first voxel; the volume spans [0, size] in data coordinates.
 */
public class PatientSpaceTrafo {

	private final Matrix4d dataToPatient, patientToData;
	private final int[] size;
	private final String frameOfReferenceUID;

	public PatientSpaceTrafo(Matrix4d dataToPatient, int[] size, String frameOfReferenceUID) {
		// Copies the matrix and the size array, so later changes by the caller do not reach this
		// object. The inverse is computed once here, and a singular matrix makes Matrix4d.invert
		// throw.
		this.dataToPatient = new Matrix4d(dataToPatient);
		this.patientToData = new Matrix4d(dataToPatient);
		patientToData.invert();
		this.size = size.clone();
		this.frameOfReferenceUID = frameOfReferenceUID;
	}

	/**
	 * Fresh patient -> data matrix.
	 */
	public Matrix4d getPatientToData() {
		return new Matrix4d(patientToData);
	}

	/**
	 * Fresh data -> patient matrix.
	 */
	public Matrix4d getDataToPatient() {
		return new Matrix4d(dataToPatient);
	}

	/**
	 * Volume size in voxels {x, y, z}.
	 */
	public int[] getSize() {
		// Returns a copy, so callers cannot change the stored size.
		return size.clone();
	}

	/**
	 * Frame of reference the patient coordinates belong to (may be null).
	 */
	public String getFrameOfReferenceUID() {
		return frameOfReferenceUID;
	}
}
