/*
 * Holds encoded image bytes read from a stream and hands them back either unchanged or decoded,
 * downscaled and re-encoded. updateBuffer fills a fresh array under the instance lock and records
 * how many bytes actually arrived in jpegLength. getRendition() returns that array as is.
 * getRendition(int, String) decodes only the first jpegLength bytes, shrinks the image by an
 * integer factor, and emits either packed RGB bytes or bytes in the named ImageIO format.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.sc;

import com.dalvelia.renderer.tail.vol.volumeshop.internal.IUpdatableBuffer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class OfflineImageBuffer implements IUpdatableBuffer {
	/**
	 * Sized to the last requested length; getRendition() returns the whole array even when fewer
	 * bytes arrived.
	 */
	byte[] jpegBuffer;
	int jpegLength = 0;
	@Override
	public void updateBuffer(InputStream in, int sizeToRead) {
		jpegBuffer = new byte[sizeToRead];
		synchronized (this) {
			try {
				int bytesLeftToRead = sizeToRead;
				int reallyReadBytes = 0;
				// InputStream.read may deliver fewer bytes than asked, so reading resumes at
				// offset sizeToRead - bytesLeftToRead; e.g. size 1000 and a first read of 600
				// gives a next read of 400 at offset 600.
				while (bytesLeftToRead > 0) {
					reallyReadBytes = in.read(jpegBuffer, sizeToRead-bytesLeftToRead, bytesLeftToRead);
					if (reallyReadBytes == -1) break;
					bytesLeftToRead -= reallyReadBytes;
				}
				// Only the bytes that arrived count when the stream ended early.
				jpegLength = sizeToRead - bytesLeftToRead;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public byte[] getRendition() {
		return jpegBuffer;
	}
	public byte[] getRendition(int superSampling, String compression) {
		try {
			// create full size image
			BufferedImage bi = ImageIO.read(new ByteArrayInputStream(jpegBuffer, 0, jpegLength));
			// Integer division sets the target size, e.g. 1024x768 with factor 2 gives 512x384; a
			// factor of 0 throws ArithmeticException.
			Image sampledImg = bi.getScaledInstance(bi.getWidth()/superSampling, bi.getHeight()/superSampling, BufferedImage.SCALE_SMOOTH);
			// TYPE_INT_RGB backs the raster with a DataBufferInt, which the "raw" branch casts to.
			BufferedImage sampled = new BufferedImage(bi.getWidth()/superSampling, bi.getHeight()/superSampling, BufferedImage.TYPE_INT_RGB);
			sampled.getGraphics().drawImage(sampledImg, 0, 0, null);

			if ("raw".equals(compression)) {
				// Each int is 0xRRGGBB and is split into three bytes in row order, e.g. 0x336699
				// becomes 0x33, 0x66, 0x99; output length is width*height*3.
				int[] pixels = ((DataBufferInt)sampled.getRaster().getDataBuffer()).getData();
				byte[] rendition = new byte[pixels.length*3];
				for (int i=0;i<pixels.length;i++) {
					rendition[i*3] = (byte) ((pixels[i] >> 16) & 0xff);
					rendition[i*3+1] = (byte) ((pixels[i] >> 8) & 0xff);
					rendition[i*3+2] = (byte) ((pixels[i]) & 0xff);
				}
				return rendition;
			} else {
				// compression is passed as the ImageIO format name; if no writer exists for it,
				// ImageIO.write returns false and the array is empty.
				ByteArrayOutputStream bout = new ByteArrayOutputStream(jpegLength);
				ImageIO.write(sampled, compression, bout);
				return bout.toByteArray();
			}
		} catch (IOException io) {
			io.printStackTrace();
		}
		return null;
	}
}
