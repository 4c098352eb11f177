package com.dalvelia.examples;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;
import org.json.JSONObject;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IReferenceCheck;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.tail.vol.volumeshop.VolumeShopRenderer;
import com.dalvelia.renderer.tail.vol.volumeshop.VolumeShopRendererJSONConstr;
import com.dalvelia.renderer.tail.vol.volumeshop.VolumeShopRendererSwingConstr;

/**
 * Does the viewer's part for the VolumeShop renderer tail: makes a small volume of instances,
 * creates the renderer through a Constr class, initialises it, sets its size, applies a transfer
 * function, paints and writes what came back (swing: a PNG file; json: the rendition JSON).
 * The server is the one that config/cfg.xml names (renderer.volshop.url).
 * Arguments: swing|json [output.png]
 */
public class VolumeShopStart {

	/**
	 * The upstream node of the renderer: counts the repaints the renderer asks for.
	 */
	public static class Host implements IUpstream {
		/**
		 * Each repaint request leaves a permit, so requests made before anyone waits are not lost.
		 */
		public final Semaphore repaints = new Semaphore(0);

		public void updateRequest() {
			repaints.release();
		}

		public String getRendererId() {
			return "ren0";
		}

		public String getChannel() {
			return "ch0";
		}

		/**
		 * Waits for the next repaint the renderer asks for.
		 */
		public boolean awaitRepaint() throws InterruptedException {
			// Gives false after 20 s without a request, which ends the wait loop in main.
			return repaints.tryAcquire(20, TimeUnit.SECONDS);
		}
	}

	/**
	 * A loaded instance: its dataset and, for presentation states, what it references.
	 */
	public static class Instance implements IInstance {
		final DicomObject dcm;
		final IReferenceCheck refs;

		public Instance(DicomObject dcm, IReferenceCheck refs) {
			this.dcm = dcm;
			this.refs = refs;
		}

		public IReferenceCheck getReferenceCheck() {
			return refs;
		}

		public DicomObject getDicomObject() {
			return dcm;
		}
	}

