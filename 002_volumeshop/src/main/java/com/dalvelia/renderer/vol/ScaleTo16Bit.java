package com.dalvelia.renderer.vol;

/**
 * Maps a volume's data values into the unsigned 16-bit range the server gets:
 * scaled = (value - offset + 1) * scale.
 */
public class ScaleTo16Bit
{
	protected final int offset;
	protected final float scale;

	/**
	 * @param min smallest data value (becomes the offset)
	 * @param max largest data value (mapped to at most 65535)
	 */
	public ScaleTo16Bit(int min, int max) {
		offset = min;
		// Example: values -1024..3071 are 4096 values, scale 65535 / 4096; -1024 maps to 16, 3071
		// to 65535.
		scale = 65535f / (max - min + 1);
	}

	public int getOffset() {
		return offset;
	}

	public float getScale() {
		return scale;
	}

	/** @return the data value of a scaled value. */
	public int scaledToOriginal(int scaledValue) {
		// Inverse of the mapping above, rounded to the nearest data value.
		return Math.round(scaledValue / scale) + offset - 1;
	}
}
