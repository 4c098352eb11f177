/*
 * Small stand-in replacement for the dcm4che2 toolkit, written for this project (dcm4che2 is not
 * served by the package registries here). Only the members the project uses, doing the real work.
 */
package org.dcm4che2.data;

/**
 * One element of a dataset; as a sequence (VR SQ) it holds items.
 */
public interface DicomElement {
	/** Number of sequence items. */
	int countItems();

	/** Sequence item at index. */
	DicomObject getDicomObject(int index);

	/** Appends an item to the sequence and returns it. */
	DicomObject addDicomObject(DicomObject item);
}
