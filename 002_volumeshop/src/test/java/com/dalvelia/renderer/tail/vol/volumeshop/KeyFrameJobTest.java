package com.dalvelia.renderer.tail.vol.volumeshop;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.junit.jupiter.api.Test;

import com.dalvelia.examples.VolumeShopStart;
import com.dalvelia.renderer.Frameable;
import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoom;
import com.dalvelia.renderer.sc.ExifCompressor;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.RendererStateVolumeShop;

/** Key frames from two captures; frames at 0, 0.5 and 1 by server blend, same mode (view, cropping) and image blend. */
class KeyFrameJobTest {

	/**
	 * The TF mode is set before capturing; dcm-setlive asks for the header, and the result is
	 * keyed by renderer.
	 */
	@SuppressWarnings("unchecked")
	static DicomObject capture(TailFixture f, String mode) {
		VolumeShopStart.send(f.ren, "tfParams", VolumeShopStart.transferFunction(mode));
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("dcm-setlive", null);
		return (DicomObject) ((Map<String, Object>) VolumeShopStart.send(f.ren, "secondaryCapture", p).get("ren0")).get("dcm-setlive");
	}

	/** Frames at the times of key frames a and b; per frame its mode and the secondary's property. */
	static List<String> frames(TailFixture f, DicomObject a, DicomObject b, String property) throws Exception {
		// A fresh 60x40 frameable per call, so key frames from earlier calls are not carried over.
		Frameable fr = (Frameable) f.ren.createFrameable(60, 40);
		fr.addKeyFrame(a);
		fr.addKeyFrame(b);
		List<String> out = new ArrayList<String>();
		for (double t : new double[] {0, 0.5, 1}) {
			Map<String, Object> r = fr.captureFrame(t);
			assertNotNull(r.get("rendition"));
			Object v = f.stream().getProperty("SecondaryVolRen", property);
			// For a cropping box, only its minimum x is compared.
			if (v instanceof Map) v = ((Map<?, ?>) ((Map<?, ?>) v).get("minimum")).get("x");
			// A matrix property is compared by its first element; Locale.ROOT keeps the decimal
			// point for any default locale.
			out.add(r.get("RenderingMode") + String.format(Locale.ROOT, " %.2f", ((Number) (v instanceof List ? ((List<?>) ((List<?>) v).get(0)).get(0) : v)).doubleValue()));
		}
		return out;
	}

	@Test
	void capturesFramesBetweenKeyFrames() throws Exception {
		TailFixture f = new TailFixture().start();
		VolumeShopStart.send(f.ren, "masks.available", Set.of());
		// The mid-blend pixel below is checked against this background.
		f.ren.setBackground(0x4080c0);
		DicomObject dvr = capture(f, "VOLUME"), mip = capture(f, "MIP"), shadow = capture(f, "Shadow");
		((ImageSpaceZoom) f.ren.getRendererState().getTrafoStack().createTrafoView("img.zoom")).setZoomFactor(2);
		// Zoom factor 2 here gives the 1.5 end of the sweep checked below.
		DicomObject dvrZoomed = capture(f, "VOLUME");
		((RendererStateVolumeShop) f.ren.getRendererState()).setHybridWeight(0.2);
		// The hybrid key frame stores weight 0.2, the end of its sweep.
		DicomObject hybrid = capture(f, "Hybrid");
		RendererStateVolumeShop s = (RendererStateVolumeShop) f.ren.getRendererState();
		s.getCroppingBox().getPlane("Left").setRelative(0.5);
		s.getCroppingBox().recalc();
		DicomObject dvrCropped = capture(f, "VOLUME");
		// The live box then moves to 0.75 (30 of 40 voxels), so the frames can show they ignore
		// it.
		s.getCroppingBox().getPlane("Left").setRelative(0.75);
		s.getCroppingBox().recalc();
		s.setCroppingBox(s.getCroppingBox());

		// the server blends DVR and MIP as a Hybrid rendering whose weight sweeps from -1 (DVR)
		assertEquals(List.of("Hybrid -1.00", "Hybrid 0.00", "MIP 0.00"), frames(f, dvr, mip, "DVR/MIP"));
		// a Hybrid key frame's own weight replaces its end of the sweep
		assertEquals(List.of("Hybrid 1.00", "Hybrid 0.60", "Hybrid 0.20"), frames(f, mip, hybrid, "DVR/MIP"));
		// same mode: the view is restored from each capture and interpolated (zoom 0.75 to 1.5 in 60x40)
		assertEquals(List.of("VOLUME 0.75", "VOLUME 1.13", "VOLUME 1.50"), frames(f, dvr, dvrZoomed, "Viewing Transformation"));
		// the key frames' cropping boxes blended (x from 0 to 20 of 40 voxels), not the live one (30)
		assertEquals(List.of("VOLUME 0.00", "VOLUME 10.00", "VOLUME 20.00"), frames(f, dvr, dvrCropped, "Cropping Box"));

		Frameable fr = (Frameable) f.ren.createFrameable(60, 40);
		// With jpeg-exif, each frame carries its DICOM header, which is read back below.
		fr.setCompression("jpeg-exif");
		fr.addKeyFrame(shadow);
		fr.addKeyFrame(dvr);
		byte[] first = (byte[]) fr.captureFrame(0).get("rendition");
		// The fourth ImageType value names the rendering mode of the frame at t = 0.
		assertEquals("Shadow", ExifCompressor.readDicomBuffer(first).getStrings(Tag.ImageType)[3]);
		Map<String, Object> mid = fr.captureFrame(0.5);
		assertEquals("blending Shadow to VOLUME", mid.get("RenderingMode"));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream((byte[]) mid.get("rendition")));
		assertEquals(60, img.getWidth());
		int rgb = img.getRGB(30, 20);
		// The centre pixel must lie within a summed channel difference of 12 from the 0x4080c0
		// background.
		assertTrue(Math.abs((rgb >> 16 & 0xff) - 0x40) + Math.abs((rgb >> 8 & 0xff) - 0x80) + Math.abs((rgb & 0xff) - 0xc0) < 12, Integer.toHexString(rgb));
		f.ren.finish();
	}
}
