package com.dalvelia.seg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * Combines masks into one 8-bit label volume in bricks of 32 voxels a side over the masks' size.
 */
public class LabelMaskFactory
{
	protected static final int Edge = 32;

	/**
	 * The enabled masks, smooth masks first, get the labels volCount, volCount+1, ...; a voxel in
	 * several masks gets the label of the last. Voxels in no mask (and outside the volume) get 0.
	 * @param volCount volume channels before the labels
	 * @param bitMasks may be null
	 * @param smoothMasks may be null
	 */
	public ILabelMask createLabelMask(int volCount, List<IBitMask> bitMasks, List<ISmoothMask> smoothMasks) {
		List<IMask> masks = new ArrayList<IMask>();
		List<ILabelMapping> mapping = new ArrayList<ILabelMapping>();
		// Smooth masks come first, so bit masks get the higher labels and win where they overlap.
		for (List<? extends IMask> list : Arrays.asList(smoothMasks, bitMasks))
			for (IMask m : list == null ? List.<IMask>of() : list)
				if (m.getProperties().isEnabled()) {
					String id = m.getId();
					// The label is taken before the add, so the first enabled mask gets volCount.
					int label = volCount + masks.size();
					masks.add(m);
					mapping.add(new ILabelMapping() {
						public String getId() {
							return id;
						}

						public int getLabel() {
							return label;
						}
					});
				}
		TreeMap<Integer, byte[]> bricks = new TreeMap<Integer, byte[]>();
		// With no enabled masks the size is zero, so no bricks are built.
		int[] size = masks.isEmpty() ? new int[3] : masks.get(0).getSize();
		// Rounded up, e.g. 100 voxels gives 4 bricks, the last covering only 96..99.
		int xb = (size[0] + Edge - 1) / Edge, yb = (size[1] + Edge - 1) / Edge, zb = (size[2] + Edge - 1) / Edge;
		for (int b = 0; b < xb * yb * zb; b++) {
			// Bricks are numbered x fastest: b = bx + xb * (by + yb * bz).
			int x0 = b % xb * Edge, y0 = b / xb % yb * Edge, z0 = b / xb / yb * Edge;
			byte[] labels = new byte[IBitMaskBrick.BrickTotal];
			boolean any = false;
			// Edge bricks stop at the volume size, and their remaining voxels keep label 0.
			for (int z = z0; z < Math.min(z0 + Edge, size[2]); z++)
				for (int y = y0; y < Math.min(y0 + Edge, size[1]); y++)
					for (int x = x0; x < Math.min(x0 + Edge, size[0]); x++)
						for (int m = masks.size() - 1; m >= 0; m--)
							if (contains(masks.get(m), x, y, z)) {
								labels[x - x0 + Edge * (y - y0 + Edge * (z - z0))] = (byte) (volCount + m);
								any = true;
								break;
							}
			// Bricks without any label are left out and never appear in getIndexes.
			if (any)
				bricks.put(b, labels);
		}
		return new ILabelMask() {
			public List<ILabelMapping> getMapping() {
				return mapping;
			}

			public ILabelBrickIterator getVisibleBrickIterator() {
				return new ILabelBrickIterator() {
					public int[] getIndexes() {
						return bricks.keySet().stream().mapToInt(Integer::intValue).toArray();
					}

					public ILabelBrick getBrick(int index) {
						return brick(bricks.get(index));
					}
				};
			}
		};
	}

	protected static boolean contains(IMask m, int x, int y, int z) {
		return m instanceof IBitMask ? ((IBitMask) m).isSet(x, y, z) : ((ISmoothMask) m).getValue(x, y, z) > 0.5f;
	}

	protected static ILabelBrick brick(byte[] labels) {
		return new ILabelBrick() {
			public int getType() {
				// Each call rescans all voxels. A partly filled edge brick holds zeros and
				// therefore reports type 1.
				for (byte l : labels)
					if (l != labels[0])
						return 1;
				return 2;
			}

			public int getLabel() {
				return labels[0];
			}

			public byte[] getLabels() {
				return labels;
			}
		};
	}
}
