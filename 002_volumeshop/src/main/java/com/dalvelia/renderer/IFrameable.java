package com.dalvelia.renderer;

import java.util.Map;

import org.dcm4che2.data.DicomObject;

/**
 * Key-frame animation capturer: renders frames between key frames restored from captures.
 */
public interface IFrameable {

	/**
	 * Renders the frame at time t (integer part = key frame index, fraction = blend factor);
	 * returns the capture result ("rendition", "RenderingMode", "compression", "tf").
	 */
	Map<String, Object> captureFrame(double time) throws Exception;

	/**
	 * Adds a key frame restored from a captured DICOM state.
	 */
	void addKeyFrame(DicomObject obj);
}
