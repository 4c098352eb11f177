/*
 * Checks sizing and painting in the JSON and Swing renderer variants against the in-process
 * server. The JSON test paints until no more renditions arrive. It then shows that a second paint
 * with unchanged tickets returns no image but the same metadata, and that updateRequest asks for
 * no repaint. The Swing test paints into a BufferedImage until the streamed frame shows the
 * background colour.
 */
package com.dalvelia.renderer.tail.vol.volumeshop;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

import org.dcm4che2.data.BasicDicomObject;
import org.junit.jupiter.api.Test;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.renderer.RenderingContent;

/** Size and paint in both variants; the cached rendition is reused while the tickets are unchanged. */
class SizePaintJobTest {

	@Test
	void jsonPaintPublishesThenReusesCachedRendition() throws Exception {
		TailFixture f = new TailFixture().start();
		assertArrayEquals(new int[] {200, 100}, f.stream().getSize("Primary"));
		assertNotNull(f.stream().getProperty("PrimaryVolRen", "Projection Transformation"));
		assertNotNull(f.stream().getProperty("PrimaryVolRen", "Viewing Transformation"));
		RenderingContent first = new RenderingContent(), again = new RenderingContent();
		// Paints again for each repaint request that arrives within 300 ms, so first ends up
		// holding the last rendition of the start.
		do // until the renditions of the start stop coming
			f.ren.paint(first);
		while (f.host.repaints.tryAcquire(300, TimeUnit.MILLISECONDS));
		f.ren.paint(again);
		assertTrue(first.jsonImg.startsWith("data:image/jpeg;base64,"));
		assertEquals(200, first.json.getJSONObject("trafo").getInt("width"));
		// An empty image string comes back on a paint with unchanged tickets, while the metadata
		// is still filled in.
		assertEquals("", again.jsonImg);
		assertEquals(first.json.toString(), again.json.toString());
		f.ren.updateRequest();
		// The tickets match the last paint, so no repaint was requested.
		assertEquals(0, f.host.repaints.availablePermits());
		f.ren.finish();
	}

	@Test
	void swingPaintDrawsTheStreamedRendition() throws Exception {
		TailFixture f = new TailFixture(new VolumeShopRendererSwingConstr(), TailFixture.series(), new FilteredImageSet(), new BasicDicomObject()).start();
		f.ren.setBackground(0xFFFFFF);
		f.ren.updateRequest();
		RenderingContent c = new RenderingContent();
		// Uses the view's own 200x100 size; paint draws into its graphics.
		c.img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		c.gc = c.img.createGraphics();
		// Repaints until the centre pixel is white or awaitRepaint gives up; getRGB returns opaque
		// white as 0xFFFFFFFF.
		do // the stand-in's frame has the background colour
			f.ren.paint(c);
		while (c.img.getRGB(100, 50) != 0xFFFFFFFF && f.host.awaitRepaint());
		assertEquals(0xFFFFFFFF, c.img.getRGB(100, 50));
		assertEquals("VOLUME", c.json.getString("tf"));
		f.ren.finish();
	}
}
