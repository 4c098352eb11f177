/*
 * Checks lookup-table creation from a transfer function against the test volume, and the fitting
 * of normalized positions to the volume's value range.
 */
package com.dalvelia.renderer.lut;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.renderer.tf.TF;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.VolumeTest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LookupTableTest
{
	final IVolume vol = VolumeTest.volume();

	@Test
	void interpolatesArgbPerStoredValue() {
		JSONObject tf = new JSONObject("{Scope:3, TF:{Alpha:[[0,0],[1,1]], Color:[[0,[0,0,0]],[1,[255,0,100]]]}}");
		int[] lut = LookupTable.createLut(null, tf, vol, null).getRgb();
		// One entry per 12-bit stored value.
		assertEquals(4096, lut.length);
		assertEquals(0, lut[0]);
		// Entry 1 is halfway between the two points: alpha and red 0x80, blue 0x32 (half of 100);
		// from entry 2 on it holds the last colour at full alpha.
		assertEquals(0x80800032, lut[1]);
		assertEquals(0xFFFF0064, lut[2]);
		assertEquals(0xFFFF0064, lut[4095]);
	}

	@Test
	void fitsNormalizedPositionsToTheVolumeRangeInACopy() {
		int[] minMax = TransferFunction.computeMinMax(vol);
		assertArrayEquals(new int[] {0, 239}, minMax);
		JSONObject params = new JSONObject("{Normalize:true, TF:{Alpha:[[0.5,1]], Color:[[1,[0,0,0]]]}}");
		// Position 0.5 is mapped to 119.5, the middle of 0..239, and expressed over 4095.
		JSONObject fit = TransferFunction.adjustParams(minMax, params, vol);
		assertEquals(119.5 / 4095, TF.getAlphas(fit).getJSONArray(0).getDouble(0), 1e-12);
		// The input stays unchanged, and fitting the result again leaves it as it is.
		assertEquals(0.5, TF.getAlphas(params).getJSONArray(0).getDouble(0));
		assertEquals(fit.toString(), TransferFunction.adjustParams(minMax, fit, vol).toString());
	}
}
