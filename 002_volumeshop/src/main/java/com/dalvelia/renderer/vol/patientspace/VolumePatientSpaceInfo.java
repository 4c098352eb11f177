package com.dalvelia.renderer.vol.patientspace;

import com.dalvelia.renderer.vol.IVolume;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Patient geometry of a volume, for the patient-space trafo: voxel (x, y, z) lies at
 * position + x*spacing[0]*row + y*spacing[1]*column + z*spacing[2]*(row x column).
 */
public class VolumePatientSpaceInfo
{
	protected final IVolume vol;
	protected final DicomObject ds;

	public VolumePatientSpaceInfo(IVolume vol) {
		this.vol = vol;
		// The dataset is taken once, but every getter reads it again on each call.
		this.ds = vol.getDicomObject();
	}

	/** @return ImagePositionPatient of the first slice. */
	public double[] getPosition() {
		return ds.getDoubles(Tag.ImagePositionPatient);
	}

	/** @return the 6 direction cosines of row and column. */
	public double[] getOrientation() {
		return ds.getDoubles(Tag.ImageOrientationPatient);
	}

	/** @return {column spacing, row spacing, slice distance} in mm. */
	public double[] getSpacing() {
		double[] ps = ds.getDoubles(Tag.PixelSpacing);
		// PixelSpacing holds row spacing and then column spacing, so x steps by ps[1]. Multiplying
		// by the z scale from VolumeUtil gives back the slice distance, e.g. 0.5 * 5 = 2.5.
		return new double[] {ps[1], ps[0], ps[1] * vol.getZScale()};
	}

	/** @return {x, y, z} voxels. */
	public int[] getSize() {
		return new int[] {vol.getXSize(), vol.getYSize(), vol.getZSize()};
	}

	public String getFrameOfReferenceUID() {
		return ds.getString(Tag.FrameOfReferenceUID);
	}
}
