package com.dalvelia.renderer.tail.vol.volumeshop;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.file.ConfigSourceFile;
import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.examples.VolumeShopStart;
import com.dalvelia.examples.VolumeShopStart.Host;
import com.dalvelia.renderer.IRendererConstr;

import volumeshop.standin.StandInServer;

/**
 * The VolumeShop stand-in started in-process on a free port, the configuration pointed at it, one
 * event session, and renderers made the way the start makes them.
 */
class TailFixture {

	static final StandInServer server;

	static {
		try {
			// Port 0 lets the system pick a free port; getUrl carries the chosen one.
			server = StandInServer.start(0);
			Path base = Files.createTempDirectory("tail");
			Files.createDirectories(base.resolve("config"));
			// The config must sit at config/cfg.xml below the location, with the URL under
			// renderer/volshop, key url.
			Files.writeString(base.resolve("config/cfg.xml"), "<root><renderer><volshop><string key='url'>"
					+ server.getUrl() + "</string></volshop></renderer></root>");
			ConfigSourceFile src = new ConfigSourceFile();
			src.setLocation(base.toString());
			ConfigAccess.setConfigSource(src);
			// The static block runs once per class load, so there is exactly one "test" session.
			EventManager.createSession("test");
		} catch (Exception e) {
			// After this error, every later use of TailFixture in the JVM fails with
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	final Host host = new Host();
	final VolumeShopRenderer ren;

	TailFixture(IRendererConstr constr, List<IInstance> series, FilteredImageSet imageSet, DicomObject displaySet) {
		ren = VolumeShopStart.createRenderer(constr, host, series, imageSet, displaySet);
	}

	/** A renderer of a fresh 40x40x20 series, JSON variant. */
	TailFixture() {
		this(new VolumeShopRendererJSONConstr(), series(), new FilteredImageSet(), new BasicDicomObject());
	}

	static List<IInstance> series() {
		return VolumeShopStart.createSeries(40, 40, 20, new double[] {-20, -20, -20});
	}

	/** Size 200x100 and a DVR transfer function; returns once the first rendition arrived. */
	TailFixture start() throws Exception {
		ren.setSize(200, 100, new JSONObject());
		VolumeShopStart.send(ren, "tfParams", VolumeShopStart.transferFunction("VOLUME"));
		awaitRendition();
		return this;
	}

	void awaitRendition() throws InterruptedException {
		// awaitRepaint returns false when no rendition comes.
		if (!host.awaitRepaint())
			throw new AssertionError("no rendition");
	}

	/** Address of a port on this machine that nothing listens on. */
	static String deadUrl() throws Exception {
		// The port is free again once the socket closes, so nothing listens on it unless another
		// process takes it.
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://127.0.0.1:" + s.getLocalPort();
		}
	}

	/** What the stand-in got on this renderer's server stream. */
	StandInServer.Stream stream() throws Exception {
		return server.getStream(ren.comm.getStreamId());
	}
}
