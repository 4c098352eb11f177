/*
 * Produces a secondary-capture image by driving an external renderer over a command stream and
 * post-processing the reply. captureRendition turns the request parameters into commands queued on
 * the ServerStream, places the repaint after all state commands, then flushes and polls the stream
 * into the shared OfflineImageBuffer before encoding by the requested compression.
 * captureSetLiveDicomHeader builds a DICOM header whose geometry comes from the display-to-patient
 * transform and whose private tags hold cropping, transfer functions and hybrid weight. The
 * "jpeg-exif" path embeds that header in the JPEG, and SecondaryReCapture reads the same tag
 * layout back.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.sc;

import com.dalvelia.renderer.img.sc.PixelSecondaryCapture;
import com.dalvelia.renderer.sc.ExifCompressor;
import com.dalvelia.renderer.tail.vol.volumeshop.VolumeShopRenderer;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.RendererStateVolumeShop;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.ServerStream;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.VolumeShopUnavailableException;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.BackgroundColorCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.CroppingBoxCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.HybridWeightCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.MatrixProperty;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.RepaintCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.SizeProperty;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.TFChannelCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.TFCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.UseCroppingBox;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.UseTransformationProperty;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.masks.AvailableMaskHandler;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.masks.UploadMaskHandler;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.cropping.CroppingBox;
import com.dalvelia.utils.codec.ImageCodecs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class allows to create a pixel-based DICOM-Secondary-Capture
 * image based on the available renderer image.
 */

public class SecondaryCapture extends PixelSecondaryCapture {

	/**
	 * A null stream makes captureRendition throw VolumeShopUnavailableException before anything is
	 * queued.
	 */
	protected ServerStream secondary;
	/**
	 * vol supplies the z-scale and voxel sizes used in the matrices and cropping; volSup's
	 * instances are added to the header references.
	 */
	protected IVolume vol, volSup;
	/**
	 * Filled by secondary.getRendition and read back by every encoding branch.
	 */
	protected OfflineImageBuffer buffer;
	/**
	 * Only used to fetch the live renderer state when params carries no "renState".
	 */
	protected VolumeShopRenderer vRen;

	public SecondaryCapture(ServerStream secondary, IVolume vol, IVolume volSup, OfflineImageBuffer buffer, VolumeShopRenderer vRen) {
		super();
		this.secondary = secondary;
		this.vol = vol;
		this.volSup = volSup;
		this.buffer = buffer;
		this.vRen = vRen;
	}

