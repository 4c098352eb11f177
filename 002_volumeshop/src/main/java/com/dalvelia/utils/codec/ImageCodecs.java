package com.dalvelia.utils.codec;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Image codec lookup.
 */
public class ImageCodecs
{
	/**
	 * A JPEG reader with native metadata (markerSequence); ImageIO.getImageWriter(reader) gives its writer.
	 */
	public static ImageReader getImageReaderJpeg() {
		// Returns the first registered reader; next() throws NoSuchElementException if there is
		// none.
		return ImageIO.getImageReadersByFormatName("jpeg").next();
	}
}
