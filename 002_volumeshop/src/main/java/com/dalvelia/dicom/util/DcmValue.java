package com.dalvelia.dicom.util;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * DICOM value helpers.
 */
public class DcmValue
{
	/**
	 * Row and column spacing in mm (Pixel Spacing), or null when absent.
	 */
	public static double[] getPixelSpacing(DicomObject obj) {
		// Index 0 is the spacing between rows, and index 1 the spacing between columns.
		return obj.getDoubles(Tag.PixelSpacing);
	}
}
