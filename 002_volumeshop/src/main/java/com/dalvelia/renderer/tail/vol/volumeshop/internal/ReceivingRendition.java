/*
 * Receive state shared between RenderThread and its stream; quit is volatile so that disconnect is
 * seen across threads.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal;

import java.io.InputStream;

public class ReceivingRendition {

	public byte[] buffer = new byte[500];
	public InputStream in;
	public int jpegSize;
	public volatile boolean quit;
}
