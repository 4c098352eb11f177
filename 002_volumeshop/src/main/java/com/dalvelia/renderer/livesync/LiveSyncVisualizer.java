package com.dalvelia.renderer.livesync;

import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;

/**
 * Base of views that follow a live-sync point given in patient space.
 */
public class LiveSyncVisualizer {

	/**
	 * The live point when it lies in the frame of reference of the view's patient space, else
	 * null (points of other frames of reference cannot be placed in this view).
	 */
	protected Point3dFoR checkFor(TrafoStack tStack, Point3dFoR livePoint) {
		String forUID = tStack.getPatientSpaceTrafo().getFrameOfReferenceUID();
		// A view with no frame of reference matches nothing, not even a live point with a null
		// UID. livePoint itself must not be null.
		return forUID != null && forUID.equals(livePoint.getFrameOfReferenceUID()) ? livePoint : null;
	}
}
