/*
 * Draws a rendition onto a Swing graphics context. Overlays are painted via hans, then the
 * renderer's JPEG bytes are decoded with ImageIO and scaled to width by height at the origin. The
 * cached path paints overlays and then runs the full convert.
 */
package com.dalvelia.renderer.tail.vol.volumeshop;

import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.init.VolumeShopInit;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class VolumeShopRendererSwing extends VolumeShopRenderer {

	public VolumeShopRendererSwing(Map<String, Object> params, VolumeShopInit init) {
		super(params, init);
	}
	
	/**
	 * Synchronized on the renderer, which is the same lock the JSON variant takes while reading
	 * jpegBuffer and jpegLength.
	 */
	@Override
	public synchronized void convert(BufferedImage img, RenderingContent renContent, Map<TrafoStack, TrafoStack> trafoMap,
			Map<String, Object> params) {

		if (hans != null) {
			hans.paint(renContent.gc, renContent.json, trafoMap, params, 0, 0);
		}

		try {
			BufferedImage bi = ImageIO.read(new ByteArrayInputStream(jpegBuffer, 0, jpegLength));
			renContent.gc.drawImage(bi, 0, 0, width, height, null);

		} catch (Throwable th) {
			th.printStackTrace();
		}
		
	}

	@Override
	protected void convertCached(BufferedImage img, RenderingContent renContent) {

		if (hans != null) {
			hans.paint(renContent.gc, renContent.json, null, null, 0, 0);
		}

		// convert paints the overlay again, this time with a null transform map and null
		// parameters.
		convert(img, renContent, null, null);

	}

}
