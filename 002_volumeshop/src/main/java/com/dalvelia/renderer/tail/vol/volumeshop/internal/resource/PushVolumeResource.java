package com.dalvelia.renderer.tail.vol.volumeshop.internal.resource;

import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.BrickChecker;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.ServerStream;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.VolumeShopCacheLogic;
import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.ScaleTo16Bit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.vecmath.Matrix4d;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the bricks of one volume to the VolumeShop server: one POST to
 * &lt;url&gt;/uploadresource?streamId=N per step, written through an UploadThread. The body is a JSON
 * header, the run-length list of the brick indexes (encodeRunLength), then the bricks: brickSize^3
 * little-endian 16-bit values each, x fastest, then y, then z, the data values scaled with the
 * volume's ScaleTo16Bit; voxels outside the volume are 0.
 * 
 * The visible bricks go first and then rendering may start; the rest follow in the background full
 * upload or when the volume is finished. BrickChecker sends each brick once. The upload that
 * completes the volume carries "cache": true when VolumeShopCacheLogic lets the server keep it.
 */
public class PushVolumeResource implements IVolumeResource
{
	/**
	 * The event id is looked up once and shared by all instances.
	 */
	protected static final int eventDataUpload = EventManager.getEventId("dataUpload");

	protected IVolume vol;
	protected String urlVolShop;
	protected int streamId;
	protected String cookieString;
	protected VolumeShopCacheLogic cacheLogic;
	protected int channel;
	protected String volKey;
	protected Matrix4d ref2reg;
	protected String processing;

	protected EventManager man = EventManager.getInstance();
	protected BrickChecker checker = new BrickChecker();
	/**
	 * finish() reads this without the instance lock while a synchronized upload runs, so it must
	 * be volatile.
	 */
	protected volatile UploadThread uploader;
	/**
	 * Volatile for the same reason. The upload loop checks it before each brick.
	 */
	protected volatile boolean stopped = false;
	/** notifyRenderingStart was called. */
	protected boolean renderingStarted = false;
	/** A background full upload was asked for; the handler then notifies the volume completion. */
	protected boolean fullUploadRequested = false;
	/** Every brick is on the server. */
	protected boolean completed = false;
	/**
	 * Counts across every upload of this resource, so progress is a share of all bricks of the
	 * volume.
	 */
	protected int uploadedBricks = 0;

	/**
	 * @param vol           volume to upload
	 * @param urlVolShop    server address
	 * @param streamId      stream on the server
	 * @param cookieString  session cookies
	 * @param cacheLogic    orders the channels and decides the caching
	 * @param channel       -1 single volume, 0 base, 1 superimposed
	 * @param volKey        name of the volume on the server
	 * @param ref2reg       registration of channel 1, else null
	 * @param volBase       base volume (its upload needs nothing of it)
	 * @param processing    volume processing of the display set (e.g. "3D_SMOOTHING"), may be null
	 */
	public PushVolumeResource(IVolume vol, String urlVolShop, int streamId, String cookieString, VolumeShopCacheLogic cacheLogic, int channel, String volKey, Matrix4d ref2reg, IVolume volBase, String processing)
	{
		this.vol = vol;
		this.urlVolShop = urlVolShop;
		this.streamId = streamId;
		this.cookieString = cookieString;
		this.cacheLogic = cacheLogic;
		this.channel = channel;
		this.volKey = volKey;
		this.ref2reg = ref2reg;
		this.processing = processing;
	}

