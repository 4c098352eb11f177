package com.dalvelia.renderer.vol;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Volume of a sorted series of single-frame instances. Stored values are the pixel values as
 * unsigned numbers of BitsStored bits (signed pixels shifted by half the range); they are kept in
 * one array, the bricks only record availability and maxima. Made by VolumeUtil.
 */
public class Volume implements IVolume, IBrickIterator, IValueTrafo
{
	/** voxels along a brick edge. */
	protected static final int BrickSize = 32;

	protected final String key;
	protected final List<IInstance> instances;
	protected final DicomObject ds;
	protected final int xSize, ySize, zSize, range, shift, xBricks, yBricks;
	protected final float zScale;
	protected final double slope, intercept;
	protected final int[] maxVal;
	protected final BitSet availability = new BitSet();
	protected final ScaleTo16Bit scale16;
	protected final Map<String, Object> addOns = new ConcurrentHashMap<String, Object>();
	protected short[] data;

	/**
	 * @param instances slices sorted along the normal
	 * @param zScale slice distance over column spacing
	 */
	protected Volume(String key, List<IInstance> instances, float zScale) {
		this.key = key;
		this.instances = instances;
		this.zScale = zScale;
		ds = instances.get(0).getDicomObject();
		xSize = ds.getInt(Tag.Columns);
		ySize = ds.getInt(Tag.Rows);
		zSize = instances.size();
		// Example: 12 bits stored give 4096 values, 0..4095.
		range = 1 << ds.getInt(Tag.BitsStored);
		// Signed pixels are shifted by half the range: with 12 bits, -2048..2047 becomes 0..4095.
		shift = ds.getInt(Tag.PixelRepresentation) == 1 ? range / 2 : 0;
		slope = ds.contains(Tag.RescaleSlope) ? ds.getDouble(Tag.RescaleSlope) : 1;
		intercept = ds.getDouble(Tag.RescaleIntercept);
		// Round up so partial bricks at the edges count: 500 and 512 columns both give 16 bricks.
		xBricks = (xSize + BrickSize - 1) / BrickSize;
		yBricks = (ySize + BrickSize - 1) / BrickSize;
		// The number of bricks along z is kept only as the array length; getZBricks divides it
		// back out.
		maxVal = new int[xBricks * yBricks * ((zSize + BrickSize - 1) / BrickSize)];
		// Built from the data values of the lowest and highest stored value, so every stored value
		// fits into 16 bits.
		scale16 = new ScaleTo16Bit((int) Math.floor(st2da(0)), (int) Math.ceil(st2da(range - 1)));
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getEventPath() {
		return "volume." + key;
	}

	@Override
	public synchronized void fetchVolume(EventManager man) {
		// The pixels are read once; later calls on a shared volume return at once.
		if (data != null)
			return;
		int slice = xSize * ySize;
		short[] d = new short[slice * zSize];
		for (int z = 0; z < zSize; z++) {
			short[] px = instances.get(z).getDicomObject().getShorts(Tag.PixelData);
			// The mask keeps BitsStored bits, and the shift moves signed pixels: with 12 bits,
			// -1024 becomes 1024.
			for (int i = 0; i < slice; i++)
				d[z * slice + i] = (short) ((px[i] + shift) & (range - 1));
		}
		// data is set only after all slices are read.
		data = d;
		System.out.println("{" + man.getSessionId() + "} Volume " + key + " read: " + xSize + "x" + ySize + "x" + zSize);
	}

	/**
	 * Fills the bricks on the first call; every call sends the loading events, so that the handlers
	 * of a renderer that shares the volume get them too.
	 */
	@Override
	public synchronized void fillVolume(EventManager man) {
		// Needs fetchVolume first, since the bricks are filled from data.
		send(man, "createBrickedVolume");
		// Starts at the first unfilled brick; after a complete first call this is maxVal.length
		// and no brick is redone.
		for (int b = availability.nextClearBit(0); b < maxVal.length; b++) {
			// Brick index to origin: with 16 x 16 bricks per layer, brick 300 starts at (384, 64,
			// 32).
			int x0 = b % xBricks * BrickSize, y0 = b / xBricks % yBricks * BrickSize, z0 = b / xBricks / yBricks * BrickSize;
			int max = 0;
			for (int z = z0; z < Math.min(z0 + BrickSize, zSize); z++)
				for (int y = y0; y < Math.min(y0 + BrickSize, ySize); y++)
					for (int x = x0; x < Math.min(x0 + BrickSize, xSize); x++)
						max = Math.max(max, getStoredValue(x, y, z));
			// Kept as a data value, not a stored value.
			maxVal[b] = (int) Math.round(st2da(max));
			// Readers lock the same BitSet before testing a brick.
			synchronized (availability) {
				availability.set(b);
			}
		}
		send(man, "successBrick");
		send(man, "successVolume");
	}

	protected void send(EventManager man, String name) {
		IEvent e = man.createEvent(EventManager.getEventId(name));
		e.setPayload(this);
		e.setPersistent(true);
		e.setDestination(null, getEventPath());
		e.sendAsync();
	}

	@Override
	public int getXSize() {
		return xSize;
	}

	@Override
	public int getYSize() {
		return ySize;
	}

	@Override
	public int getZSize() {
		return zSize;
	}

	@Override
	public float getZScale() {
		return zScale;
	}

	@Override
	public List<IInstance> getInstances() {
		return instances;
	}

	@Override
	public DicomObject getDicomObject() {
		return ds;
	}

	@Override
	public IValueTrafo getValueTrafo() {
		return this;
	}

	/** @return stored value * slope + intercept (after undoing the shift of signed pixels). */
	@Override
	public double st2da(double storedValue) {
		return (storedValue - shift) * slope + intercept;
	}

	@Override
	public int getStoredValueRange() {
		return range;
	}

	@Override
	public ScaleTo16Bit getScalingTo16bit() {
		return scale16;
	}

	@Override
	public IBrickIterator getBrickIterator() {
		return this;
	}

	@Override
	public BitSet getAvailability() {
		return availability;
	}

	@Override
	public int getXBricks() {
		return xBricks;
	}

	@Override
	public int getYBricks() {
		return yBricks;
	}

	@Override
	public int getZBricks() {
		return maxVal.length / xBricks / yBricks;
	}

	@Override
	public int getBrickSize() {
		return BrickSize;
	}

	@Override
	public int getMaxVal(int brickIndex) {
		return maxVal[brickIndex];
	}

	@Override
	public ILineIterator getLineIterator(int channel, ILineIterator.IStopCriteria stop) {
		// The box arrays are made fresh per call, since distance clips them in place.
		return (ori, dir, lut, x0, y0, z0, x1, y1, z1) -> distance(stop, new double[] {ori.x, ori.y, ori.z},
				new double[] {dir.x, dir.y, dir.z}, lut, new double[] {x0, y0, z0}, new double[] {x1, y1, z1});
	}

	/** ILineIterator.distance, with the box cut to the volume. */
	protected int distance(ILineIterator.IStopCriteria stop, double[] p, double[] v, int[] lut, double[] lo, double[] hi) {
		int[] size = {xSize, ySize, zSize};
		// Slab test: per axis the t interval inside [lo, hi), intersected over the three axes.
		double tMin = 0, tMax = Double.MAX_VALUE;
		for (int i = 0; i < 3; i++) {
			lo[i] = Math.max(lo[i], 0);
			hi[i] = Math.min(hi[i], size[i]);
			if (v[i] != 0) {
				double a = (lo[i] - p[i]) / v[i], b = (hi[i] - p[i]) / v[i];
				tMin = Math.max(tMin, Math.min(a, b));
				tMax = Math.min(tMax, Math.max(a, b));
			} else if (p[i] < lo[i] || p[i] >= hi[i])
				return Integer.MAX_VALUE;
		}
		// first step inside; rounding may put the step at ceil(tMin) just outside a face
		int t = Math.max(0, (int) Math.ceil(tMin) - 1), value;
		// Steps forward until a sample lies inside; past tMax + 1 the line has left the box.
		while ((value = sample(p, v, t, lo, hi)) < 0)
			if (++t > tMax + 1)
				return Integer.MAX_VALUE;
		if (stop.initial(t, lut[value]))
			return t;
		// Ends at the first step outside the box or after getMaxLength steps.
		for (int n = 0; n < stop.getMaxLength() && (value = sample(p, v, t, lo, hi)) >= 0; n++, t++)
			if (stop.stop(lut[value]))
				return t;
		return stop.finish(t);
	}

	/** @return stored value of the voxel holding step t, -1 outside [lo, hi). */
	protected int sample(double[] p, double[] v, int t, double[] lo, double[] hi) {
		double x = p[0] + t * v[0], y = p[1] + t * v[1], z = p[2] + t * v[2];
		if (x < lo[0] || y < lo[1] || z < lo[2] || x >= hi[0] || y >= hi[1] || z >= hi[2])
			return -1;
		// Coordinates are at least lo >= 0 here, so the cast is a floor.
		return getStoredValue((int) x, (int) y, (int) z);
	}

	@Override
	public int getStoredValue(int x, int y, int z) {
		// The mask reads the short as unsigned, so 16-bit stored values above 32767 stay positive.
		return data[x + xSize * (y + ySize * z)] & 0xFFFF;
	}

	@Override
	public Object getAddOn(String key) {
		return addOns.get(key);
	}

	@Override
	public void putAddOn(String key, Object addOn) {
		// ConcurrentHashMap takes no null values, so null means removal.
		if (addOn == null)
			addOns.remove(key);
		else
			addOns.put(key, addOn);
	}
}
