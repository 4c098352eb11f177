package com.dalvelia.renderer.img.sc;

import com.dalvelia.dicom.IInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;
import org.json.JSONObject;

/**
 * Template of a pixel-based DICOM secondary capture of the current view: the subclass renders
 * the image (captureRendition) and fills its state into the header (captureSetLiveDicomHeader).
 */
public abstract class PixelSecondaryCapture {

	/**
	 * Element of the private block that holds the transfer function as JSON text.
	 */
	public static final int privateTF = 0x30;

	/**
	 * Runs the capture. Returns "rendition" (the encoded image), "RenderingMode", "compression"
	 * and "tf" as given in params; when params holds the key "dcm-setlive" the secondary-capture
	 * header is put under that key in params and in the result.
	 */
	public Map<String, Object> capture(Map<String, Object> params) throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("rendition", captureRendition(params));
		ret.put("RenderingMode", params.get("RenderingMode"));
		ret.put("compression", params.get("compression"));
		ret.put("tf", params.get("tf"));
		// The key only has to exist; its value is replaced by the new header.
		if (params.containsKey("dcm-setlive")) {
			DicomObject sc = new BasicDicomObject();
			sc.putString(Tag.SOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
			// A fresh instance UID each time, so every capture is a new DICOM object.
			sc.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
			// The subclass may return a different object; the one returned is the one stored.
			sc = captureSetLiveDicomHeader(params, sc);
			// Also written back into params, so the caller holding params sees the header.
			params.put("dcm-setlive", sc);
			ret.put("dcm-setlive", sc);
		}
		return ret;
	}

	/**
	 * Renders and encodes the image as params ask ("size", "compression", ...).
	 */
	protected abstract byte[] captureRendition(Map<String, Object> params) throws Exception;

	/**
	 * Fills the header with what the capture shows; the base writes the references to the source
	 * "instances" and the transfer function "tf" into the private block.
	 */
	protected DicomObject captureSetLiveDicomHeader(Map<String, Object> params, DicomObject sc) {
		// "instances" must be present, because the loop iterates it without a null check.
		handleReferencedInstances(sc, (List) params.get("instances"));
		// resolveTag reserves the "DALVELIA" private block in group 0093 and returns the tag
		// inside it. For block 0x10 that is 0x00931011. The mask leaves 0x00931000, and handleTF
		// adds privateTF to get 0x00931030.
		handleTF(sc, 0xffffff00 & sc.resolveTag(0x00930011, "DALVELIA", true), (JSONObject) params.get("tf"));
		return sc;
	}

	/**
	 * Adds the instances (IInstance) to the referenced series sequence, one item a series with
	 * its referenced images.
	 */
	protected void handleReferencedInstances(DicomObject sc, List instances) {
		DicomElement series = sc.get(Tag.ReferencedSeriesSequence);
		// An existing sequence is reused, so repeated calls add to it.
		if (series == null) series = sc.putSequence(Tag.ReferencedSeriesSequence);
		for (Object o : instances) {
			DicomObject inst = ((IInstance) o).getDicomObject(), item = null;
			String uid = inst.getString(Tag.SeriesInstanceUID);
			// Looks for an item of this series and stops at the first match.
			for (int i = 0; i < series.countItems() && item == null; i++) {
				if (uid.equals(series.getDicomObject(i).getString(Tag.SeriesInstanceUID))) item = series.getDicomObject(i);
			}
			// First image of a series: a new item with an empty image sequence.
			if (item == null) {
				item = series.addDicomObject(new BasicDicomObject());
				item.putString(Tag.SeriesInstanceUID, VR.UI, uid);
				item.putSequence(Tag.ReferencedImageSequence);
			}
			// Duplicates are not merged: the same instance given twice gives two references.
			DicomObject ref = item.get(Tag.ReferencedImageSequence).addDicomObject(new BasicDicomObject());
			ref.putString(Tag.ReferencedSOPClassUID, VR.UI, inst.getString(Tag.SOPClassUID));
			ref.putString(Tag.ReferencedSOPInstanceUID, VR.UI, inst.getString(Tag.SOPInstanceUID));
		}
	}

	/**
	 * Stores the transfer function params (if any) as JSON text in the private group
	 * (read back by PixelSecondaryReCapture.getTF).
	 */
	protected void handleTF(DicomObject obj, int privateGroup, JSONObject tf) {
		// With no tf, no element is written, and getTF then returns null.
		if (tf != null) obj.putString(privateGroup | privateTF, VR.UT, tf.toString());
	}
}
