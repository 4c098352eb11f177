/*
 * Small stand-in replacement for the dcm4che2 toolkit, written for this project (dcm4che2 is not
 * served by the package registries here). Only the members the project uses, doing the real work.
 */
package org.dcm4che2.data;

/**
 * DICOM tag constants (group in the upper, element in the lower 16 bits).
 */
public class Tag {
	/**
	 * Only tags this project uses; dcm4che2's Tag declares every dictionary tag.
	 */
	public static final int TransferSyntaxUID = 0x00020010;
	public static final int ImageType = 0x00080008;
	public static final int SOPClassUID = 0x00080016;
	public static final int SOPInstanceUID = 0x00080018;
	public static final int Modality = 0x00080060;
	public static final int ReferencedSeriesSequence = 0x00081115;
	public static final int ReferencedImageSequence = 0x00081140;
	public static final int ReferencedSOPClassUID = 0x00081150;
	public static final int ReferencedSOPInstanceUID = 0x00081155;
	public static final int SeriesInstanceUID = 0x0020000E;
	public static final int ImagePositionPatient = 0x00200032;
	public static final int ImageOrientationPatient = 0x00200037;
	public static final int FrameOfReferenceUID = 0x00200052;
	public static final int Rows = 0x00280010;
	public static final int Columns = 0x00280011;
	public static final int PixelSpacing = 0x00280030;
	public static final int BitsStored = 0x00280101;
	public static final int PixelRepresentation = 0x00280103;
	public static final int RescaleIntercept = 0x00281052;
	public static final int RescaleSlope = 0x00281053;
	public static final int PixelData = 0x7FE00010;
}
