/*
 * Small stand-in replacement for the dcm4che2 toolkit, written for this project (dcm4che2 is not
 * served by the package registries here). Only the members the project uses, doing the real work.
 */
package org.dcm4che2.data;

/**
 * DICOM value representations.
 */
public enum VR {
	AE, AS, AT, CS, DA, DS, DT, FD, FL, IS, LO, LT, OB, OF, OW, PN, SH, SL, SQ, SS, ST, TM, UI, UL, UN, US, UT
}
