/*
 * Tracks which bricks have been handed out for upload. getIndexes returns each newly available
 * brick index once and marks it uploaded.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal;

import java.util.BitSet;

public class BrickChecker {

	protected BitSet uploadedBricks;
	
	public synchronized int[] getIndexes(BitSet availableBricks) {
		// The initial size comes from the first call only; BitSet grows if later sets are larger.
		if (uploadedBricks == null) uploadedBricks = new BitSet(availableBricks.size());
		
		BitSet tmp;
		synchronized(availableBricks) {
			tmp = (BitSet) availableBricks.clone();
		}
		tmp.andNot(uploadedBricks); // andNot = bits in tmp that are not in uploadedBricks
		
		int[] indexes = new int[tmp.cardinality()];
		// For example, available {1,3,4} with uploaded {3} returns [1,4], and uploaded becomes
		// {1,3,4}.
		for(int i = tmp.nextSetBit(0), idx=0; i>=0; i = tmp.nextSetBit(i+1)) indexes[idx++] = i;
		
		uploadedBricks.or(tmp);
		
		return indexes;
	}
	
	public boolean allUploaded(BitSet bricksToUpload) {
		if (uploadedBricks == null) return false;
		// BitSet.equals compares set bits, so this is true only when the uploaded bricks match the
		// given set exactly.
		return uploadedBricks.equals(bricksToUpload);
	}

}
