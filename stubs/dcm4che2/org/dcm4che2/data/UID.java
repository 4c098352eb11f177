/*
 * Small stand-in replacement for the dcm4che2 toolkit, written for this project (dcm4che2 is not
 * served by the package registries here). Only the members the project uses, doing the real work.
 */
package org.dcm4che2.data;

/**
 * DICOM UID constants.
 */
public class UID {
	/**
	 * Only two of dcm4che2's UID constants.
	 */
	public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
	public static final String SecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7";
}
