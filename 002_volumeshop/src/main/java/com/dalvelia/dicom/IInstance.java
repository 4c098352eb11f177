package com.dalvelia.dicom;

import org.dcm4che2.data.DicomObject;

/**
 * One loaded DICOM instance: an image, or a non-pixel object such as a presentation state.
 */
public interface IInstance
{
	/**
	 * Tells what this instance references; null if it references nothing.
	 */
	public IReferenceCheck getReferenceCheck();

	/**
	 * The instance's dataset.
	 */
	public DicomObject getDicomObject();
}
