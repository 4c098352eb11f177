package com.dalvelia.renderer.img.utils;

import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.Arrays;
import java.util.List;

import org.dcm4che2.data.DicomObject;

/**
 * Display-set justification of the image in the display.
 */
public class JustifyUtil {

	/**
	 * The order matters: side() maps a value's index minus one to -1, 0 or 1.
	 */
	private static final List<String> H = Arrays.asList("LEFT", "CENTER", "RIGHT"), V = Arrays.asList("TOP", "CENTER", "BOTTOM");

	/**
	 * Applies the display set's (0072,0717) horizontal (LEFT, CENTER, RIGHT) and (0072,0718)
	 * vertical (TOP, CENTER, BOTTOM) justification to the stack's pan; a display set without
	 * either leaves the stack alone.
	 */
	public static void setJustify(TrafoStack tStack, DicomObject displaySet) {
		String h = displaySet.getString(0x00720717), v = displaySet.getString(0x00720718);
		// When only one of the two tags is present, the missing axis is centred.
		if (h == null && v == null) return;
		((ImageSpaceTranslation) tStack.createTrafoView("img.trans")).setJustification(side(H, h), side(V, v));
	}

	/** -1, 0 or 1 for the first, second (or unknown) and third value. */
	private static int side(List<String> values, String value) {
		int i = values.indexOf(value);
		// "RIGHT" is at index 2 and gives 1. A value that is not in the list, or null, gives index
		// -1 and so 0, which centres.
		return i < 0 ? 0 : i - 1;
	}
}
