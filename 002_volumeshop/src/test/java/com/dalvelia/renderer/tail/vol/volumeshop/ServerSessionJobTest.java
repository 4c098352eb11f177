/*
 * Exercises the renderer's session with the render server: the cookie sent on requests, batching
 * of commands per flush, reopening view streams after the server closes them, destroying the
 * stream on finish, and returning promptly when the server is dead or silent. Most tests use the
 * shared server that TailFixture starts. useServer swaps the configured URL so a fixture can be
 * built against a port with no listener. The caller restores the live URL afterwards, since the
 * config source is global.
 */
package com.dalvelia.renderer.tail.vol.volumeshop;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.file.ConfigSourceFile;
import com.dalvelia.examples.VolumeShopStart;
import com.dalvelia.renderer.IPerformanceTarget;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.ServerContext;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.ServerStream;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.VolumeShopUnavailableException;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.RenderModeCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.command.RepaintCmd;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.resource.UploadThread;

import volumeshop.standin.StandInServer;

/** The server session: cookie, batched control, view-stream reconnect, destroy, unavailable server. */
class ServerSessionJobTest {

	@Test
	void sessionKeepsCookieReconnectsAndIsDestroyedOnFinish() throws Exception {
		TailFixture f = new TailFixture().start();
		StandInServer.Stream stream = f.stream();
		// The renderer's cookie must match the one the server issued for its stream.
		assertEquals(stream.getCookie(), f.ren.comm.cookieString);

		stream.closeViews();
		// Polls up to 250 times at 20 ms, about 5 s in all, and stops as soon as a view stream is
		// open again.
		for (int i = 0; i < 250 && stream.getOpenViews() == 0; i++) Thread.sleep(20);
		assertEquals(1, stream.getOpenViews());
		// Old permits are dropped so awaitRendition below only passes on a rendition that came
		// after the reconnect.
		f.host.repaints.drainPermits();
		f.ren.primary.addCommand(new RepaintCmd());
		// The flushed repaint must come back as a rendition over the reopened view stream.
		f.ren.primary.flush();
		f.awaitRendition();

		// Waits for the volume to be complete, so finish runs after the volume transfer.
		f.ren.comm.waitForVolumeComplete();
		f.ren.finish();
		assertTrue(stream.isDestroyed());
		assertEquals(0, stream.getOpenViews());
		// Only one cookie was ever sent, so the reconnect reused the same cookie.
		assertEquals(Set.of(stream.getCookie()), stream.getCookiesSent());
	}

	@Test
	void commandsOfOneFlushGoInOneRequest() throws Exception {
		ServerContext ctx = new ServerContext(TailFixture.server.getUrl(), "test");
		List<String> sent = new ArrayList<String>();
		// Records the keys passed to the long-valued overload; the other overload is ignored.
		ctx.setPerformanceTarget(new IPerformanceTarget() {
			public void addTimestamp(String key, long time) { sent.add(key); }
			public void addTimestamp(String key, double time, String relativeTo) { }
		});
		ServerStream s = ctx.createServerStream("Primary");
		s.addCommand(new RepaintCmd());
		s.addCommand(new RenderModeCmd("MIP"));
		// One flush of two commands gives a single "sN" timestamp. The exact request count of 2
		// would rise if each command went out on its own.
		s.flushUnSynced();
		assertEquals(List.of("sN"), sent);
		assertEquals(2, TailFixture.server.getStream(ctx.getStreamId()).getRequests().size());
		ctx.finish();
	}

	@Test
	void deadServerIsReportedUnavailable() throws Exception {
		// Kept so the configuration can be pointed back at the live server.
		String live = TailFixture.server.getUrl();
		TailFixture f;
		useServer(TailFixture.deadUrl());
		try {
			f = new TailFixture();
		} finally {
			// Restored in finally so later tests use the live server even if construction throws;
			// every test shares the config source.
			useServer(live);
		}
		f.ren.setSize(200, 100, new JSONObject());
		// Stream creation against the dead port surfaces as VolumeShopUnavailableException.
		assertThrows(VolumeShopUnavailableException.class, f.ren.comm::getStreamId);
		// The viewer is told no capture is possible instead of getting an error.
		assertEquals(false, VolumeShopStart.send(f.ren, "secondaryCapturePossible", null).get("ren0"));
		f.ren.finish();
	}

	@Test
	void slowOrDeadServerHoldsNoCallerUp() throws Exception {
		// Construction alone must not throw for this address.
		assertDoesNotThrow(() -> new ServerContext("http://localhost/", "test"));
		try (ServerSocket silent = new ServerSocket(0)) {
			// accepts the stream creation and never answers it
			ServerContext ctx = new ServerContext("http://127.0.0.1:" + silent.getLocalPort(), "test");
			// getStreamId blocks on the unanswered request; its failure once finish runs is
			// expected and dropped.
			Thread creating = new Thread(() -> {
				try {
					ctx.getStreamId();
				} catch (Exception e) { // unavailable once finished
				}
			});
			// The thread is a daemon, so if it stays stuck it cannot keep the JVM alive.
			creating.setDaemon(true);
			creating.start();
			silent.setSoTimeout(5000);
			// Waits up to 5 s for the creation request to connect, so that finish is called while
			// the request is pending. A SocketTimeoutException here fails the test.
			silent.accept();
			// finish must return within 5 s even though the request is never answered.
			assertTimeoutPreemptively(Duration.ofSeconds(5), ctx::finish);
		}
		UploadThread upload = new UploadThread(TailFixture.deadUrl() + "/uploadresource?streamId=1", "", false);
		upload.start();
		// Writing and ending an upload to a port with no listener must return within 10 s.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			upload.write(new byte[4]);
			upload.end();
		});
	}

	static void useServer(String url) throws Exception {
		Path base = Files.createTempDirectory("tail");
		Files.createDirectories(base.resolve("config"));
		// Uses the same config layout that TailFixture writes, holding only the url key.
		Files.writeString(base.resolve("config/cfg.xml"), "<root><renderer><volshop><string key='url'>" + url + "</string></volshop></renderer></root>");
		ConfigSourceFile src = new ConfigSourceFile();
		src.setLocation(base.toString());
		// Replaces the global config source, so every later lookup sees this URL until it is set
		// again.
		ConfigAccess.setConfigSource(src);
	}
}
