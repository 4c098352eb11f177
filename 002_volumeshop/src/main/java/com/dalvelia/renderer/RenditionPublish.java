package com.dalvelia.renderer;

import com.dalvelia.event.EventManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Publishes encoded renditions for JSON clients.
 */
public class RenditionPublish {

	/**
	 * Makes the first length bytes of a JPEG available to the session's clients. The reference is
	 * a "data:image/jpeg;base64,..." URI that carries the image itself, so the session keeps nothing.
	 *
	 * @return the reference for RenderingContent.jsonImg
	 */
	public static String publish(EventManager man, byte[] buffer, int length) {
		// Only buffer[0..length) is encoded; man is not used.
		ByteBuffer b64 = Base64.getEncoder().encode(ByteBuffer.wrap(buffer, 0, length));
		// Base64 output is ASCII, so decoding it as ISO-8859-1 yields the same characters.
		return "data:image/jpeg;base64," + StandardCharsets.ISO_8859_1.decode(b64);
	}
}
