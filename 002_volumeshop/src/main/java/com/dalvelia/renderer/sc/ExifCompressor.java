package com.dalvelia.renderer.sc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.w3c.dom.Node;

/**
 * Image encoding of captures, including JPEG with the DICOM header embedded in APP1 segments
 * ("jpeg-exif": the header bytes of captureDicomBuffer, split over as many APP1 segments as the
 * 64 KB segment size needs).
 */
public class ExifCompressor {

	/** Largest payload of one APP1 segment (its length field counts itself). */
	protected static final int maxApp1 = 65533;

	/**
	 * Encodes the image: "jpg"/"jpeg", "jpeg-exif" (JPEG with the header in APP1; plain JPEG when
	 * the header is null) or any other format name ImageIO writes ("png", ...).
	 */
	public static byte[] compressData(String compression, BufferedImage img, DicomObject dicomHeader) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean exif = "jpeg-exif".equals(compression);
		if (!exif || dicomHeader == null) {
			// "jpeg-exif" without a header and "jpg" both use the ImageIO "jpeg" writer.
			// ImageIO.write returns false when no writer exists, which is raised here as an
			// IOException.
			if (!ImageIO.write(img, exif || "jpg".equals(compression) ? "jpeg" : compression, out))
				throw new IOException("no image writer for " + compression);
			return out.toByteArray();
		}
		byte[] content = captureDicomBuffer(dicomHeader);
		// next() throws NoSuchElementException when ImageIO has no JPEG writer.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		// Default metadata for this image type, which gives the native tree a markerSequence to
		// append to.
		IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
		String format = meta.getNativeMetadataFormatName();
		IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
		// The segments go at the end of the marker sequence, in header order. readDicomBuffer
		// joins APP1 payloads in file order.
		appendApp1(root.getElementsByTagName("markerSequence").item(0), content);
		meta.setFromTree(format, root);
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(new IIOImage(img, null, meta));
		} finally {
			writer.dispose();
		}
		return out.toByteArray();
	}

	/**
	 * Appends the header bytes to the marker sequence of a JPEG metadata tree, split over as many
	 * APP1 segments as the 64 KB segment size needs.
	 */
	public static void appendApp1(Node markerSeq, byte[] content) {
		// 140000 bytes become segments of 65533, 65533 and 8934 bytes. Empty content adds no
		// segment.
		for (int off = 0; off < content.length; off += maxApp1) {
			// Marker 225 is 0xE1, the APP1 segment used by EXIF.
			IIOMetadataNode unknown = new IIOMetadataNode("unknown");
			unknown.setAttribute("MarkerTag", "225");
			unknown.setUserObject(Arrays.copyOfRange(content, off, Math.min(content.length, off + maxApp1)));
			markerSeq.appendChild(unknown);
		}
	}

	/**
	 * Serialises a DICOM header to the bytes that go into the APP1 segment.
	 */
	public static byte[] captureDicomBuffer(DicomObject dicomHeader) throws Exception {
		return dicomHeader.toBytes();
	}

	/**
	 * Reads a header back: from the APP1 segments of a "jpeg-exif" JPEG, or from the bytes of
	 * captureDicomBuffer; unreadable data throws UncheckedIOException.
	 */
	public static DicomObject readDicomBuffer(byte[] data) {
		// Only data starting with SOI (FF D8) is treated as a JPEG. Anything else is parsed as raw
		// header bytes.
		if (data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
			ByteArrayOutputStream app1 = new ByteArrayOutputStream();
			// Marker segments after SOI up to the start of scan (0xDA), each FF xx + 2-byte length.
			for (int p = 2; p + 4 <= data.length && (data[p + 1] & 0xff) != 0xda; ) {
				int len = ((data[p + 2] & 0xff) << 8) | (data[p + 3] & 0xff);
				// The length counts its own two bytes, so the payload is len - 2 bytes starting
				// after them.
				if ((data[p + 1] & 0xff) == 0xe1) app1.write(data, p + 4, len - 2);
				// Skips the two marker bytes and the segment. The loop stops at start of scan or
				// when fewer than 4 bytes remain.
				p += 2 + len;
			}
			data = app1.toByteArray();
		}
		try {
			return BasicDicomObject.fromBytes(data);
		} catch (IOException e) {
			// Wrapped so callers do not have to handle a checked exception.
			throw new UncheckedIOException(e);
		}
	}
}
