package com.dalvelia.renderer.tail.vol.volumeshop.internal.picking;

import com.dalvelia.renderer.vol.ILineIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.cropping.CroppingBox;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.json.JSONObject;

/**
 * Builds the corresponding pick points corresponding to the visible
 * position of the mouse on the rendered image. All supported rendering modes
 * are managed herein.
 */
public class PickingHandlerDVR {
    /** volume in use. */
    protected IVolume vol;
    /** stop criteria to be used. */
    protected IPickingStopCriteria pickStop;
    /** iterator to get the volume points. */
    protected ILineIterator lineItr;
    /** needed for checking re-initialization. */
    protected int tfTicket = -1;
    protected int hybridTicket = -1;
	/**
	 * ctor
	 */
	public PickingHandlerDVR(IVolume vol) {
		this.vol = vol;
	}
	
	/**
	 * Returns the picked point in cube coordinates (not bounding box coordinates!)
	 * @param ori ray origin
	 * @param dir ray direction
	 * @return pick point
	 */
	public Point3d pickPoint(Point3d ori, Vector3d dir, CroppingBox crop, JSONObject currentTf, int currentTfTicket, double hybridWeight, int currentHybridTicket) {
		// The criteria and line iterator are rebuilt only when the transfer function or hybrid
		// ticket changes, not on every pick.
		if (tfTicket != currentTfTicket ||
			currentHybridTicket != hybridTicket) {
			pickStop = PickingStopCriteriaFactory.getInstance().create(vol, currentTf, hybridWeight);
			lineItr = vol.getLineIterator(0, pickStop);
			tfTicket = currentTfTicket;
			hybridTicket = currentHybridTicket;
		}
		// No length limit, so the whole line inside the cropping box is searched.
		pickStop.setMaxLength(Integer.MAX_VALUE);
		
		// search the picked point
		int dist = lineItr.distance(ori, dir, pickStop.getLut(), 
				crop.getXFrom(), crop.getYFrom(), crop.getZFrom(), 
				crop.getXTo(), crop.getYTo(), crop.getZTo());
	
		// Integer.MAX_VALUE means no hit, returned as a point whose coordinates are all NaN.
		if (dist == Integer.MAX_VALUE) {
			return new Point3d(Double.NaN, Double.NaN, Double.NaN);
		}
				
		Point3d hit = new Point3d(dir);
		// The hit is ori + dist * dir, so dir sets the length of one step.
		hit.scaleAdd(dist, ori);
		
		return hit;
	}
}
