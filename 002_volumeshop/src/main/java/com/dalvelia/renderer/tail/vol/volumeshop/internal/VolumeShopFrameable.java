package com.dalvelia.renderer.tail.vol.volumeshop.internal;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.BlendingFactory;
import com.dalvelia.renderer.Frameable;
import com.dalvelia.renderer.IBlendingDescr;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.sc.ExifCompressor;
import com.dalvelia.renderer.tail.vol.volumeshop.VolumeShopRenderer;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.sc.SecondaryReCapture;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.cropping.CroppingBox;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

/**
 * VolumeShop implementation to capture key-frame animations.
 */
public class VolumeShopFrameable extends Frameable
{

	protected final static int eventSecondaryCapture = EventManager.getEventId("secondaryCapture");

	protected VolumeShopRenderer volRen;
	protected EventManager man;
	protected List<RendererStateVolumeShop> keyFrames;
	protected RendererStateVolumeShop renState;

	public VolumeShopFrameable(VolumeShopRenderer volRen, int width,
			int height)
	{
		super(width, height);
		man=EventManager.getInstance();
		keyFrames=new ArrayList<RendererStateVolumeShop>();
		this.volRen=volRen;
		// Works on a clone so blending key frames never alters the renderer's live state.
		renState = ((RendererStateVolumeShop)volRen.getRendererState()).clone();//create a copy state for blending
		renState.getTrafoStack().resizeDisplay(width, height);
		renState.getTrafoStack().getDisplayToData();

	}




	/**
	 * Captures a renderstate from the server via a secondary capture event.
	 * @param params Session parameters of the server.
	 * @param compression The compression.
	 * @param tfScaled The collocated tf.
	 * @param factor The linear interpolation factor between frame and next.
	 * @return The parameters of the rendered frame.
	 * @throws Exception
	 */
	protected Map<String, Object> captureRenderState(Map<String, Object> params, String compression, JSONObject tfScaled, double factor) throws Exception {
		params.put("compression", compression);
		params.put("rendition", null);
		params.put("size", new int[] {width, height});
		params.put("tStack", renState.getTrafoStack());
		CroppingBox cp = renState.getCroppingBox();
		params.put("cropping", new double[] {cp.getXFrom(), cp.getYFrom(), cp.getZFrom(),
				cp.getXTo(), cp.getYTo(), cp.getZTo()});
		params.put("tf", tfScaled);
		params.put("hybrid", renState.getHybridWeight());


		IEventHandlerProvider<VolumeShopRenderer> prov = EventManager.createEventHandlerProvider(volRen);
		//secondary render
		IEvent sc = man.createEvent(eventSecondaryCapture);
		sc.setDestination(prov, null);
		sc.setPayload(params);
		IResultInfo info = sc.sendSync();

		// Only the result under "ren0" is returned.
		return (Map<String, Object>) info.get("ren0");
	}

