package com.dalvelia.renderer.tail.vol.volumeshop.internal;

import com.dalvelia.renderer.tf.TF;
import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.ScaleTo16Bit;

import java.util.BitSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Determines the visible bricks from the TF Alpha-Values and the brick max-values.
 *
 *
 */
public class VisibleBricks
{

	protected transient IVolume vol;
	protected transient JSONObject tf;

	public void setVolume(IVolume vol) {
		// Only the first non-null volume is kept; later calls are ignored.
		if (this.vol!=null) return; //try to get the first volume only
		this.vol=vol;
		synchronized (this) {
			this.notifyAll();
		}
	}

	public boolean setVisibility(JSONObject tf) {
		// Returns false and keeps the first TF if one was already set.
		if (this.tf!=null) return false; //considered already done
		this.tf = tf;
		synchronized (this) {
			this.notifyAll();
		}
		return true;
	}


	public BitSet getVisibleBricks() {

		// Blocks until both TF and volume are present; they are checked under the lock the setters
		// notify with, and the 50 s timeout only rechecks. An interrupt (e.g. on shutdown) cancels
		// the wait: then no brick is visible.
		synchronized (this) {
			while (tf==null || vol==null) {
				try {
					this.wait(50000);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					return new BitSet();
				}
			}
		}

		int minVal=0;
		JSONArray alphaValues = TF.getAlphas(tf);
		//search the first non-zero alpha value
		int j;
		for (j=0;j<alphaValues.length();j++) {
			if (alphaValues.getJSONArray(j).getDouble(1)!=0) break;
		}


		ScaleTo16Bit scale=vol.getScalingTo16bit();

		if (j > 0) {
			// The position of the last zero-alpha point before the first visible one sets the
			// cutoff, e.g. 0.25 gives 16384 on the 16-bit scale, mapped back to original values.
			int fullRangeAlpha = (int)(65536*alphaValues.getJSONArray(j-1).getDouble(0));
			minVal = scale.scaledToOriginal(fullRangeAlpha);
		}

		IBrickIterator brickItr=vol.getBrickIterator();

		BitSet availableBricks=brickItr.getAvailability();

		int brickCount=brickItr.getXBricks()*brickItr.getYBricks()*brickItr.getZBricks();

		BitSet visibleBricks=new BitSet();
		synchronized (availableBricks) { //return only bricks, that are also really available!
			for (int i=0;i<brickCount;i++) {
				if (availableBricks.get(i)) {
					// Strictly greater than the cutoff; with every alpha zero the cutoff comes
					// from the last point.
					if (brickItr.getMaxVal(i)>minVal) {
						visibleBricks.set(i);
					}
				}
			}
			return visibleBricks;
		}
	}

}
