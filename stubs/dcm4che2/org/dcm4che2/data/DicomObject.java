/*
 * Small stand-in replacement for the dcm4che2 toolkit, written for this project (dcm4che2 is not
 * served by the package registries here). Only the members the project uses, doing the real work.
 */
package org.dcm4che2.data;

/**
 * DICOM dataset: values keyed by tag. Single-value getters give the first value; absent tags give
 * null (0 for getInt/getDouble). Numbers put as text are parsed, numbers read as text are formatted.
 */
public interface DicomObject {
	/** First value as text, or null. */
	String getString(int tag);

	/** All values as text, or null. */
	String[] getStrings(int tag);

	/** First value as int, 0 if absent. */
	int getInt(int tag);

	/** First value as double, 0 if absent. */
	double getDouble(int tag);

	/** All values as doubles, or null. */
	double[] getDoubles(int tag);

	/** Values of a 16-bit element such as pixel data (OW), or null. */
	short[] getShorts(int tag);

	/** True if the tag is present. */
	boolean contains(int tag);

	/** Element of the tag, or null (also for tag -1). */
	DicomElement get(int tag);

	/** Sets a string value; backslashes separate values except in ST, LT and UT. */
	void putString(int tag, VR vr, String value);

	void putStrings(int tag, VR vr, String[] values);

	void putInt(int tag, VR vr, int value);

	void putDouble(int tag, VR vr, double value);

	void putDoubles(int tag, VR vr, double[] values);

	void putShorts(int tag, VR vr, short[] values);

	/** Creates an empty sequence element (VR SQ) at the tag. */
	DicomElement putSequence(int tag);

	/** Tag inside the private block of the creator, -1 if the creator is absent. */
	int resolveTag(int privateTag, String privateCreator);

	/**
	 * Tag inside the private block of the creator: the element byte of privateTag in block xx, where
	 * the creator string is held by (gggg,00xx). With reserve, an absent creator gets the first free
	 * block; without, -1 is returned.
	 */
	int resolveTag(int privateTag, String privateCreator, boolean reserve);

	/** This dataset in the replacement's own binary form, read back by BasicDicomObject.fromBytes. */
	byte[] toBytes();
}
