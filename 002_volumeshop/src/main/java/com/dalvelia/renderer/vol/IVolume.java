package com.dalvelia.renderer.vol;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.event.EventManager;

import java.util.List;

import org.dcm4che2.data.DicomObject;

/**
 * A bricked volume built from DICOM instances: loading events, geometry, value transforms, ray
 * casting and attached add-ons. Shared between renderers, which synchronize on it.
 */
public interface IVolume
{
	/** @return unique key of the volume data (also the server's cache key). */
	String getKey();

	/** @return path of the loading events "createBrickedVolume", "successBrick" and "successVolume". */
	String getEventPath();

	/** Reads the pixel data of the instances. */
	void fetchVolume(EventManager man);

	/** Fills the bricks and sends the loading events (persistent, payload this volume) to getEventPath(). */
	void fillVolume(EventManager man);

	/**
	 * Columns of a slice, the x range of getStoredValue.
	 */
	int getXSize();

	/**
	 * Rows of a slice, the y range of getStoredValue.
	 */
	int getYSize();

	/** @return number of slices. */
	int getZSize();

	/** @return slice distance over the in-plane (column) spacing. */
	float getZScale();

	/** @return the instances, sorted along the slice normal. */
	List<IInstance> getInstances();

	/** @return header of the first slice. */
	DicomObject getDicomObject();

	/** @return stored value to data value transform. */
	IValueTrafo getValueTrafo();

	/** @return mapping of the data values into the 16-bit range the server gets. */
	ScaleTo16Bit getScalingTo16bit();

	/**
	 * Brick layout and per-brick maxima; the availability shows which bricks fillVolume has
	 * finished, so readers must check it before trusting getMaxVal.
	 */
	IBrickIterator getBrickIterator();

	/**
	 * @param channel unused (always 0)
	 * @return ray caster over the stored values with the given stop criteria
	 */
	ILineIterator getLineIterator(int channel, ILineIterator.IStopCriteria stop);

	/**
	 * @return stored value (0 .. getValueTrafo().getStoredValueRange()-1) of voxel x, y, slice z
	 */
	int getStoredValue(int x, int y, int z);

	/** @return the object attached under key, or null. */
	Object getAddOn(String key);

	/** Attaches an object under key; null removes it. */
	void putAddOn(String key, Object addOn);
}
