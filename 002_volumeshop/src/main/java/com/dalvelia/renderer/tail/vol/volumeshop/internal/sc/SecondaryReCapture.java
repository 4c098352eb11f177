/*
 * Restores renderer state from a captured DICOM header. applyState resets the trafo stack, then
 * rebuilds translation, zoom and rotation views from ImagePositionPatient,
 * ImageOrientationPatient, PixelSpacing, Rows and Columns relative to the current display. When
 * the private block is present, it also restores cropping, transfer functions and hybrid weight,
 * and notifies presets on the channel when a transfer function changed. The tag layout matched is
 * the one SecondaryCapture.captureSetLiveDicomHeader writes.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.sc;

import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.renderer.img.sc.PixelSecondaryReCapture;
import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoom;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.RendererStateVolumeShop;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.cropping.CroppingBox;
import com.dalvelia.renderer.vol.trafo.rot.ObjectSpaceRotation;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;

public class SecondaryReCapture extends PixelSecondaryReCapture<RendererStateVolumeShop> {
	public SecondaryReCapture(RendererStateVolumeShop renState, String chan) {
		super(renState, chan);
	}

	@Override
	protected void applyState(DicomObject state, int dsNr) {
		super.applyState(state, dsNr);
		TrafoStack tStack = renState.getTrafoStack();
		// The reset makes the matrices read next, and the views created below, start from the
		// default transform.
		tStack.reset();
		Matrix4d pa2di = tStack.getPatientToDisplay();
		Matrix4d di2pa = tStack.getDisplayToPatient();
		double[] ipp = state.getDoubles(Tag.ImagePositionPatient);
		Point3d orig = new Point3d(ipp[0], ipp[1], ipp[2]);
		pa2di.transform(orig);
		// Negating the displayed position of the captured origin gives the shift that moves it to
		// the display origin.
		Vector2d dispOffset = new Vector2d(-orig.x, -orig.y);
		Point3d origDat = new Point3d(ipp[0], ipp[1], ipp[2]);
		// The same origin in data coordinates becomes the rotation centre.
		tStack.getPatientSpaceTrafo().getPatientToData().transform(origDat);
		double[] iop = state.getDoubles(Tag.ImageOrientationPatient);
		Vector3d row = new Vector3d(iop[0], iop[1], iop[2]); Vector3d col = new Vector3d(iop[3], iop[4], iop[5]);
		pa2di.transform(row); row.normalize(); pa2di.transform(col); col.normalize();
		// row, col and their cross product form the captured frame in display space; inverting the
		// matrix gives the rotation that undoes it.
		Vector3d top = new Vector3d(); top.cross(row, col);
		Matrix4d rotMat = new Matrix4d(row.x, col.x, top.x, 0, row.y, col.y, top.y, 0, row.z, col.z, top.z, 0, 0, 0, 0, 1);
		rotMat.invert();
	
		double[] psp = DcmValue.getPixelSpacing(state);
		double sSpace = psp[0], cSpace; // underlying (scs) and current (cs) spacing (mm/pixel)
		double sWidth = state.getInt(Tag.Columns), sHeight = state.getInt(Tag.Rows), cWidth, cHeight; // underlying (scs) and current width/ height (pixel)
	
		Vector3d unit = new Vector3d(1,0,0);
		di2pa.transform(unit);
		// Current mm per display pixel is the patient-space length of one display x step.
		cSpace = unit.length();
		cWidth = tStack.getDispWidth();
		cHeight = tStack.getDispHeight();
	
		// calculate current zoom factor to map spacing S on spacing C.
		// if the aspect ratio is not the same, the image will only be
		// fit vertically or horizontally aligned !
		double zoomFactor = Math.min((cSpace*cWidth)/(sSpace*sWidth), (cSpace*cHeight)/(sSpace*sHeight));
		/* in case the aspect ratio is not identical, offset in vertical
		 * direction is missing, this needs to be corrected in the
		 * dispOffset vector as units in corrSpace are normalized by
		 * zoomFactor, they must be denormalized here prior to
		 * performing calculations according to space CS
		 */
		double aspRatioOffsetX = 0.5*(cWidth-sWidth*zoomFactor*(sSpace/cSpace))/zoomFactor;
		// Continuing the example, X offset is 0.5*(500-800*1.25*0.5)/1.25 = 0 and Y is
		// 0.5*(500-375)/1.25 = 50, centring the image vertically.
		double aspRatioOffsetY = 0.5*(cHeight-sHeight*zoomFactor*(sSpace/cSpace))/zoomFactor;
		dispOffset.x += aspRatioOffsetX; dispOffset.y += aspRatioOffsetY;
	
		ImageSpaceTranslation trans = (ImageSpaceTranslation) tStack.createTrafoView("img.trans");
		trans.setDisplaySpaceOffset(dispOffset);
		ImageSpaceZoom zoom = (ImageSpaceZoom) tStack.createTrafoView("img.zoom");
		zoom.setZoomCenterDisp(0.0,0.0);
		zoom.setZoomFactor(zoomFactor);
		ObjectSpaceRotation rot = (ObjectSpaceRotation) tStack.createTrafoView("vol.rot");
		rot.setRotationCenterObj(origDat);
		rot.setRotationMatrix(rotMat);
		renState.setTrafoStack(tStack);
	
		// Captures without the DALVELIA private block only restore geometry; cropping and transfer
		// functions stay unchanged.
		int pTag = state.resolveTag(0x00930011, "DALVELIA", false);
		// resolveTag with false only looks the block up and yields -1 when it is missing.
		if (pTag == -1)
		{
			renState.setTrafoStack(tStack);
			return;
		}
		int pGroup = 0xffffff00 & pTag;
		// Missing cropping resets the box; otherwise the six values are applied in the writer's
		// order and recalculated.
		double[] cropping = state.getDoubles(pGroup | 0x11);
		CroppingBox cBox   = renState.getCroppingBox();
		if (cropping != null) {
			cBox.getPlane("Left").setRelative(cropping[0]);
			cBox.getPlane("Anterior").setRelative(cropping[1]);
			cBox.getPlane("Head").setRelative(cropping[2]);
			cBox.getPlane("Right").setRelative(cropping[3]);
			cBox.getPlane("Posterior").setRelative(cropping[4]);
			cBox.getPlane("Feet").setRelative(cropping[5]);
			cBox.recalc();
		} else {
			cBox.reset();
		}
		renState.setCroppingBox(cBox);
	
		JSONObject params = getTF(state, pGroup);
		if (params != null) {
			DicomElement el = state.get(state.resolveTag(0x00930040, "DALVELIA"));
			// The supplementary TF is read from the first sequence item, when one exists, with the
			// outer block's group.
			final JSONObject paramsSup = (el != null && el.countItems() > 0) ? getTF(el.getDicomObject(0), pGroup) : null;

			boolean tfSet = false;
			JSONObject rsTf = renState.getTf();
			// A TF is replaced only when its JSON text differs, so repeated identical states
			// trigger no notification.
			if (params != null && (rsTf == null || !rsTf.toString().equals(params.toString()))) {renState.setTf(params); tfSet=true;}
			JSONObject rsTfSup = renState.getTfSup();
			if (paramsSup != null && (rsTfSup == null || !rsTfSup.toString().equals(paramsSup.toString()))) {renState.setTfSup(paramsSup); tfSet=true;}
			
			// Presets are sent only if something changed and a channel exists: one TF goes to
			// "front" with index -1, two go to "front0" and "front1".
			if (tfSet && chan != null) {
				if (params != null && paramsSup == null) {
					notifyPresets(dsNr, params, -1, "front");
				} else if (params != null && paramsSup != null) {
					notifyPresets(dsNr, params, 0, "front0");
					notifyPresets(dsNr, paramsSup, 1, "front1");
				}
			}
		}
		// Absent hybrid weight leaves the current value untouched.
		if (state.contains(pGroup | 0x21)) {
			double hybridFactor = state.getDouble(pGroup | 0x21);
			renState.setHybridWeight(hybridFactor);
		}
	}
}