	/**
	 * Run-length encodes ascending brick indexes: a little-endian int with the number of runs, then
	 * per run its first index and its length, little-endian ints. {3, 4, 5, 9} gives 2, 3, 3, 9, 1.
	 */
	public static byte[] encodeRunLength(int[] indexes)
	{
		// Indexes must be ascending for runs to merge. A duplicate or a step backwards starts a
		// new run. An empty array gives only a count of 0.
		List<int[]> runs = new ArrayList<int[]>();
		for (int i = 0; i < indexes.length; i++) {
			int[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
			if (last != null && last[0] + last[1] == indexes[i]) last[1]++;
			else runs.add(new int[] {indexes[i], 1});
		}
		// 4 bytes for the count plus 8 per run: two runs take 20 bytes.
		ByteBuffer buf = ByteBuffer.allocate(4 + 8 * runs.size()).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(runs.size());
		for (int[] run : runs) buf.putInt(run[0]).putInt(run[1]);
		return buf.array();
	}

	/**
	 * Uploads the bricks of the set not sent before (null = all available ones) and lets rendering
	 * start. Only the first call with a set returns true, asking for one background full upload.
	 */
	@Override
	public synchronized boolean handleBricksRequired(ServerStream primary, BitSet visibleBricks)
	{
		// After a stop or once every brick is sent, nothing is uploaded and no full upload is
		// asked for.
		if (stopped || completed) return false;
		// The first step and the full upload take their turn among the channels.
		boolean ordered = !renderingStarted || visibleBricks == null;
		if (ordered) cacheLogic.orderingWait(channel);
		// A null set means the bricks available right now. The checker drops indexes that were
		// already sent.
		upload(checker.getIndexes(visibleBricks != null ? visibleBricks : vol.getBrickIterator().getAvailability()));
		if (ordered) cacheLogic.orderingDone(channel, completed);
		startRendering(primary);
		// The full upload itself (null set) and any later call with a set return false, so only
		// one full upload is ever requested.
		if (visibleBricks == null || fullUploadRequested) return false;
		fullUploadRequested = true;
		return true;
	}

	/**
	 * The volume is loaded: uploads all bricks not sent yet. If no background full upload was asked
	 * for, the volume completion is notified here.
	 */
	@Override
	public synchronized void volumeFinished(ServerStream primary)
	{
		if (stopped) return;
		if (!completed) {
			IBrickIterator itr = vol.getBrickIterator();
			BitSet all = new BitSet();
			// Every brick index is used here, not only the available ones, because the volume is
			// finished.
			all.set(0, itr.getXBricks() * itr.getYBricks() * itr.getZBricks());
			cacheLogic.orderingWait(channel);
			upload(checker.getIndexes(all));
			cacheLogic.orderingDone(channel, completed);
		}
		// Starts rendering even when handleBricksRequired never ran.
		startRendering(primary);
		if (!fullUploadRequested) primary.notifyVolumeCompleted();
	}

	/**
	 * Stops uploading; a running upload drops the rest of its data.
	 */
	@Override
	public void finish()
	{
		// Not synchronized, so a stop does not wait for a running upload, which holds the instance
		// lock. The loop sees the flag at its next brick.
		stopped = true;
		// Read once into a local, because upload sets the field to null when it ends.
		UploadThread u = uploader;
		if (u != null) u.finish();
	}

	protected void startRendering(ServerStream primary)
	{
		// Rendering is started at most once per resource, and never after a stop.
		if (renderingStarted || stopped) return;
		renderingStarted = true;
		primary.notifyRenderingStart();
		// commands queued while rendering was not possible (size, view, transfer function) go once
		// every channel is up: a flush waits for the view stream, which opens only then
		if (primary.isRenderingPossible()) primary.flush();
	}

	/**
	 * Sends the bricks of the indexes in one POST; waits for the server's answer.
	 */
	protected void upload(int[] indexes)
	{
		IBrickIterator itr = vol.getBrickIterator();
		int xBricks = itr.getXBricks(), yBricks = itr.getYBricks();
		int total = xBricks * yBricks * itr.getZBricks();
		BitSet all = new BitSet();
		all.set(0, total);
		// Set before the bricks are sent, so the upload with the last bricks already sees it and
		// sends "cache" (see the class comment). It is updated even when nothing is left to send.
		completed = checker.allUploaded(all);
		if (indexes.length == 0 || stopped) return;

		int bs = itr.getBrickSize();
		JSONObject json = new JSONObject();
		json.put("name", volKey);
		json.put("xSize", vol.getXSize());
		json.put("ySize", vol.getYSize());
		json.put("zSize", vol.getZSize());
		json.put("type", "volume-ushort1");
		json.put("xBrickSize", bs);
		json.put("yBrickSize", bs);
		json.put("zBrickSize", bs);
		json.put("channel", channel);
		// doCache is consulted only for the upload that completes the volume.
		json.put("cache", completed && cacheLogic.doCache(true));
		json.put("processing", processing);
		if (ref2reg != null) {
			JSONArray m = new JSONArray();
			for (int r = 0; r < 4; r++)
				for (int c = 0; c < 4; c++) m.put(ref2reg.getElement(r, c));
			json.put("registration", m);
		}
		System.out.println("{" + man.getSessionId() + "} [" + streamId + "] Volume upload " + indexes.length + " bricks, channel " + channel);

		// A new thread per upload. The field lets finish() reach it.
		UploadThread u = uploader = new UploadThread(urlVolShop + "/uploadresource?streamId=" + streamId, cookieString, false);
		u.start();
		// The order of the writes is the body format: header, run list, then the bricks.
		u.write(json.toString().getBytes());
		u.write(encodeRunLength(indexes));

		ScaleTo16Bit scale = vol.getScalingTo16bit();
		// The offset is lowered by one. With offset -1024 and scale 1, data -1024 becomes 1 and
		// data 0 becomes 1025. Values below offset - 1 clamp to 0.
		double offset = scale.getOffset() - 1, factor = scale.getScale();
		IValueTrafo valTra = vol.getValueTrafo();
		ByteBuffer brick = ByteBuffer.allocate(bs * bs * bs * 2).order(ByteOrder.LITTLE_ENDIAN);
		// A stop leaves the remaining bricks out, but the upload is still ended.
		for (int i = 0; i < indexes.length && !stopped; i++) {
			// index = x + xBricks * (y + yBricks * z). With xBricks 4 and yBricks 3, index 17 is
			// brick (1, 1, 1), whose origin is (bs, bs, bs).
			int x0 = indexes[i] % xBricks * bs, y0 = indexes[i] / xBricks % yBricks * bs, z0 = indexes[i] / (xBricks * yBricks) * bs;
			// The buffer is reused for every brick. All bs^3 shorts are written each time, so
			// array() always holds exactly one full brick.
			brick.clear();
			for (int z = z0; z < z0 + bs; z++)
				for (int y = y0; y < y0 + bs; y++)
					for (int x = x0; x < x0 + bs; x++) {
						int v = 0;
						if (x < vol.getXSize() && y < vol.getYSize() && z < vol.getZSize())
							v = (int) Math.max(0, Math.min(65535, (valTra.st2da(vol.getStoredValue(x, y, z)) - offset) * factor));
						brick.putShort((short) v);
					}
			u.write(brick.array());
			uploadedBricks++;

			IEvent e = man.createEvent(eventDataUpload);
			// The fraction of all bricks sent so far, from 0 to 1.
			e.setPayload(Double.valueOf((double) uploadedBricks / total));
			e.setDiscardInfo(EventDiscardInfo.Progress);
			e.setDestination(null, vol.getEventPath());
			e.sendAsync();
		}
		u.end();
		// Cleared once the upload has ended, so finish() no longer reaches a finished thread.
		uploader = null;
	}
}
