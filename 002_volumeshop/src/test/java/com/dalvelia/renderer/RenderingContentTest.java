package com.dalvelia.renderer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class RenderingContentTest
{
	@Test
	void copiesAreIndependentAndKeepTheTargetsImageReference() {
		RenderingContent rc = new RenderingContent();
		rc.img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		rc.img.setRGB(1, 1, 0xff00);
		rc.json.put("a", new org.json.JSONArray("[1]"));
		rc.jsonImg = "data:1";
		RenderingContent c = rc.clone();
		c.json.getJSONArray("a").put(2);
		c.img.setRGB(1, 1, 0);
		assertEquals("{\"a\":[1]}", rc.json.toString());
		assertEquals(0xff00, rc.img.getRGB(1, 1) & 0xffffff);
		assertEquals("data:1", c.jsonImg);
		RenderingContent t = new RenderingContent();
		rc.copyTo(t);
		assertEquals("", t.jsonImg);
		assertEquals(rc.json.toString(), t.json.toString());
		assertEquals(0xff00, t.img.getRGB(1, 1) & 0xffffff);
		assertNotSame(rc.img, t.img);
		assertEquals("data:image/jpeg;base64,AQI=", RenditionPublish.publish(null, new byte[] {1, 2, 3}, 2));
	}
}
