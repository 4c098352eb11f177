/*
 * Turns a finished rendition into JSON output by painting overlays through hans and publishing the
 * renderer's JPEG bytes into the content's jsonImg. The cached path paints overlays the same way
 * and copies the last rendition's pixels instead of publishing again.
 */
package com.dalvelia.renderer.tail.vol.volumeshop;

import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.RenditionPublish;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.init.VolumeShopInit;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.image.BufferedImage;
import java.util.Map;

public class VolumeShopRendererJSON extends VolumeShopRenderer {

	public VolumeShopRendererJSON(Map<String, Object> params, VolumeShopInit init) {
		super(params, init);
	}

	@Override
	public void convert(BufferedImage img, RenderingContent renContent, Map<TrafoStack, TrafoStack> trafoMap,
			Map<String, Object> params) {

		if (hans != null) {
			hans.paint(renContent.gc, renContent.json, trafoMap, params, 0, 0);
		}

		// Reads jpegBuffer and jpegLength together under the renderer's own monitor, the same lock
		// that VolumeShopRendererSwing.convert holds.
		synchronized(this) {
			renContent.jsonImg = RenditionPublish.publish(man, jpegBuffer, jpegLength);
		}
	}

	@Override
	protected void convertCached(BufferedImage img, RenderingContent renContent) {

		if (hans != null) {
			// The cached path has no transform map or parameters, so both are passed as null.
			hans.paint(renContent.gc, renContent.json, null, null, 0, 0);
		}

		lastRendition.copyPixTo(renContent);
	}

}
