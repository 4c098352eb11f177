/*
 * Tests TrafoStack on a small axial volume built from two DICOM slices. It covers default fitting
 * for CT and ultrasound, the patient round trip, magnification from monitor calibration, and the
 * rotation, pan and zoom views with their ticket. It also covers reset, independent clones and
 * blending. The static helpers build the volume and the stack and check where a data point lands;
 * view() sets the three views so that two stacks can be compared.
 */
package com.dalvelia.renderer.trafo;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IReferenceCheck;
import com.dalvelia.renderer.img.trafo.orientation.Orientation;
import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoom;
import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafoFactory;
import com.dalvelia.renderer.vol.VolumeUtil;
import com.dalvelia.renderer.vol.patientspace.VolumePatientSpaceInfo;
import com.dalvelia.renderer.vol.trafo.rot.ObjectSpaceRotation;
import com.dalvelia.utils.IntHashtable;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class TrafoStackTest {
	/**
	 * The record component's name makes its accessor getDicomObject, which is the method IInstance
	 * asks for.
	 */
	record Inst(DicomObject getDicomObject) implements IInstance {
		public IReferenceCheck getReferenceCheck() { return null; }
	}

	/** Axial 4x3x2 volume, spacing 0.5, 0.5, 2 mm, first voxel at (x0, -20, 30). */
	public static PatientSpaceTrafo patient(double x0) {
		List<IInstance> l = new ArrayList<IInstance>();
		// Slices are added top first: z = 1 at position 32, then z = 0 at 30, 2 mm apart.
		for (int z = 1; z >= 0; z--) {
			DicomObject d = new BasicDicomObject();
			d.putInt(Tag.Columns, VR.US, 4);
			d.putInt(Tag.Rows, VR.US, 3);
			d.putInt(Tag.BitsStored, VR.US, 12);
			d.putDoubles(Tag.PixelSpacing, VR.DS, new double[] {0.5, 0.5});
			d.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] {x0, -20, 30 + 2 * z});
			d.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] {1, 0, 0, 0, 1, 0});
			// Building UIDs from x0 and z keeps them distinct within a volume.
			d.putString(Tag.SOPInstanceUID, VR.UI, x0 + "." + z);
			l.add(new Inst(d));
		}
		// Patient space is derived from the volume assembled from these two instances.
		return PatientSpaceTrafoFactory.getInstance().createPatientSpaceTrafo(new VolumePatientSpaceInfo(VolumeUtil.getVolume(null, l)));
	}

	/** Stack of patient(-10) on a 100x100 display. */
	public static TrafoStack stack(String modality) {
		TrafoStack st = TrafoFactory.getInstance().createDefaultVolumeTrafo(patient(-10), new LocalSpaceTrafo(), modality, null);
		st.resizeDisplay(100, 100);
		return st;
	}

	public static void at(Matrix4d m, double x, double y, double z, double dx, double dy) {
		Point3d p = new Point3d(x, y, z);
		m.transform(p);
		assertEquals(dx, p.x, 1e-9);
		// Only x and y are compared; depth is left free.
		assertEquals(dy, p.y, 1e-9);
	}

	@Test
	void defaultStack() {
		TrafoStack st = TrafoFactory.getInstance().createDefaultVolumeTrafo(patient(-10), new LocalSpaceTrafo(), "CT", null);
		// There is no state until the display has a size.
		assertNull(st.getState());
		st.resizeDisplay(100, 100);
		// anterior view: view box 2 x 4 mm fitted with 25 px/mm, L to the right, feet down
		at(st.getDataToDisplay(), 0, 0, 0, 25, 100);
		// Worked: 4 voxels × 0.5 mm = 2 mm = 50 px, centred on 50, gives x from 25 to 75. Data z
		// from 0 to 2 spans 4 mm = 100 px, filling the height with z = 2 at the top. Data y is
		// depth here.
		at(st.getDataToDisplay(), 4, 3, 2, 75, 0);
		// Depth 0 lands on data y 1.5, half of the 3 rows.
		at(st.getDisplayToData(), 25, 100, 0, 0, 1.5); // display depth 0: the volume centre
		Matrix4d m = st.getDisplayToPatient();
		m.mul(st.getPatientToDisplay());
		Matrix4d id = new Matrix4d();
		id.setIdentity();
		// The two patient matrices must be inverses of each other.
		assertTrue(id.epsilonEquals(m, 1e-9));
		// 25 px/mm times 0.2 mm per monitor pixel gives the magnification of 5 asserted below.
		st.getMonitorSpaceTrafo().calibrate(new JSONObject().put("monitorPixelSize", 0.2));
		JSONObject j = new JSONObject();
		st.getState().write(j);
		assertEquals(5, j.getJSONObject("trafo").getDouble("magnification"), 1e-9);
		// ultrasound: the volume's own axes (here the axial view), 1.5 mm high box centred
		at(stack("US").getDataToDisplay(), 0, 0, 0, 0, 12.5);
	}

	@Test
	void viewsChangeChainAndTicket() {
		TrafoStack st = stack("CT");
		Matrix4d def = st.getDataToDisplay();
		// The ticket before any view change; each setter call below raises it.
		int t = st.getPixelTicket();
		ObjectSpaceRotation rot = (ObjectSpaceRotation) st.createTrafoView("vol.rot");
		Matrix4d r = new Matrix4d();
		r.rotZ(Math.PI / 2);
		// Rotating about the data origin keeps that point fixed.
		rot.setRotationCenterObj(new Point3d());
		rot.setRotationMatrix(r);
		at(st.getDataToDisplay(), 0, 0, 0, 25, 100);
		// After the 90° turn, data x runs down the display: 4 voxels × 0.5 mm × 25 px/mm = 50 px,
		// from 100 to 150.
		at(st.getDataToDisplay(), 4, 0, 0, 25, 150);
		((ImageSpaceTranslation) st.createTrafoView("img.trans")).setDisplaySpaceOffset(new Vector2d(10, 5));
		ImageSpaceZoom zoom = (ImageSpaceZoom) st.createTrafoView("img.zoom");
		zoom.setZoomCenterDisp(0, 0);
		zoom.setZoomFactor(2);
		// Pan first, then zoom about the display origin: (25 + 10) × 2 = 70 and (100 + 5) × 2 =
		// 210.
		at(st.getDataToDisplay(), 0, 0, 0, 70, 210); // pan before zoom
		// There are five setter calls above, one ticket each.
		assertEquals(t + 5, st.getPixelTicket());
		st.reset();
		assertTrue(def.epsilonEquals(st.getDataToDisplay(), 1e-9));
		// Reset keeps the view objects, so the same zoom view is handed back.
		assertSame(zoom, st.createTrafoView("img.zoom"));
		((Orientation) st.createTrafoView("vol.orientation")).setOrientation(new String[] {"L", "P"});
		st.reset();
		// Reset keeps the L, P orientation. The axial 2 x 1.5 mm box fits at 50 px/mm, so it is 75
		// px high and, centred, its top is at 12.5.
		at(st.getDataToDisplay(), 0, 0, 0, 0, 12.5);
	}

	@Test
	void cloneIsIndependent() {
		TrafoStack st = stack("CT");
		((ImageSpaceZoom) st.createTrafoView("img.zoom")).setZoomFactor(2);
		Matrix4d m = st.getDataToDisplay();
		// clone(null) keeps the display size; the copy's own views are changed below without
		// touching the original.
		TrafoStack c = st.clone(null);
		assertTrue(m.epsilonEquals(c.getDataToDisplay(), 1e-9));
		((ImageSpaceZoom) c.createTrafoView("img.zoom")).setZoomFactor(3);
		c.reset();
		assertTrue(m.epsilonEquals(st.getDataToDisplay(), 1e-9));
		IntHashtable<Integer> dims = new IntHashtable<Integer>();
		dims.put(0, Integer.valueOf(200));
		dims.put(1, Integer.valueOf(50));
		// The dims map's entry under key 1 becomes the clone's display height.
		assertEquals(50, st.clone(dims).getDispHeight());
	}

	/** Rotation about z, pan and zoom set through the views. */
	static TrafoStack view(TrafoStack st, double deg, double pan, double zoom) {
		Matrix4d r = new Matrix4d();
		r.rotZ(Math.toRadians(deg));
		((ObjectSpaceRotation) st.createTrafoView("vol.rot")).setRotationMatrix(r);
		((ImageSpaceTranslation) st.createTrafoView("img.trans")).setDisplaySpaceOffset(new Vector2d(pan, 0));
		((ImageSpaceZoom) st.createTrafoView("img.zoom")).setZoomFactor(zoom);
		// createTrafoView hands back views already on the stack, so a later call overwrites
		// earlier settings.
		return st;
	}

	@Test
	void blendIsBetweenFrames() {
		TrafoStack st = stack("CT");
		// Blends halfway between the default frame and one with 90°, pan 10 and zoom 3.
		st.blend(st.clone(null), view(stack("CT"), 90, 10, 3), 0.5);
		// Each setting is interpolated: 90 / 2 = 45°, 10 / 2 = 5 and (1 + 3) / 2 = 2.
		assertTrue(view(stack("CT"), 45, 5, 2).getDataToDisplay().epsilonEquals(st.getDataToDisplay(), 1e-9));
	}
}
