package com.dalvelia.dicom.imgset;

import com.dalvelia.dicom.IInstance;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The instances of one series, e.g. the superimposed series of a fusion.
 */
public class ImageStack extends ArrayList<IInstance>
{
	private static final long serialVersionUID = 1L;

	public ImageStack() {
	}

	public ImageStack(Collection<? extends IInstance> instances) {
		// Copies the list; the instances themselves are shared.
		super(instances);
	}
}
