package com.dalvelia.renderer.trafo;

import com.dalvelia.renderer.img.trafo.orientation.Orientation;
import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoom;
import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.vol.trafo.rot.ObjectSpaceRotation;
import com.dalvelia.utils.IntHashtable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

/**
 * Chain of transforms data (voxels) -> patient (mm) -> local -> view (orientation, rotation of the
 * object) -> display (pixels: x right, y down, z into the screen). The display part fits the
 * unrotated volume box into the display, pans (pixels, before the zoom) and zooms about a display
 * point. Renderers synchronize on the stack; its methods lock it too.
 */
public class TrafoStack {

	private final PatientSpaceTrafo pTrafo;
	private final LocalSpaceTrafo lTrafo;
	private MonitorSpaceTrafo monitor = new MonitorSpaceTrafo();
	private TrafoView orientation, rotation, translation, zoom;
	/**
	 * pixelTicket only counts up; users compare it with an earlier reading, never look at its
	 * size.
	 */
	private int width, height, pixelTicket;

	/**
	 * Default stack: anterior view, except ultrasound ("US") volumes, shown in their data axes.
	 */
	TrafoStack(PatientSpaceTrafo pTrafo, LocalSpaceTrafo lTrafo, String modality) {
		this.pTrafo = pTrafo;
		this.lTrafo = lTrafo;
		// A null orientation keeps the data axes.
		orientation = new Orientation(this, "US".equals(modality) ? null : new String[] {"L", "F"});
		rotation = new ObjectSpaceRotation(this);
		translation = new ImageSpaceTranslation(this);
		zoom = new ImageSpaceZoom(this);
	}

	/**
	 * Synchronized, so views changing the stack from several threads never lose an increment.
	 */
	synchronized void changed() {
		pixelTicket++;
	}

	/**
	 * Snapshot for the JSON response; null while the stack has no display size.
	 */
	public synchronized TrafoState getState() {
		// Both sizes must be positive; a stack that was never resized gives null.
		return width == 0 || height == 0 ? null : new TrafoState(this);
	}

	/**
	 * Changes whenever a change affects the pixels.
	 */
	public synchronized int getPixelTicket() {
		return pixelTicket;
	}