	/**
	 * A CT series of nz slices of nx * ny voxels, 1 mm pixels, 2 mm slices, at the given position,
	 * with a bright ball in its middle.
	 */
	public static List<IInstance> createSeries(int nx, int ny, int nz, double[] position) {
		String series = UIDUtils.createUID();
		List<IInstance> insts = new ArrayList<IInstance>();
		for (int z = 0; z < nz; z++) {
			DicomObject o = new BasicDicomObject();
			o.putString(Tag.Modality, VR.CS, "CT");
			o.putString(Tag.SeriesInstanceUID, VR.UI, series);
			o.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
			// The standard CT Image Storage SOP class.
			o.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
			o.putString(Tag.FrameOfReferenceUID, VR.UI, "1.2.3.4");
			o.putInt(Tag.Rows, VR.US, ny);
			o.putInt(Tag.Columns, VR.US, nx);
			o.putInt(Tag.BitsStored, VR.US, 12);
			o.putDoubles(Tag.PixelSpacing, VR.DS, new double[] {1, 1});
			// Slices lie 2 mm apart along z, starting at position.
			o.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] {position[0], position[1], position[2] + 2 * z});
			o.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] {1, 0, 0, 0, 1, 0});
			o.putDouble(Tag.RescaleSlope, VR.DS, 1);
			o.putDouble(Tag.RescaleIntercept, VR.DS, -1024);
			short[] px = new short[nx * ny];
			for (int y = 0; y < ny; y++)
				for (int x = 0; x < nx; x++) {
					// dz is doubled because slices are 2 mm apart against 1 mm pixels, so the ball
					// is round in mm: radius nx/3, 16 mm for nx = 48.
					double dx = x - nx / 2.0, dy = y - ny / 2.0, dz = 2 * (z - nz / 2.0);
					// 2024 inside and 1000 outside both fit in 12 bits; with intercept -1024 they
					// become 1000 and -24.
					px[x + y * nx] = (short) (dx * dx + dy * dy + dz * dz < nx * nx / 9.0 ? 2024 : 1000);
				}
			o.putShorts(Tag.PixelData, VR.OW, px);
			// Plain images reference nothing, so no reference check is given.
			insts.add(new Instance(o, null));
		}
		return insts;
	}

	/**
	 * Creates the renderer behind the host as the viewer does, and initialises it.
	 */
	public static VolumeShopRenderer createRenderer(IRendererConstr constr, Host host, List<IInstance> insts,
			FilteredImageSet imageSet, DicomObject displaySet) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ImageSet", imageSet);
		params.put("ds", displaySet);
		VolumeShopRenderer ren = (VolumeShopRenderer) constr.createRenderer(host, params, insts);
		ren.set(host);
		// Sent synchronously, so the renderer is initialised before it is returned.
		send(ren, "initRenderer", null);
		return ren;
	}

	/**
	 * Sends an event to the renderer and waits until it is handled.
	 */
	public static IResultInfo send(VolumeShopRenderer ren, String event, Object payload) {
		IEvent e = EventManager.getInstance().createEvent(EventManager.getEventId(event));
		e.setPayload(payload);
		e.setDestination(EventManager.createEventHandlerProvider(ren), null);
		// Blocks until the renderer has handled the event, then returns its result.
		return e.sendSync();
	}

	/**
	 * A full transfer function: opacity ramps up from the middle of the 12 bit range.
	 */
	public static JSONObject transferFunction(String mode) {
		// Alpha points are [position, opacity]: opacity is 0 up to 0.4 and 1 from 0.6. Of 4096
		// stored values, the ball (2024, about 0.49) falls in the ramp and the background (1000,
		// about 0.24) stays transparent.
		return new JSONObject().put("params", new JSONObject("{\"RenderingMode\":\"" + mode + "\","
				+ "\"TF\":{\"Alpha\":[[0,0],[0.4,0],[0.6,1],[1,1]],\"Color\":[[0,[0,0,0]],[0.5,[255,160,80]],[1,[255,255,255]]]}}"));
	}

	public static void main(String[] args) throws Exception {
		// With no arguments the swing constr is used.
		boolean swing = args.length == 0 || "swing".equals(args[0]);
		EventManager.createSession("example");
		Host host = new Host();
		VolumeShopRenderer ren = createRenderer(swing ? new VolumeShopRendererSwingConstr() : new VolumeShopRendererJSONConstr(),
				host, createSeries(48, 48, 24, new double[] {-24, -24, -24}), new FilteredImageSet(), new BasicDicomObject());
		ren.setSize(320, 240, new JSONObject());
		ren.setBackground(0x203864);
		send(ren, "tfParams", transferFunction("VOLUME"));
		// the renderer asks for a repaint once the server streamed a rendition of the new state
		while (host.awaitRepaint() && ren.getStatePixTicket() < 0)
			;
		// The wait loop also ends after 20 s without a repaint, so paint may run before any
		// rendition came back.
		RenderingContent content = new RenderingContent();
		if (swing) {
			// Swing paints into this image; json fills content.json and content.jsonImg instead.
			content.img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			content.gc = content.img.createGraphics();
		}
		ren.paint(content);
		if (swing) {
			File out = new File(args.length > 1 ? args[1] : "rendition.png");
			ImageIO.write(content.img, "png", out);
			System.out.println("rendition written to " + out + ", meta data: " + content.json);
		} else {
			System.out.println("rendition JSON: " + content.json);
			// The image text is cut to 60 characters for printing; its full length is printed
			// after it.
			System.out.println("image: " + content.jsonImg.substring(0, Math.min(60, content.jsonImg.length())) + "... ("
					+ content.jsonImg.length() + " characters)");
		}
		ren.finish();
	}
}
