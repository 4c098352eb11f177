package com.dalvelia.seg;

/**
 * Display properties of a mask.
 */
public class MaskVisualProperties
{
	protected final boolean enabled;
	protected final float alpha;
	protected final int red, green, blue;

	/**
	 * @param alpha [-1,0) fades, [0,1) means 1, above 1 shifts the transfer function down
	 * @param red colour override 0..255, negative keeps the transfer function's colour (same for green, blue)
	 */
	public MaskVisualProperties(boolean enabled, float alpha, int red, int green, int blue) {
		// Values are stored as given, with no range check.
		this.enabled = enabled;
		this.alpha = alpha;
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	/** @return true if the mask is shown. */
	public boolean isEnabled() {
		return enabled;
	}

	public float getAlpha() {
		return alpha;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}
}
