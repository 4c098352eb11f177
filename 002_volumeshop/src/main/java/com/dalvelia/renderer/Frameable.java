package com.dalvelia.renderer;

/**
 * Base of key-frame animation capture at a fixed output size and encoding.
 */
public abstract class Frameable implements IFrameable {

	/**
	 * Output size of every frame, set once by the constructor.
	 */
	protected int width, height;
	/**
	 * Stays "jpg" until setCompression; null is stored as given.
	 */
	protected String compression = "jpg";

	public Frameable(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Requested output encoding of the frames ("jpg" unless set, "jpeg-exif", ...).
	 */
	public String getCompression() {
		return compression;
	}

	public void setCompression(String compression) {
		this.compression = compression;
	}
}
