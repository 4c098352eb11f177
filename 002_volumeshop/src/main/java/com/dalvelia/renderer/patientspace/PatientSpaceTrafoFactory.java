package com.dalvelia.renderer.patientspace;

import com.dalvelia.renderer.vol.patientspace.VolumePatientSpaceInfo;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * Factory of patient-space transforms.
 */
public class PatientSpaceTrafoFactory {

	private static final PatientSpaceTrafoFactory instance = new PatientSpaceTrafoFactory();

	public static PatientSpaceTrafoFactory getInstance() {
		return instance;
	}

	/**
	 * Transform from the volume's geometry: data x runs along the row direction, y along the
	 * column direction, z along their cross product, scaled by the spacing; data (0,0,0) is the
	 * first slice's position.
	 */
	public PatientSpaceTrafo createPatientSpaceTrafo(VolumePatientSpaceInfo info) {
		double[] p = info.getPosition(), o = info.getOrientation(), s = info.getSpacing();
		// o holds the row direction in elements 0-2 and the column direction in elements 3-5.
		Vector3d r = new Vector3d(o[0], o[1], o[2]), c = new Vector3d(o[3], o[4], o[5]), n = new Vector3d();
		n.cross(r, c);
		// The columns are the scaled axes plus the translation. With spacing {0.5, 0.5, 2}, data
		// (2, 0, 1) lies 1 mm along the row and 2 mm along the normal from p.
		Matrix4d m = new Matrix4d(r.x * s[0], c.x * s[1], n.x * s[2], p[0], r.y * s[0], c.y * s[1], n.y * s[2], p[1],
				r.z * s[0], c.z * s[1], n.z * s[2], p[2], 0, 0, 0, 1);
		return new PatientSpaceTrafo(m, info.getSize(), info.getFrameOfReferenceUID());
	}
}
