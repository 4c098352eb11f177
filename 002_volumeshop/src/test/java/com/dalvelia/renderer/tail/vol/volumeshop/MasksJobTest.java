/*
 * Checks the mask path of a renderer whose volume carries one bit mask and one smooth mask before
 * startup. The available bit mask goes to the server as a label volume with its own
 * transfer-function channel. An empty availability set clears the labels, and an upload aimed at a
 * server that never answers throws and leaves the mask without a channel.
 */
package com.dalvelia.renderer.tail.vol.volumeshop;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.dalvelia.examples.VolumeShopStart;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.masks.UploadMaskHandler;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IMask;
import com.dalvelia.seg.ISmoothMask;
import com.dalvelia.seg.MaskVisualProperties;

import volumeshop.standin.StandInServer;

/** Masks available before the first TF are uploaded as a label volume and get their TFs. */
class MasksJobTest {

	/**
	 * Components are named like getters so the generated accessors implement the interface; voxels
	 * with x below 8 are set, whatever y and z are.
	 */
	record Bit(String getId, MaskVisualProperties getProperties, int[] getSize) implements IBitMask {
		public boolean isSet(int x, int y, int z) { return x < 8; }
	}

	/**
	 * Value 1 only for x above 35, 0 elsewhere.
	 */
	record Smooth(String getId, MaskVisualProperties getProperties, int[] getSize) implements ISmoothMask {
		public float getValue(int x, int y, int z) { return x > 35 ? 1 : 0; }
	}

	@SuppressWarnings("unchecked")
	@Test
	void uploadsLabelsAndSendsMaskTransferFunctions() throws Exception {
		// Not started yet, so the masks and their availability are in place before the first
		// transfer function.
		TailFixture f = new TailFixture();
		IVolume vol = f.ren.getVolume();
		int[] size = {40, 40, 20};
		vol.putAddOn("bitmasks", List.of(new Bit("b", new MaskVisualProperties(true, 0, 255, 0, 0), size)));
		vol.putAddOn("smoothmasks", List.of(new Smooth("s", new MaskVisualProperties(true, 0, -1, -1, -1), size)));
		VolumeShopStart.send(f.ren, "masks.available", Set.of("b"));
		// Startup runs only once the mask handler is ready; start then runs in another thread and
		// is aborted after 30 seconds.
		f.ren.primaryMaskHandler.waitForInitializationDone();
		assertTimeoutPreemptively(Duration.ofSeconds(30), f::start);

		StandInServer.Stream stream = f.stream();
		String label = vol.getKey() + "_Label";
		assertEquals("volume-uchar1", stream.getObjects().get(label));
		assertEquals(4, stream.getBricks(label));
		assertEquals(label, stream.getProperty("PrimaryVolRen", "Labels"));
		// Three channels: the volume, the smooth mask s and the bit mask b.
		assertEquals("3", stream.getProperty("PrimaryTF", "Channels"));
		// volume TF on channel 0, plain TF for the unavailable mask "s", red mask TF for "b"
		List<Object> channels = new ArrayList<Object>();
		// Keys of every Color request in send order, so the list also checks the order of the
		// channel updates.
		for (Map<String, Object> r : stream.getRequests())
			if (r.get("params") instanceof List<?> p && "Color".equals(p.get(0)))
				channels.addAll(((Map<?, ?>) p.get(1)).keySet());
		assertEquals(List.of("0", "1", "2"), channels);
		for (Object point : (List<?>) ((Map<?, ?>) stream.getProperty("PrimaryTF", "Color")).get("2"))
			assertEquals(List.of(255, 0, 0), ((List<?>) point).get(1));
		// an empty set switches the masks shown before off
		VolumeShopStart.send(f.ren, "masks.available", Set.of());
		assertEquals("", stream.getProperty("PrimaryVolRen", "Labels"));
		f.ren.comm.waitForVolumeComplete();
		f.ren.finish();

		// an upload that the server never takes fails, and its masks count as not uploaded
		UploadMaskHandler upl = new UploadMaskHandler(vol, null, TailFixture.deadUrl(), 1, "", vol.getKey());
		// The wait is bounded to 10 seconds, and updateMasks must end with IllegalStateException.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IllegalStateException.class, upl::updateMasks));
		// -1 marks a mask that has no channel.
		assertEquals(-1, upl.getChannelForMask(((List<IMask>) vol.getAddOn("bitmasks")).get(0)));
	}
}
