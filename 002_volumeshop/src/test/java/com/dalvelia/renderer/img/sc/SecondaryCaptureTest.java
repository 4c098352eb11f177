/*
 * Checks that a secondary capture writes its rendering state into a DICOM header that can be
 * recovered both from an EXIF-tagged JPEG and from a base64 DICOM buffer. Cap renders a fixed
 * image in the requested compression; ReCap reads the transfer function back from the header and
 * announces it as presets, which a handler registered on the presets path collects.
 */
package com.dalvelia.renderer.img.sc;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IReferenceCheck;
import com.dalvelia.event.*;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.sc.ExifCompressor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

import org.dcm4che2.data.*;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SecondaryCaptureTest {

	/**
	 * Fixed 8x4 rendition; decoded widths are checked against 8.
	 */
	static final BufferedImage img = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);

	static class Cap extends PixelSecondaryCapture {
		protected byte[] captureRendition(Map<String, Object> p) throws Exception {
			return ExifCompressor.compressData((String) p.get("compression"), img, null);
		}
	}

	static class ReCap extends PixelSecondaryReCapture<RendererState> {
		ReCap(RendererState s) { super(s, "c"); }
		protected void applyState(DicomObject st, int dsNr) {
			// Masking with 0xffffff00 clears the element byte of the resolved private tag, leaving
			// its group and private block.
			renState.setTf(getTF(st, 0xffffff00 & st.resolveTag(0x00930011, "DALVELIA")));
			// The test expects these values back in the preset payload as ds, vo and target.
			notifyPresets(dsNr, renState.getTf(), -1, "front");
		}
	}

	@Test
	void captureHeaderRestoresThroughExifAndText() throws Exception {
		BlockingQueue<Object> presets = new LinkedBlockingQueue<Object>();
		EventManager.createSession("sc").register(EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent e, IUndoInfo u, IResultInfo r) { presets.add(e.getPayload()); }
			public void handleUndoEvent(IEvent e, IUndoInfo u, IResultInfo r) { }
			public IDiscardControl provideAccessControl() { return null; }
		}), "ch.c.tf.display.presets");
		DicomObject src = new BasicDicomObject();
		src.putString(Tag.SeriesInstanceUID, VR.UI, "1.2.3");
		src.putString(Tag.SOPClassUID, VR.UI, "1.2.4");
		src.putString(Tag.SOPInstanceUID, VR.UI, "1.2.5");
		IInstance inst = new IInstance() {
			public IReferenceCheck getReferenceCheck() { return null; }
			public DicomObject getDicomObject() { return src; }
		};
		// more than one APP1 segment (64 KB)
		JSONObject tf = new JSONObject().put("RenderingMode", "MIP").put("name", "x".repeat(70000));
		// The same instance listed twice gives two referenced images under one series.
		Map<String, Object> p = new HashMap<String, Object>(Map.of("compression", "png", "RenderingMode", "MIP", "tf", tf, "instances", List.of(inst, inst)));
		// Without the "dcm-setlive" key the capture returns no header.
		assertNull(new Cap().capture(new HashMap<String, Object>(p)).get("dcm-setlive"));
		// Putting the key with a null value asks capture to build the header; it is written back
		// into the passed map and the same object is returned.
		p.put("dcm-setlive", null);
		Map<String, Object> r = new Cap().capture(p);
		assertEquals("MIP", r.get("RenderingMode"));
		assertEquals(8, ImageIO.read(new ByteArrayInputStream((byte[]) r.get("rendition"))).getWidth());
		DicomObject hdr = (DicomObject) p.get("dcm-setlive");
		assertSame(hdr, r.get("dcm-setlive"));
		assertEquals(UID.SecondaryCaptureImageStorage, hdr.getString(Tag.SOPClassUID));
		// Both instances carry series 1.2.3, so there is exactly one referenced series holding two
		// images.
		assertEquals(1, hdr.get(Tag.ReferencedSeriesSequence).countItems());
		assertEquals(2, hdr.get(Tag.ReferencedSeriesSequence).getDicomObject(0).get(Tag.ReferencedImageSequence).countItems());

		byte[] exif = ExifCompressor.compressData("jpeg-exif", img, hdr);
		assertEquals(8, ImageIO.read(new ByteArrayInputStream(exif)).getWidth());
		RendererState st = new RendererState();
		// The data-URL form of the EXIF JPEG; dataset number 3 reappears as ds in the presets
		// payload.
		new ReCap(st).recapture("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(exif), null, 3);
		assertEquals(tf.toString(), st.getTf().toString());
		JSONObject pl = (JSONObject) presets.poll(5, TimeUnit.SECONDS);
		assertEquals("3 -1 front", pl.getInt("ds") + " " + pl.getInt("vo") + " " + pl.getString("target"));
		st = new RendererState();
		// Plain base64 of the raw DICOM buffer, without a data-URL prefix, must restore the same
		// transfer function.
		new ReCap(st).recapture(Base64.getEncoder().encodeToString(ExifCompressor.captureDicomBuffer(hdr)), null, 0);
		assertEquals(tf.toString(), st.getTf().toString());
	}
}
