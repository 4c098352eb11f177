package com.dalvelia.renderer;

import com.dalvelia.thirdparty.json.JSONUtil;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.json.JSONObject;

/**
 * One rendition: the pixels (img, drawn through gc; null for JSON clients), the response meta data
 * and, for JSON clients, the reference of the published image.
 */
public class RenderingContent implements Cloneable {

	/** Graphics target of the rendition. */
	public Graphics2D gc;

	/** The rendition's pixels (gc draws on them when the host sets both), or null. */
	public BufferedImage img;

	/** Response meta data, never null. */
	public JSONObject json = new JSONObject();

	/** Reference of the image published by this paint; "" when the client's image is still valid. */
	public String jsonImg = "";

	/**
	 * Deep copy; a copied image gets its own graphics.
	 */
	@Override
	public RenderingContent clone() {
		try {
			// Shallow copy first. If img is null, gc stays the same object as in the original.
			RenderingContent c = (RenderingContent)super.clone();
			c.json = cloneJSON();
			// Drop the shared image so copyPixTo makes a new one with its own graphics instead of
			// drawing on the original.
			c.img = null;
			copyPixTo(c);
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies the pixels and the meta data into the target; its jsonImg is kept, as a copied
	 * rendition needs no new image.
	 */
	public void copyTo(RenderingContent target) {
		copyPixTo(target);
		target.json = cloneJSON();
	}

	/**
	 * Copies the pixels into the target's image (a new one if it has none).
	 */
	public void copyPixTo(RenderingContent target) {
		// With no source pixels, the target's image is left as is. When both already share one
		// image, there is nothing to copy.
		if (img == null || target.img == img)
			return;
		if (target.img == null) {
			target.img = new BufferedImage(img.getColorModel(), img.copyData(null), img.isAlphaPremultiplied(), null);
			target.gc = target.img.createGraphics();
		} else {
			// Copies into the existing image, so the target's gc stays valid.
			target.img.setData(img.getRaster());
		}
	}

	public JSONObject cloneJSON() {
		return JSONUtil.clone(json);
	}
}
