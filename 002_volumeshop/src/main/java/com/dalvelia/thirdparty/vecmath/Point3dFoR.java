package com.dalvelia.thirdparty.vecmath;

import javax.vecmath.Point3d;

/**
 * Patient-space point tagged with its DICOM frame of reference.
 */
public class Point3dFoR extends Point3d
{
	private static final long serialVersionUID = 1L;
	/**
	 * equals and hashCode come from Point3d and compare only the coordinates, never this UID.
	 */
	private final String frameOfReferenceUID;

	public Point3dFoR(double x, double y, double z, String frameOfReferenceUID) {
		super(x, y, z);
		this.frameOfReferenceUID = frameOfReferenceUID;
	}

	/**
	 * UID of the frame of reference the coordinates belong to.
	 */
	public String getFrameOfReferenceUID() {
		return frameOfReferenceUID;
	}
}
