package com.dalvelia.renderer.tail.vol.volumeshop.internal.masks;

import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.ServerStream;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.InitMaskCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.resource.PushVolumeResource;
import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.ILabelBrick;
import com.dalvelia.seg.ILabelBrickIterator;
import com.dalvelia.seg.ILabelMapping;
import com.dalvelia.seg.ILabelMask;
import com.dalvelia.seg.IMask;
import com.dalvelia.seg.ISmoothMask;
import com.dalvelia.seg.LabelMaskFactory;
import com.dalvelia.utils.stream.AccessibleByteArrayOutputStream;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles mask upload to the volume shop server.
 */
public class UploadMaskHandler {
	/** master volume */
	protected IVolume vol;
	/** primary super sampling volume */
	protected IVolume volSup;
	/** the volume key on the volume shop server */
	protected String volKey;	
	/** server. */
	protected String urlVolShop;
	/** server stream id */
	protected int streamId;
	/** pass the cookie. */
	protected String cookieString;
	/** thread used for upload */	
	protected UploadMasksThread uploader;
	/** stats - uploaded bricks. */
	protected int progrUploadedBricks = 0;			
	/** maps mask id -> mask label */
	protected Map<String,Integer> idToChannelLookup = new HashMap<String,Integer>();	
	/** enabled masks of the last upload. */
	protected List<IMask> uploadedMasks = new ArrayList<IMask>();
	
	/**
	 * ctor
	 * @param vol master volume
	 * @param volSup primary super sampling volume
	 * @param urlVolShop server volshop
	 * @param streamId server stream id
	 * @param cookieString passed cookie
	 * @param volKey volume key on the server
	 */
	public UploadMaskHandler(IVolume vol, IVolume volSup, String urlVolShop, int streamId, String cookieString, String volKey) {
		this.vol = vol;
		this.volSup = volSup;
		this.urlVolShop = urlVolShop;
		this.streamId = streamId;
		this.cookieString = cookieString;
		this.volKey = volKey;
	}
	
	/**
	 * inits the channel stream
	 * @param primary control plane server stream
	 */
	public void init(ServerStream primary) {
		primary.addCommand(new InitMaskCmd(volKey), true);
	}
	
	/** 
	 * returns the corresponding mask channel or -1, if not loaded.
	 * @param mask source mask
	 * @return channel or -1
	 */
	public byte getChannelForMask(IMask mask) {
		// Unknown ids and masks not in the last upload both give -1; a label above 127 wraps to a
		// negative byte.
		Integer ret = idToChannelLookup.get(mask.getId());
		if (ret == null) {
			return -1;
		}
		return ret.byteValue();
	}
	
	/**
	 * Returns the number of channels occupied by the masks and volumes on server side. 
	 * @return number of channels
	 */
	public int getChannels() {
		// The extra one or two channels are the volumes themselves, so with a super sampling
		// volume and three masks this returns 5.
		return idToChannelLookup.size() + 
				(volSup != null ? 2 : 1); // counting sub channel
	}
	
	/**
	 * Returns a list of all uploaded low res masks.
	 * @return enabled masks with geometry information
	 */
	public List<IMask> getUploadedMasks() {
		return uploadedMasks;
	}
	
	/**
	 * Creates the combined label mask set from all subsets and uploads it.
	 */
	public synchronized void updateMasks() {
		List<ISmoothMask> sMasks = (List<ISmoothMask>)vol.getAddOn("smoothmasks");
		List<IBitMask> bMasks = (List<IBitMask>)vol.getAddOn("bitmasks");
		// Nothing is uploaded when neither mask list exists, and the previous lookup and uploaded
		// list are kept as they were.
		if (bMasks == null &&
			sMasks == null) {
			return;
		}
		
		int volCount = volSup != null ? 2 : 1;
		ILabelMask labelMask = new LabelMaskFactory().createLabelMask(volCount, bMasks, sMasks);
		
		// The lookup is rebuilt from scratch on each upload, so ids of removed masks stop
		// resolving.
		idToChannelLookup.clear();
		List<ILabelMapping> mapping = labelMask.getMapping();
		for (int i = 0; i < mapping.size(); i++) {
			idToChannelLookup.put(mapping.get(i).getId(), new Integer(mapping.get(i).getLabel()));
		}
		
		uploadedMasks.clear();
		if (sMasks != null) {
			for (int i = 0; i < sMasks.size(); i++) {
				if (sMasks.get(i).getProperties().isEnabled()) {
					uploadedMasks.add(sMasks.get(i));
				}
			}
		}
		if (bMasks != null) {
			for (int i = 0; i < bMasks.size(); i++) {
				if (bMasks.get(i).getProperties().isEnabled()) {
					uploadedMasks.add(bMasks.get(i));
				}
			}			
		}
		// Open, fill and close must run in this order: the header goes first, then the brick index
		// list, then the bricks. A failed upload leaves no mask on the server: the lookup is
		// cleared, so the next update uploads again, and the caller learns of it.
		openStream();
		fillStream(labelMask);
		if (!closeStream()) {
			idToChannelLookup.clear();
			throw new IllegalStateException("Mask upload failed");
		}
	}
	
