/*
 * Checks how transfer functions become TF commands on the server. After the first full function, a
 * second that differs in one Alpha value sends a single SetProperty. A MIP function switches the
 * technique and sets a white colour entry. The second test starts a renderer on a processed
 * display set and watches warning events: one shown at start, then one hiding it once a TF with
 * filtering arrives.
 */
package com.dalvelia.renderer.tail.vol.volumeshop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.examples.VolumeShopStart;

/** Transfer functions become TF commands, only the changed entries the second time; MIP white point; processed volume warning. */
class TransferFunctionJobTest {

	@Test
	void secondTfSendsOnlyChangedEntries() throws Exception {
		TailFixture f = new TailFixture().start();
		// The VOLUME function that start() sent maps to the DVR technique.
		assertEquals("DVR", f.stream().getProperty("PrimaryVolRen", "Technique"));
		JSONObject tf = VolumeShopStart.transferFunction("VOLUME");
		// Changes one number in the second Alpha entry; everything else equals what start() sent.
		tf.getJSONObject("params").getJSONObject("TF").getJSONArray("Alpha").getJSONArray(1).put(0, 0.3);
		// Requests made before this send are skipped, so only its commands are compared.
		int before = f.stream().getRequests().size();
		VolumeShopStart.send(f.ren, "tfParams", tf);
		List<Object> sent = new ArrayList<Object>();
		for (Map<String, Object> r : f.stream().getRequests().subList(before, f.stream().getRequests().size()))
			sent.add(r.get("method") + " " + ((List<?>) r.get("params")).get(0));
		assertEquals(List.of("PrimaryTF.SetProperty Alpha"), sent);
		// The renderer state keeps the changed value as well.
		assertEquals(0.3, f.ren.getRendererState().getTf().getJSONObject("TF").getJSONArray("Alpha").getJSONArray(1).getDouble(0));

		// A non-white background is set first, yet the MIP colour entry below is still white.
		f.ren.setBackground(0x336699);
		VolumeShopStart.send(f.ren, "tfParams", VolumeShopStart.transferFunction("MIP"));
		assertEquals("MIP", f.stream().getProperty("PrimaryVolRen", "Technique"));
		List<?> colors = (List<?>) ((Map<?, ?>) f.stream().getProperty("PrimaryTF", "Color")).get("0");
		assertEquals(4, colors.size());
		// The second element of the first colour entry holds RGB 255, 255, 255.
		assertEquals(List.of(255, 255, 255), ((List<?>) colors.get(0)).get(1));
		f.ren.finish();
	}

	@Test
	void processedVolumeWarnsUntilTfHasFiltering() throws Exception {
		// A blocking queue lets the test wait for each warning with a timeout.
		LinkedBlockingQueue<JSONObject> warnings = new LinkedBlockingQueue<JSONObject>();
		DicomObject ds = new BasicDicomObject();
		// A coded string of 3D_SMOOTHING in the display set makes the volume count as processed.
		ds.putString(0x00720510, VR.CS, "3D_SMOOTHING");
		TailFixture f = new TailFixture(new VolumeShopRendererJSONConstr(), TailFixture.series(), new FilteredImageSet(), ds);
		EventManager.getInstance().register(EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) { warnings.add((JSONObject) event.getPayload()); }
			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) { }
			public IDiscardControl provideAccessControl() { return null; }
		}), "ch.ch0.warning");
		f.start();
		// poll returns null after 10 s with no warning, and the test then fails on getBoolean.
		assertTrue(warnings.poll(10, TimeUnit.SECONDS).getBoolean("show"));
		JSONObject tf = VolumeShopStart.transferFunction("VOLUME");
		// Setting Filtering to Smooth is what turns the warning off.
		tf.getJSONObject("params").put("Filtering", "Smooth");
		VolumeShopStart.send(f.ren, "tfParams", tf);
		assertFalse(warnings.poll(10, TimeUnit.SECONDS).getBoolean("show"));
		f.ren.finish();
	}
}
