package com.dalvelia.renderer.tail.vol.volumeshop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.dalvelia.renderer.IPerformanceTarget;

/** setPerformanceTarget records send and frame times, the frame's id and the server's timings. */
class PerformanceJobTest {

	@Test
	void recordsSendFrameAndServerTimings() throws Exception {
		TailFixture f = new TailFixture().start();
		Map<String, Number> t = new ConcurrentHashMap<String, Number>();
		f.ren.setPerformanceTarget(new IPerformanceTarget() {
			public void addTimestamp(String key, long time) { t.put(key, time); }
			public void addTimestamp(String key, double time, String relativeTo) { t.put(key + "/" + relativeTo, time); }
		});
		// Bracketing setSize bounds the send timestamp sN.
		long before = System.currentTimeMillis();
		f.ren.setSize(300, 150, new JSONObject());
		long after = System.currentTimeMillis();
		List<Map<String, Object>> sent = f.stream().getRequests();
		// The request id arrives as an Integer; as a Long it equals the recorded vId.
		Long id = Long.valueOf((Integer) sent.get(sent.size() - 1).get("id"));
		// Polls up to 250 × 20 ms = 5 s for the frame of that request.
		for (int i = 0; i < 250 && !(id.equals(t.get("vId")) && t.getOrDefault("fN", 0L).longValue() >= t.get("sN").longValue()); i++) Thread.sleep(20);

		assertEquals(id, t.get("vId"));
		assertTrue(before <= t.get("sN").longValue() && t.get("sN").longValue() <= after);
		assertTrue(t.get("fN").longValue() >= t.get("sN").longValue());
		// The send timestamp relative to itself is 0.
		assertEquals(0.0, t.get("sV/sN"));
		// the stand-in reports no render or read time: compression ends with the total
		assertEquals(t.get("fV/sN"), t.get("fC/sN"));
		f.ren.comm.waitForVolumeComplete(); // leaves the event thread idle for the next test
		f.ren.finish();
	}
}