	/**
	 * Requires "tStack", "size", "backgroundcolor", "tf" and "cropping" in params;
	 * "backgroundcolor" is unboxed, so a missing value throws. Returns null when the stream stops
	 * while polling or when encoding throws.
	 */
	protected byte[] captureRendition(Map<String, Object> params) throws Exception {
		if (secondary == null) throw new VolumeShopUnavailableException();
		TrafoStack tStackSecondary = (TrafoStack) params.get("tStack");
		int[] size = (int[]) params.get("size");
		int scWidth = size[0];
		int scHeight = size[1];
		// Supersampling enlarges the render, e.g. 400x300 with factor 2 renders 800x600, which
		// buffer.getRendition later divides back to 400x300.
		Integer superSampling = (Integer) params.get("supersampling");
		if (superSampling != null) {
			scWidth *= superSampling;
			scHeight *= superSampling;
		}
		// The stack is resized to the render size so the viewing matrix taken at the SizeProperty
		// step matches the requested pixels.
		tStackSecondary.resizeDisplay(scWidth, scHeight);

		secondary.addCommand(new UseTransformationProperty(true));
		Matrix4d v = new Matrix4d();
		v.setIdentity();
		// The z-scale goes into this model matrix; the viewing transformation sent afterwards has
		// it removed by removeZScale.
		v.m22 = vol.getZScale();
		secondary.addCommand(new MatrixProperty("Transformation", v));

		Matrix4d m = new Matrix4d();
		m.setIdentity();
		// Maps pixels to the range -1..1: x' = 2x/w - 1 and y' = 1 - 2y/h, so with w=800 x=0 gives
		// -1 and x=800 gives 1, and y is flipped.
		m.m00 = 2/(double)scWidth;
		m.m11 = -2/(double)scHeight;
		// Depth is scaled by the inverse of 1024 times the voxel diagonal, e.g. 512x512x300 gives
		// a diagonal of about 783.8.
		m.m22 = 1/(1024*Math.sqrt((double)vol.getXSize()*vol.getXSize()+vol.getYSize()*vol.getYSize()+vol.getZSize()*vol.getZSize()));
		m.m03 = -1;
		m.m13 = 1;
		m.m23 = 0;
		secondary.addCommand(new MatrixProperty("Projection Transformation", m));
		secondary.addCommand(new SizeProperty(scWidth, scHeight));
		secondary.addCommand(new MatrixProperty("Viewing Transformation", VolumeShopRenderer.removeZScale(new Matrix4d(tStackSecondary.getDataToDisplay()), vol)));
		boolean hybridRenderer = "Hybrid".equals((String)params.get("RenderingMode"));
		if (hybridRenderer) {
			secondary.addCommand(new HybridWeightCmd((Double) params.get("hybrid")));
		}
		int bgndc = (Integer) params.get("backgroundcolor");
		// Packed 0xRRGGBB split into channels, e.g. 0x204080 gives 0x20, 0x40, 0x80, with alpha
		// fixed at 0xFF.
		secondary.addCommand(new BackgroundColorCmd((bgndc >> 16) & 0xFF, (bgndc >> 8) & 0xFF, bgndc & 0xFF, 0xFF));
		// With a second transfer function two channels are declared and "tf" goes to index 0 and
		// "tfSup" to index 1; otherwise one TF command without an index is sent.
		if (params.get("tfSup") != null) {
			secondary.addCommand(new TFChannelCmd(2));
			secondary.addCommand(new TFCmd(secondary.getResolver(), (JSONObject) params.get("tf"), 0));
			secondary.addCommand(new TFCmd(secondary.getResolver(), (JSONObject) params.get("tfSup"), 1));
		} else {
			secondary.addCommand(new TFCmd(secondary.getResolver(), (JSONObject) params.get("tf")));
		}
		double[] cr = (double[]) params.get("cropping");
		secondary.addCommand(new UseCroppingBox(true));
		// Only the third and sixth values are multiplied by the z-scale, matching the scale placed
		// in the model matrix.
		secondary.addCommand(new CroppingBoxCmd(cr[0], cr[1], cr[2]*vol.getZScale(), cr[3], cr[4], cr[5]*vol.getZScale()));
		@SuppressWarnings("unchecked")
		Set<String> availableMasks = (Set<String>) params.get("masks");
		// Masks are processed only for a non-null, non-empty set; the handler is initialised with
		// both volumes, the stream and the upload handler before the three update calls, which
		// reuse the channel-0 "tf".
		if (availableMasks != null && !availableMasks.isEmpty()) {
			AvailableMaskHandler handler = new AvailableMaskHandler();
			handler.init(vol, volSup, secondary, (UploadMaskHandler) params.get("uploadHandler"));
			handler.notifySizeSet(false); handler.updateMaskTFs((JSONObject)params.get("tf"), false);
			handler.updateMaskAvailable(availableMasks, false);
		}
		secondary.addCommand(new RepaintCmd());
		int retry = 10; // number of rounds to execute the commands once. Prevent possible infinite loop
		boolean resp = false; // return value to be re-used
		// Each round flushes pending commands and asks for a rendition into buffer. The loop stops
		// on success or after 10 rounds, and it returns null at once if the stream is stopped;
		// after 10 failed rounds encoding continues with whatever buffer holds.
		while (retry>0 && !resp) {
			secondary.flushUnSynced();
			resp = secondary.getRendition(buffer); // jpeg dicomized buffer
			retry--;
			if (secondary.isStopped()) return null; // in case the renderer is stopped get out immediately
		}
		String compression = (String) params.get("compression");
		try {
			// Without supersampling the received bytes are returned as is; with it they are
			// decoded, shrunk and re-encoded in the given format.
			if ("jpg".equals(compression) || "jpeg".equals(compression)) {
				return getJpeg(superSampling, compression);
			} else if ("jpeg-exif".equals(compression)) {
				// The DICOM header is serialized first and later embedded as APP1 segments
				// (marker 225) in the JPEG.
				byte[] content = ExifCompressor.captureDicomBuffer(captureSetLiveDicomHeader(params, new BasicDicomObject()));
				// The image is built with the fixed format name "jpeg", so "jpeg-exif" itself
				// never reaches ImageIO.
				byte[] jpegImage = getJpeg(superSampling, "jpeg");
				ImageReader reader = ImageCodecs.getImageReaderJpeg();
				ByteArrayInputStream input = new ByteArrayInputStream(jpegImage);
				ImageInputStream iinput = ImageIO.createImageInputStream(input);
				reader.setInput(iinput);
				IIOImage image = reader.readAll(0, reader.getDefaultReadParam());
				IIOMetadata metaData = reader.getImageMetadata(0);
				// The tree is taken in the reader's first listed metadata format and searched for
				// its first markerSequence node, where the extra segments are appended.
				String metaDataFormatName = metaData.getMetadataFormatNames()[0];
				IIOMetadataNode root = (IIOMetadataNode)metaData.getAsTree(metaDataFormatName);
				NodeList markerSeqs = root.getElementsByTagName("markerSequence");
				Node markerSeq = markerSeqs.item(0);
				//append a new node to markerSeq per APP1 segment the header needs
				//we'll use a unknown marker tag
				ExifCompressor.appendApp1(markerSeq, content);
				// The writer is the one ImageIO pairs with the reader, so it accepts the same
				// native metadata tree.
				ImageWriter writer = ImageIO.getImageWriter(reader);
				if (writer == null) {
					System.out.println("ERROR! no suitable writer found!");
					// print available imageReaders and imageWriters
					Iterator<ImageReader> readerItr2 = ImageIO.getImageReadersByFormatName("jpeg");
					while (readerItr2.hasNext()) System.out.println("avail reader: "+readerItr2.next());
					Iterator<ImageWriter> writerItr2 = ImageIO.getImageWritersByFormatName("jpeg");
					while (writerItr2.hasNext()) System.out.println("avail writer: "+writerItr2.next());
					// print existing reader and writer
					System.out.println("image reader: "+reader);
					System.out.println("image writer: "+writer);
				}
				// Default metadata for the reader's first image type is overwritten with the
				// modified tree; if setFromTree throws, the error is printed and the defaults are
				// kept.
				IIOMetadata metaDataW = writer.getDefaultImageMetadata(reader.getImageTypes(0).next(), writer.getDefaultWriteParam());
				//set new Meta data to Writer
				try {metaDataW.setFromTree(metaDataFormatName, root);} catch(Exception e) {e.printStackTrace();}

				// Attaching the merged metadata makes writer.write emit the appended segments with
				// the pixels.
				image.setMetadata(metaDataW);

				ByteArrayOutputStream output = new ByteArrayOutputStream();
				ImageOutputStream ioutput = ImageIO.createImageOutputStream(output);
				writer.setOutput(ioutput);
				writer.write(image);
				// Closing writes out what the image stream still caches; the codecs are released.
				ioutput.close(); iinput.close(); writer.dispose(); reader.dispose();
				return output.toByteArray();
			} else {
				// Every other value, including "raw", is decoded and resampled, using factor 1
				// when no supersampling was requested.
				int sampling = (superSampling!=null)?superSampling:1;
				return buffer.getRendition(sampling, compression);
			}
		} catch (Exception io) {
			io.printStackTrace();
		}
		return null;
	}
	/**
	 * With no supersampling the renderer's bytes are returned untouched; otherwise they pass
	 * through the decode-and-scale path.
	 */
	protected byte[] getJpeg(Integer superSampling, String compression) {
		if (superSampling == null) {
			return buffer.getRendition();
		} else {
			int sampling = (superSampling!=null)?superSampling:1;
			return buffer.getRendition(sampling, compression);
		}
	}
	/**
	 * Fills geometry from the display-to-patient transform and stores renderer state in DALVELIA
	 * private tags so SecondaryReCapture can restore the view.
	 */
	protected DicomObject captureSetLiveDicomHeader(Map<String, Object> params, DicomObject sc) {
		// The ImageType fourth value is the rendering mode from params.
		sc.putString(Tag.TransferSyntaxUID, VR.UI, UID.ImplicitVRLittleEndian);
		sc.putStrings(Tag.ImageType, VR.CS, new String[] {"DERIVED", "SECONDARY", "VOL",(String) params.get("RenderingMode")});
		sc.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
		// Instances from params are referenced first, then those of the supplementary volume when
		// one exists.
		handleReferencedInstances(sc, (List) params.get("instances"));
		if (volSup != null) handleReferencedInstances(sc, volSup.getInstances());
		TrafoStack tStack = (TrafoStack) params.get("tStack");
		Matrix4d di2pa = tStack.getDisplayToPatient();
		// The display origin mapped to patient space becomes ImagePositionPatient.
		Point3d orig = new Point3d(0,0,0); di2pa.transform(orig);
		sc.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] {orig.x, orig.y, orig.z});
		// Transforming a Vector3d with Matrix4d ignores translation, so these are the pure row and
		// column directions, normalised for ImageOrientationPatient.
		Vector3d row = new Vector3d(1,0,0); di2pa.transform(row); row.normalize();
		Vector3d col = new Vector3d(0,1,0); di2pa.transform(col); col.normalize();
		sc.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] {row.x, row.y, row.z, col.x, col.y, col.z});
		// Spacing is the patient-space distance covered by one display pixel, e.g. if pixel (1,0)
		// lands 0.5 mm from the origin, the row value is 0.5.
		Point3d rowStep = new Point3d(1,0,0); di2pa.transform(rowStep);
		Point3d colStep = new Point3d(0,1,0); di2pa.transform(colStep);
		double rowMM = Math.abs(rowStep.distance(orig));
		double colMM = Math.abs(colStep.distance(orig));
		sc.putDoubles(Tag.PixelSpacing, VR.DS, new double[] {rowMM, colMM});
		// Rows and Columns follow the stack's current display height and width.
		sc.putInt(Tag.Rows, VR.US, tStack.getDispHeight());
		sc.putInt(Tag.Columns, VR.US, tStack.getDispWidth());

		// Reserves the DALVELIA private creator and keeps only the group plus block byte; elements
		// are then ORed in, e.g. 0x11 cropping, 0x21 hybrid weight.
		int pGroup = 0xffffff00 & sc.resolveTag(0x00930011, "DALVELIA", true);
		// A state passed in params wins; otherwise the renderer's live state is used.
		RendererStateVolumeShop renState = (RendererStateVolumeShop) params.get("renState");
		if (renState == null)
			renState = (RendererStateVolumeShop) vRen.getRendererState();
		CroppingBox box = renState.getCroppingBox();
		// Stored as Left, Anterior, Head, Right, Posterior, Feet, the order SecondaryReCapture
		// reads back.
		double [] cropping = new double[] {box.getPlane("Left").getRelative(),
				box.getPlane("Anterior").getRelative(),
				box.getPlane("Head").getRelative(),
				box.getPlane("Right").getRelative(),
				box.getPlane("Posterior").getRelative(),
				box.getPlane("Feet").getRelative()};
		sc.putDoubles(pGroup | 0x11, VR.FD, cropping);

		handleTF(sc, pGroup, renState.getTf());
		if (renState.getTfSup() != null) {
			// The supplementary TF goes into a new item of a private sequence, reusing the
			// sequence if it exists; the item resolves its own private block.
			DicomElement el = sc.get(sc.resolveTag(0x00930040, "DALVELIA"));
			if (el == null) el = sc.putSequence(sc.resolveTag(0x00930040, "DALVELIA", true));
			DicomObject layer = el.addDicomObject(new BasicDicomObject());
			int lGroup = 0xffffff00 & layer.resolveTag(0x00930011, "DALVELIA", true);
			handleTF(layer, lGroup, renState.getTfSup());
		}
		// The hybrid weight is written only in Hybrid mode, so readers must treat it as optional.
		if ("Hybrid".equals((String)params.get("RenderingMode"))) {
			sc.putDouble(pGroup | 0x21, VR.FD, renState.getHybridWeight());
		}
		return sc;
	}
}
