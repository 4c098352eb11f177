package com.dalvelia.renderer.vol;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Builds the volume of a set of instances, or finds the one already built for them.
 */
public class VolumeUtil
{
	/** volumes by key, kept while in use. */
	protected static final Map<String, WeakReference<IVolume>> volumes = new HashMap<String, WeakReference<IVolume>>();

	/**
	 * @param iSet the image set shown (an ImageStack of superimposed instances is passed as instances)
	 * @param instances single-frame slices of one series, in any order
	 * @return the shared volume of these instances, slices sorted along the normal; its key is the
	 *         series UID and a UUID of the SOP instance UIDs
	 */
	public static IVolume getVolume(FilteredImageSet iSet, List<IInstance> instances) {
		// Copy so the caller's list keeps its order; an empty list throws here at get(0).
		List<IInstance> sorted = new ArrayList<IInstance>(instances);
		double[] o = sorted.get(0).getDicomObject().getDoubles(Tag.ImageOrientationPatient);
		Vector3d n = new Vector3d();
		// The slice normal is row x column, so the dot product of each ImagePositionPatient with
		// it orders the slices through the volume.
		n.cross(new Vector3d(o[0], o[1], o[2]), new Vector3d(o[3], o[4], o[5]));
		sorted.sort(Comparator.comparingDouble(i -> along(i, n)));
		// The UIDs are joined in sorted order, so the same slices in any input order give the same
		// key.
		StringBuilder uids = new StringBuilder();
		for (IInstance i : sorted)
			uids.append(i.getDicomObject().getString(Tag.SOPInstanceUID)).append('\\');
		DicomObject first = sorted.get(0).getDicomObject();
		String key = first.getString(Tag.SeriesInstanceUID) + "_"
				+ UUID.nameUUIDFromBytes(uids.toString().getBytes(StandardCharsets.UTF_8));
		// The lookup and the insert share one lock, so concurrent callers for the same key end up
		// with one volume.
		synchronized (volumes) {
			WeakReference<IVolume> ref = volumes.get(key);
			IVolume vol = ref == null ? null : ref.get();
			if (vol == null) {
				double sx = first.getDoubles(Tag.PixelSpacing)[1];
				int last = sorted.size() - 1;
				// Average slice distance, e.g. first at 0 and last at 10 over 5 slices gives 10 /
				// 4 = 2.5; a single slice falls back to sx, giving a scale of 1.
				double dz = last > 0 ? (along(sorted.get(last), n) - along(sorted.get(0), n)) / last : sx;
				// The z scale is slice distance over column spacing, e.g. 2.5 / 0.5 = 5.
				volumes.put(key, new WeakReference<IVolume>(vol = new Volume(key, sorted, (float) (dz / sx))));
			}
			return vol;
		}
	}

	/** @return position of the instance along the normal n. */
	protected static double along(IInstance inst, Vector3d n) {
		double[] p = inst.getDicomObject().getDoubles(Tag.ImagePositionPatient);
		return p[0] * n.x + p[1] * n.y + p[2] * n.z;
	}
}
