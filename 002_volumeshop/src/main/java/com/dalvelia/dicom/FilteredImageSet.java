package com.dalvelia.dicom;

import com.dalvelia.dicom.imgset.ImageStack;
import com.dalvelia.renderer.IImageSetHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The image set a renderer shows; optionally carries a second, superimposed series for fusion, and
 * the plug-ins (overlays, masks) that handle the image set.
 */
public class FilteredImageSet
{
	/**
	 * Null when there is no fusion; it is fixed for the life of the set.
	 */
	private final ImageStack superimposed;
	private final List<IImageSetHandler> handlers = new ArrayList<IImageSetHandler>();

	/**
	 * Image set without a superimposed series.
	 */
	public FilteredImageSet() {
		this(null);
	}

	public FilteredImageSet(ImageStack superimposed) {
		this.superimposed = superimposed;
	}

	/**
	 * Instances of the superimposed (fusion) series, or null when there is none.
	 */
	public ImageStack getSuperimposedInstances() {
		return superimposed;
	}

	/**
	 * The image set's handler plug-ins (live list: the host adds to it).
	 */
	public List<IImageSetHandler> getHandlers() {
		// Not copied, so a change made by one caller is seen by all holders of the set.
		return handlers;
	}
}
