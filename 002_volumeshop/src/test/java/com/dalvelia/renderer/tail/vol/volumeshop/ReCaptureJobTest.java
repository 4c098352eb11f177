/*
 * Sets a Hybrid transfer function, a rotation, a zoom, a cropped left plane and hybrid weight 0.3
 * on a running renderer, then captures it as a JPEG with a DICOM header. That state is restored in
 * three ways, and each result is compared with the captured view matrix and the server properties.
 * The first way is a new renderer given the header as a non-pixel instance of the series. The
 * other two reuse the first renderer after a reset, with a drop of either the header read from the
 * JPEG or the JPEG as a data URI.
 */
package com.dalvelia.renderer.tail.vol.volumeshop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.vecmath.Matrix4d;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.event.*;
import com.dalvelia.examples.VolumeShopStart;
import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoom;
import com.dalvelia.renderer.sc.ExifCompressor;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.RendererStateVolumeShop;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.cropping.CroppingBox;
import com.dalvelia.renderer.vol.trafo.rot.ObjectSpaceRotation;

import volumeshop.standin.StandInServer;

/**
 * A capture loaded as presentation state (applied at the first setSize) or dropped as DICOM
 * object or as text restores view, cropping, transfer function and hybrid weight.
 */
class ReCaptureJobTest {

	/** The data-to-display matrix without the depth row (which does not change the image). */
	static Matrix4d view(VolumeShopRenderer ren) {
		Matrix4d m = ren.getTrafoStack().getDataToDisplay();
		m.setRow(2, 0, 0, 0, 0);
		return m;
	}

	static void assertRestored(Matrix4d view, VolumeShopRenderer ren) throws Exception {
		StandInServer.Stream s = TailFixture.server.getStream(ren.comm.getStreamId());
		// Compared with a tolerance of 1e-6; on failure the message shows the actual matrix.
		assertTrue(view.epsilonEquals(view(ren), 1e-6), view(ren).toString());
		assertEquals("Hybrid", ren.getRendererState().getTf().getString("RenderingMode"));
		// The x minimum of 10 follows from the Left plane set to 0.25 of 40 voxels.
		assertEquals("{maximum={x=39, y=39, z=39}, minimum={x=10, y=0, z=0}}", String.valueOf(s.getProperty("PrimaryVolRen", "Cropping Box")));
		assertEquals(0.3, ((Number) s.getProperty("PrimaryVolRen", "DVR/MIP")).doubleValue());
	}

	@Test
	void presentationStateAndDropsRestoreTheView() throws Exception {
		TailFixture f = new TailFixture().start();
		VolumeShopRenderer ren = f.ren;
		var st = (RendererStateVolumeShop) ren.getRendererState();
		VolumeShopStart.send(ren, "masks.available", Set.of());
		VolumeShopStart.send(ren, "tfParams", VolumeShopStart.transferFunction("Hybrid"));
		TrafoStack ts = ren.getTrafoStack();
		Matrix4d rot = new Matrix4d();
		rot.rotY(0.5);
		((ObjectSpaceRotation) ts.createTrafoView("vol.rot")).setRotationMatrix(rot);
		((ImageSpaceZoom) ts.createTrafoView("img.zoom")).setZoomFactor(1.5);
		// The changed rotation and zoom views are handed back to the state, as the cropping box is
		// below after recalc.
		st.setTrafoStack(ts);
		CroppingBox box = st.getCroppingBox();
		box.getPlane("Left").setRelative(0.25);
		box.recalc();
		st.setCroppingBox(box);
		st.setHybridWeight(0.3);
		// Taken after every change and before the capture, as the reference for each restore.
		Matrix4d view = view(ren);
		Map<String, Object> sc = SecondaryCaptureJobTest.capture(ren, "compression", "jpeg-exif", "dcm-setlive", null);

		// the header as presentation state of the series; the viewer's first transfer function lets
		// the upload go on, then its preset display answers the restored one ("tfHandles")
		var handles = new LinkedBlockingQueue<JSONObject>();
		EventManager.getInstance().register(EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) { handles.add((JSONObject) event.getPayload()); }
			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) { }
			public IDiscardControl provideAccessControl() { return null; }
		}), "ch.ch0.tf.display.presets");
		var series = TailFixture.series();
		Map<String, Object> params = new HashMap<>();
		params.put("ImageSet", new FilteredImageSet());
		params.put("ds", new BasicDicomObject());
		// The header becomes a non-pixel instance; the predicate given with it is true for any
		// instance list that holds the whole series.
		params.put("nonPixelInstances", List.of(new VolumeShopStart.Instance((DicomObject) sc.get("dcm-setlive"), insts -> insts.containsAll(series))));
		var host = new VolumeShopStart.Host();
		// Built directly rather than through the fixture, so the presentation state is among the
		// creation parameters.
		VolumeShopRenderer psRen = (VolumeShopRenderer) new VolumeShopRendererJSONConstr().createRenderer(host, params, series);
		psRen.set(host);
		VolumeShopStart.send(psRen, "initRenderer", null);
		psRen.setSize(200, 100, new JSONObject());
		VolumeShopStart.send(psRen, "tfParams", VolumeShopStart.transferFunction("VOLUME"));
		JSONObject tf = handles.poll(10, TimeUnit.SECONDS);
		assertEquals("front", tf.getString("target"));
		// The restored transfer function taken from the handles payload is sent back to the
		// renderer as its transfer function.
		VolumeShopStart.send(psRen, "tfParams", new JSONObject().put("params", tf.getJSONObject("ha")));
		// Waits for a repaint so the restored state has reached the server before it is checked.
		assertTrue(host.awaitRepaint());
		assertRestored(view, psRen);
		psRen.finish();

		// dropped: the header read back from the capture, and the capture as data URI
		byte[] jpeg = (byte[]) sc.get("rendition");
		for (Object drop : new Object[] {ExifCompressor.readDicomBuffer(jpeg), "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg)}) {
			// Reset, weight 0 and a VOLUME function come before each drop, so Hybrid mode and
			// weight 0.3 can only come from the dropped capture.
			ren.reset();
			st.setHybridWeight(0);
			VolumeShopStart.send(ren, "tfParams", VolumeShopStart.transferFunction("VOLUME"));
			VolumeShopStart.send(ren, "contentDrop", drop);
			assertRestored(view, ren);
		}
		ren.finish();
	}
}