	/**
	 * Fresh data -> display matrix.
	 */
	public synchronized Matrix4d getDataToDisplay() {
		Matrix4d m = pTrafo.getDataToPatient();
		m.mul(lTrafo.getPatientToLocal(), m);
		orientation.apply(m, null);
		// fit of the unrotated volume box [0, size] into the display
		int[] size = pTrafo.getSize();
		double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE}, max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int i = 0; i < 8; i++) {
			// Bits 0, 1 and 2 of i pick the x, y and z end of the box: i = 5 is the corner
			// (size[0], 0, size[2]).
			Point3d p = new Point3d((i & 1) * size[0], (i >> 1 & 1) * size[1], (i >> 2) * size[2]);
			m.transform(p);
			double[] c = {p.x, p.y, p.z};
			for (int k = 0; k < 3; k++) {
				min[k] = Math.min(min[k], c[k]);
				max[k] = Math.max(max[k], c[k]);
			}
		}
		double ex = max[0] - min[0], ey = max[1] - min[1];
		// Scale that fits the box's x and y extent: a 200 x 100 box in 400 x 400 pixels gives s =
		// 2 and free = (0, 200). Without a display size the scale is 1.
		double s = width > 0 && height > 0 ? Math.min(width / ex, height / ey) : 1;
		Vector2d free = new Vector2d(width - s * ex, height - s * ey);
		// The rotation goes in before the fit, so the fit sees the rotated box.
		rotation.apply(m, free);
		// Scales by s and moves the box centre to the display centre in x and y, and to z = 0.
		Matrix4d fit = new Matrix4d(s, 0, 0, width / 2.0 - s * (min[0] + max[0]) / 2, 0, s, 0, height / 2.0 - s * (min[1] + max[1]) / 2,
				0, 0, s, -s * (min[2] + max[2]) / 2, 0, 0, 0, 1);
		m.mul(fit, m);
		// Pan and zoom come after the fit and so act in display pixels.
		translation.apply(m, free);
		zoom.apply(m, free);
		return m;
	}

	/**
	 * Fresh display -> data matrix.
	 */
	public synchronized Matrix4d getDisplayToData() {
		Matrix4d m = getDataToDisplay();
		m.invert();
		return m;
	}

	/**
	 * Fresh patient -> display matrix.
	 */
	public synchronized Matrix4d getPatientToDisplay() {
		Matrix4d m = getDataToDisplay();
		// Right-hand product: patient -> data first, then data -> display.
		m.mul(pTrafo.getPatientToData());
		return m;
	}

	/**
	 * Fresh display -> patient matrix.
	 */
	public synchronized Matrix4d getDisplayToPatient() {
		Matrix4d m = getPatientToDisplay();
		m.invert();
		return m;
	}

	public PatientSpaceTrafo getPatientSpaceTrafo() {
		return pTrafo;
	}

	public MonitorSpaceTrafo getMonitorSpaceTrafo() {
		return monitor;
	}

	/**
	 * Sets the display size in pixels; the volume is fitted into it again.
	 */
	public synchronized void resizeDisplay(int width, int height) {
		// An unchanged size raises no ticket and so causes no repaint.
		if (width == this.width && height == this.height) return;
		this.width = width;
		this.height = height;
		changed();
	}

	public synchronized int getDispWidth() {
		return width;
	}

	public synchronized int getDispHeight() {
		return height;
	}

	/**
	 * Back to the default view: rotation, pan and zoom are reset; the orientation and the
	 * justification of the display set stay.
	 */
	public synchronized void reset() {
		rotation.reset();
		translation.reset();
		zoom.reset();
		changed();
	}

	/**
	 * Sets the views between those of the key frames prev (factor 0) and next (factor 1): rotation,
	 * its centre, pan and zoom are interpolated, orientation and justification come from the nearer
	 * frame.
	 */
	public synchronized void blend(TrafoStack prev, TrafoStack next, double factor) {
		orientation.blend(prev.orientation, next.orientation, factor);
		rotation.blend(prev.rotation, next.rotation, factor);
		translation.blend(prev.translation, next.translation, factor);
		zoom.blend(prev.zoom, next.zoom, factor);
		changed();
	}

	/**
	 * Independent copy (secondary capture, key frames). dsDims, when given, holds the size of the
	 * display set the copy is for: key 0 width, key 1 height (pixels).
	 */
	public synchronized TrafoStack clone(IntHashtable<?> dsDims) {
		// Built with default views that the copies below replace at once.
		TrafoStack c = new TrafoStack(pTrafo, lTrafo, null);
		// The calibration object is shared with the copy.
		c.monitor = monitor;
		c.orientation = orientation.copy(c);
		c.rotation = rotation.copy(c);
		c.translation = translation.copy(c);
		c.zoom = zoom.copy(c);
		// The copy keeps the ticket, so comparisons against tickets read from the original still
		// hold.
		c.pixelTicket = pixelTicket;
		// dsDims values must be Numbers; a missing key 0 or 1 fails here.
		c.width = dsDims == null ? width : ((Number) dsDims.get(0)).intValue();
		c.height = dsDims == null ? height : ((Number) dsDims.get(1)).intValue();
		return c;
	}

	/**
	 * The named view ("vol.orientation", "vol.rot", "img.trans", "img.zoom"), created with the
	 * stack; null for other names.
	 */
	public synchronized TrafoView createTrafoView(String name) {
		// Returns the stack's own view object, so changes through it act on this stack; a null
		// name throws.
		switch (name) {
		case "vol.orientation": return orientation;
		case "vol.rot": return rotation;
		case "img.trans": return translation;
		case "img.zoom": return zoom;
		default: return null;
		}
	}
}
