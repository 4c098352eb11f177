/*
 * Drives secondary captures through the same "secondaryCapture" message the viewer sends, and
 * checks each result against what the in-process server received. One renderer is started on a
 * 4x4x620 series with a set background and hybrid weight. It is then captured with no parameters,
 * and with png, raw and jpeg-exif settings in turn. Each capture's image or bytes are compared
 * with the size, colour and technique properties on the server's Secondary views. The masks
 * message must be sent before the first capture.
 */
package com.dalvelia.renderer.tail.vol.volumeshop;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.junit.jupiter.api.Test;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.examples.VolumeShopStart;
import com.dalvelia.renderer.sc.ExifCompressor;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.RendererStateVolumeShop;

import volumeshop.standin.StandInServer;

/** Secondary capture in each format, supersampled, with the defaults taken from the current view; a large header read back. */
class SecondaryCaptureJobTest {

	/** Sends "secondaryCapture" with the given params (key, value, ...) as the viewer does; the result of "ren0". */
	@SuppressWarnings("unchecked")
	static Map<String, Object> capture(VolumeShopRenderer ren, Object... kv) {
		// Pairs the varargs as key, value, key, value. An odd count fails at kv[i + 1], and a key
		// that is not a String fails the cast.
		Map<String, Object> params = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			params.put((String) kv[i], kv[i + 1]);
		// The reply holds one entry per renderer; "ren0" is taken as this renderer's capture map,
		// through an unchecked cast.
		return (Map<String, Object>) VolumeShopStart.send(ren, "secondaryCapture", params).get("ren0");
	}

	static BufferedImage image(Map<String, Object> sc) throws Exception {
		// ImageIO.read returns null for bytes it has no reader for, so raw captures are checked by
		// their byte length rather than through this helper.
		return ImageIO.read(new ByteArrayInputStream((byte[]) sc.get("rendition")));
	}

	@Test
	void capturesEachFormatWithTheViewsDefaults() throws Exception {
		// The 620 slices are what make the header in the exif check large; the 4x4 in-plane size
		// keeps the volume small.
		TailFixture f = new TailFixture(new VolumeShopRendererJSONConstr(), VolumeShopStart.createSeries(4, 4, 620, new double[3]),
				new FilteredImageSet(), new BasicDicomObject()).start();
		// 0x4080c0 splits into 64, 128 and 192; the server reports these plus an alpha of 255, as
		// asserted below.
		f.ren.setBackground(0x4080c0);
		((RendererStateVolumeShop) f.ren.getRendererState()).setHybridWeight(0.4);
		// a capture waits until the viewer told which masks there are
		VolumeShopStart.send(f.ren, "masks.available", Set.of());
		StandInServer.Stream s = f.stream();

		// With no parameters, the mode and the width come from the current view, which start()
		// sized to 200x100.
		Map<String, Object> jpg = capture(f.ren);
		assertEquals("VOLUME", jpg.get("RenderingMode"));
		assertEquals(200, image(jpg).getWidth());
		assertEquals(List.of(64, 128, 192, 255), s.getProperty("Secondary", "Background Color"));

		// Supersampling 2 with a 60x40 size renders at 120x80 on the server and returns an image
		// of 60x40.
		BufferedImage png = image(capture(f.ren, "compression", "png", "supersampling", 2, "size", new int[] {60, 40}));
		assertArrayEquals(new int[] {60, 40}, new int[] {png.getWidth(), png.getHeight()});
		assertArrayEquals(new int[] {120, 80}, s.getSize("Secondary"));

		// Raw bytes are 3 per pixel at the view's 200x100, so 200 * 100 * 3 = 60000.
		assertEquals(200 * 100 * 3, ((byte[]) capture(f.ren, "compression", "raw", "RenderingMode", "MIP").get("rendition")).length);
		assertEquals("MIP", s.getProperty("SecondaryVolRen", "Technique"));

		// the header of 620 slices needs more than one APP1 segment
		Map<String, Object> exif = capture(f.ren, "compression", "jpeg-exif", "RenderingMode", "Hybrid", "supersampling", 2);
		// The DICOM header is read back out of the jpeg bytes.
		DicomObject dcm = ExifCompressor.readDicomBuffer((byte[]) exif.get("rendition"));
		// Index 3 is the fourth ImageType value, which carries the requested mode.
		assertEquals("Hybrid", dcm.getStrings(Tag.ImageType)[3]);
		// There is one referenced image item per slice, so all 620 made it into the header.
		assertEquals(620, dcm.get(Tag.ReferencedSeriesSequence).getDicomObject(0).get(Tag.ReferencedImageSequence).countItems());
		assertEquals(0.4, ((Number) s.getProperty("SecondaryVolRen", "DVR/MIP")).doubleValue());
		f.ren.finish();
	}
}
