package com.dalvelia.renderer.trafo;

import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;

/**
 * Factory of trafo stacks.
 */
public class TrafoFactory {

	/**
	 * One shared factory, but every call of createDefaultVolumeTrafo makes a new, unshared stack.
	 */
	private static final TrafoFactory instance = new TrafoFactory();

	public static TrafoFactory getInstance() {
		return instance;
	}

	/**
	 * Default stack of a volume of the given modality (0008,0060) with the views "vol.orientation",
	 * "vol.rot", "img.trans" and "img.zoom"; the picking source is the renderer.
	 */
	public TrafoStack createDefaultVolumeTrafo(PatientSpaceTrafo pTrafo, LocalSpaceTrafo lTrafo, String modality, IPickingSource pickingSource) {
		// The modality picks the default orientation of the stack.
		return new TrafoStack(pTrafo, lTrafo, modality);
	}
}