	@Override
	public Map<String, Object> captureFrame(double time) throws Exception {

		// The integer part of time selects the key frame, so time must lie in 0..size-1; the last
		// frame blends with itself.
		RendererStateVolumeShop prev = keyFrames.get((int) time);
		RendererStateVolumeShop next = (int) time < keyFrames.size() - 1 ? keyFrames.get((int) time + 1)
				: prev;
		RendererState prevPrev = null;
		RendererState nextNext = null;
		if (time >= 1) {
			prevPrev = keyFrames.get((int) time - 1);
		}
		if ((int) time + 2 < keyFrames.size()) {
			nextNext = keyFrames.get((int) time + 2);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// Fractional part, e.g. time 2.3 blends frames 2 and 3 with factor 0.3.
		double factor = time - (int) time;

		//first do what all renderers do: blend state
		IBlendingDescr bdscr = BlendingFactory.getInstance().findBlender(prev.getRenderMode(), next.getRenderMode());
		renState.blend(prev, next, prevPrev, nextNext, factor, bdscr);
		params.put("renState", renState);

		// if server supports blending, do the blending on the server
		if (bdscr != null) {
			params.put("RenderingMode", bdscr.getMode());
			if ("Hybrid".equals(bdscr.getMode())) {
				boolean reverseBlending = "MIP".equals(bdscr.getPrev()) ||
						"Hybrid".equals(bdscr.getPrev()) && "DVR".equals(bdscr.getNext());
				// Without a Hybrid end the weight sweeps from -1 to 1 (reversed: 1 to -1), e.g.
				// factor 0.5 gives 0.
				double range = 2 * (reverseBlending ? -1 : 1);
				double offset = -1 * (reverseBlending ? -1 : 1);

				// A Hybrid end replaces the sweep end with its own weight, e.g. prev weight 0.2
				// going forward gives 0.2 + 0.8*factor.
				if ("Hybrid".equals(prev.getRenderMode())) {
					offset = prev.getHybridWeight();
					range = (reverseBlending ? -1 : 1) - prev.getHybridWeight();
				} else if ("Hybrid".equals(next.getRenderMode())) {
					offset = reverseBlending ? 1 : -1;
					range = next.getHybridWeight() + (reverseBlending ? -1 : 1);
				}
				double hybridWeight = range * factor + offset;
				renState.setHybridWeight(hybridWeight);
			}
			return captureRenderState(params, getCompression(), renState.getTf(), factor);
		}
		//if the server does not support blending but both images are in same mode,
		//ask the server to interpolate only the TF information
		else if (prev.getRenderMode().equals(next.getRenderMode())) {
			params.put("RenderingMode", prev.getRenderMode());
			return captureRenderState(params, getCompression(), renState.getTf(), factor);
		}
		//last do it stupidly: when using different modes one must fallback to image blending here
		else {
			//get the images with different modes
			DicomObject pers = null;
			String compr = "jpg";
			// Only at an exact key frame with jpeg-exif output is the server asked for the DICOM
			// object, which is then embedded in the blended image.
			if (factor == 0 && getCompression().equals("jpeg-exif")) {
				compr = getCompression();
				params.put("dcm-setlive", null);
			}
			params.put("RenderingMode", prev.getRenderMode());
			// Both images are fetched raw as packed RGB, 3 bytes per pixel, and must match
			// width*height.
			byte[] jpgprev = (byte[]) captureRenderState(params, "raw", prev.getTf(), factor)
					.get("rendition");
			if (factor == 0 && getCompression().equals("jpeg-exif")) {
				pers = (DicomObject) params.get("dcm-setlive");
				params.remove("dcm-setlive");
			}
			params.put("RenderingMode", next.getRenderMode());
			byte[] jpgnext = (byte[]) captureRenderState(params, "raw", next.getTf(), factor)
					.get("rendition");

			//blend here
			int[] jpgblend = new int[jpgprev.length / 3];
			for (int i = 0; i < jpgblend.length; i++) {
				// Per-channel linear blend, e.g. 100 and 200 at factor 0.25 give 125.
				final int r = (int) ((1 - factor) * (jpgprev[i * 3] & 0xFF) + (factor)
						* ((jpgnext[i * 3] & 0xFF)));
				final int g = (int) ((1 - factor) * (jpgprev[i * 3 + 1] & 0xFF) + (factor)
						* ((jpgnext[i * 3 + 1] & 0xFF)));
				final int b = (int) ((1 - factor) * (jpgprev[i * 3 + 2] & 0xFF) + (factor)
						* ((jpgnext[i * 3 + 2] & 0xFF)));

				jpgblend[i] = ((r << 16) & 0x00FF0000) | ((g << 8) & 0x0000FF00)
						| (b & 0x000000FF);
			}

			//raw data to jpg
			BufferedImage scImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			scImg.setRGB(0, 0, width, height, jpgblend, 0, width);
			//compress the rendered jpg
			byte[] jpgCompressed = ExifCompressor.compressData(compr, scImg, pers);
			params.put("compression", getCompression());
			params.put("RenderingMode", "blending " + prev.getRenderMode() + " to " + next.getRenderMode());
			// The blended image matches neither key frame's TF, so none is reported.
			params.put("tf", null);//no (current) tf is covered here, just the ancient one,)
			params.put("rendition", jpgCompressed);
			return params;
		}
	}

	@Override
	public void addKeyFrame(DicomObject obj) {
		RendererStateVolumeShop ref = ((RendererStateVolumeShop)volRen.getRendererState()).clone();
		TrafoStack tStack = ref.getTrafoStack();
		tStack.resizeDisplay(width, height);
		tStack.getDataToDisplay();
		// Applies the captured DICOM state onto the clone before it is stored as a key frame.
		new SecondaryReCapture(ref,null).recapture(obj, null, 0);
		keyFrames.add(ref);
	}





}