	/**
	 * opens the upload stream for 8 bit mask
	 */
	protected void openStream() {
		progrUploadedBricks = 0;
		
		IBrickIterator brickItr = vol.getBrickIterator();
		try {
			JSONObject json = new JSONObject();
			
			// The header describes an 8 bit volume of the same size and brick size as the master
			// volume.
			json.put("name", volKey + "_Label");
			
			json.put("xSize", vol.getXSize());
			json.put("ySize", vol.getYSize());
			json.put("zSize", vol.getZSize());
	
			json.put("type", "volume-uchar1"); // 8bit!
			
			json.put("xBrickSize", brickItr.getBrickSize());
			json.put("yBrickSize", brickItr.getBrickSize());
			json.put("zBrickSize", brickItr.getBrickSize());
			
			json.put("compression", "rle");
			
			String jsonMessage = json.toString();
			URL url = new URL(this.urlVolShop + "/uploadresource?streamId=" + streamId);
					
			uploader = new UploadMasksThread(url.toString(), cookieString);
			uploader.start();
			// This write blocks until the HTTP client has started sending the request body.
			uploader.write(jsonMessage.getBytes());	
		} catch (Throwable th) {
			th.printStackTrace();
			// no upload to fill: the caller learns of it
			throw new IllegalStateException("Mask upload not opened", th);
		}		
	}	
	
	/**
	 * Writes the run length encoded brick indexes and the visible bricks
	 * to the upload stream.
	 * @param labelMask 	source of the uploaded bricks
	 */
	protected void fillStream(ILabelMask labelMask) {
		ILabelBrickIterator bItr = labelMask.getVisibleBrickIterator();
		int[] indexesToUpload = bItr.getIndexes();
		System.out.println("{" + EventManager.getInstance().getSessionId() + "} " + "Mask upload " + indexesToUpload.length + " bricks.");
		AccessibleByteArrayOutputStream bout = null;
		try {
			IBrickIterator brickItr = vol.getBrickIterator();
			// The brick indexes are sent run length encoded before any brick data, so the server
			// knows which bricks follow.
			byte[] runlength = PushVolumeResource.encodeRunLength(indexesToUpload);
			uploader.write(runlength);
			
			// The buffer holds one brick at most: a two byte marker plus the label bytes.
			bout = new AccessibleByteArrayOutputStream(IBitMaskBrick.BrickTotal + 2);
			byte[] countFull = {(byte) 0xFF, (byte) 0x7f}; 
			byte[] countEscape = {(byte) 0xFF, (byte) 0xFF};
		
			for (int i = 0; i < indexesToUpload.length; i++) {					
				ILabelBrick brick = bItr.getBrick(indexesToUpload[i]);
				bout.reset();
				// Type 2 is a brick filled with one label; it goes out as the 0xFF7F marker and a
				// single label.
				if(brick.getType() == 2) {
					// full brick - short cut 0xFF7f
					bout.write(countFull);
					bout.write(brick.getLabel());
				} else {
					// normal brick - escape sequence followed by all labels
					bout.write(countEscape);
					bout.write(brick.getLabels());						
				}				
				uploader.write(bout.getBuffer(), 0, bout.length());
				progrUploadedBricks++;
			}
			// Logs the uploaded brick count against the total bricks of the master volume.
			System.out.println("{" + EventManager.getInstance().getSessionId() + "} " + " [" + streamId + "] " + progrUploadedBricks + " / " + brickItr.getXBricks() * brickItr.getYBricks() * brickItr.getZBricks());				
		} catch (Throwable th) {
			th.printStackTrace();
			// The upload is cut off rather than ended as if complete, and fails.
			uploader.entity.io = new IOException("Mask upload incomplete", th);
		} finally {
			try {
				bout.close();
			} catch (Exception e) {				
			}
		}
	}

	/**
	 * closes the upload stream.
	 * @return true if okay
	 */
	protected boolean closeStream() {
		System.out.println("{" + EventManager.getInstance().getSessionId() + "} " + "Mask upload closeStream.");
		try {
			// Blocks for up to 20 seconds waiting for the server response; false when the upload
			// failed or no response came (the uploader then still holds its entity).
			uploader.end();
			boolean ok = uploader.entity == null;
			uploader = null;						
			return ok;
		} catch (Throwable th) {
			th.printStackTrace();
			return false;
		}
	}
}
