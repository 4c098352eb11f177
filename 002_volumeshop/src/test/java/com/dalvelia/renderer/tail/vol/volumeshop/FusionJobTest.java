package com.dalvelia.renderer.tail.vol.volumeshop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.imgset.ImageStack;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.examples.VolumeShopStart;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.interaction.InteractionHandlerManager;
import com.dalvelia.renderer.state.IRendererStateProvider;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.fusion.VolumeShopFusionProxy;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.VolumeUtil;
import com.dalvelia.seg.MaskVisualProperties;

/**
 * An image set with a superimposed series gives fusion: a two-channel object, the registration,
 * scope switches, transfer functions and window/level per channel, fusion buttons in the menu.
 */
class FusionJobTest {

	/**
	 * Payloads of the channel 0 preset display events, in delivery order; the Super scope step
	 * polls them.
	 */
	final LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
	/**
	 * Renderers the viewer's handlers were created for, in creation order; the first must be the
	 * fusion proxy.
	 */
	final List<IDownstream> bound = new ArrayList<IDownstream>();

	/** Collects the handles updates. */
	final IEventHandler collect = new IEventHandler() {
		public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) { got.add(event.getPayload()); }
		public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) { }
		public IDiscardControl provideAccessControl() { return null; }
	};

	/**
	 * Fusion needs both the superimposed series in the image set and its volume events queued
	 * ahead of the base's.
	 */
	@Test
	void fusesSuperimposedSeries() throws Exception {
		// the superimposed series was loaded before (shown alone): its volume events are older than the base's
		List<IInstance> base = TailFixture.series(), sup = VolumeShopStart.createSeries(40, 40, 20, new double[] {-10, -20, -20});
		for (IInstance i : sup) // other data values than the base's
			i.getDicomObject().putDouble(Tag.RescaleSlope, VR.DS, 2);
		// Fetching and filling here, before the fixture exists, queues the superimposed volume's
		// events ahead of any from the base.
		IVolume supVol = VolumeUtil.getVolume(null, sup);
		supVol.fetchVolume(EventManager.getInstance());
		supVol.fillVolume(EventManager.getInstance());
		// the viewer's handlers: window/level sets the opacity in the payload on the renderer it is bound to;
		// the menu section that fusion adds to is opened in the renderer's own handling
		InteractionHandlerConstr viewer = new InteractionHandlerConstr() {
			// Every renderer the handler gets bound to is recorded, so the test can check which
			// one window/level reaches.
			public IInteractionHandler createInteractionHandler(IDownstream ren) {
				bound.add(ren);
				return (event, undo, result) -> {
					// The context menu answers with an empty TransferFunction section, so every
					// button counted below comes from fusion.
					if (event.getPayload() instanceof ContextMenuInfo)
						result.put("TransferFunction", new JSONObject().put("btns", new JSONArray()));
					else
						((IRendererStateProvider) ren).getRendererState().setTf(tf((Double) event.getPayload()).getJSONObject("params"));
					return IInteractionHandler.Update.Single;
				};
			}
		};
		// The fusion menu button checked below must carry this action, with id fuse.wl.
		InteractionHandlerManager.register("action.windowlevel", viewer, icons -> new JSONObject().put("id", "wl"));
		InteractionHandlerManager.register("contextMenu", viewer, null);
		// Registered before the fixture, so handles published during fusion set-up are also
		// queued.
		EventManager.getInstance().register(EventManager.createEventHandlerProvider(collect), "ch.ch0.tf.display.presets");
		TailFixture f;
		// Holding the event manager's lock keeps events from being delivered while the fixture is
		// built.
		synchronized (EventManager.getInstance()) { // no event delivered meanwhile: the sup's old events go first
			f = new TailFixture(new VolumeShopRendererJSONConstr(), base, new FilteredImageSet(new ImageStack(sup)), new BasicDicomObject());
		}
		f.ren.setSize(200, 100, new JSONObject());
		// fuse0 sets the base channel to 0.1 and fuse1 the superimposed one to 0.2, as the first
		// assertAlphas expects.
		fuse(f, "ch0.tf.fuse0", 0.1);
		fuse(f, "ch0.tf.fuse1", 0.2);
		f.awaitRendition();
		// Taken before the scope switches, so later TFs can be checked against the fitted
		// positions.
		List<Object> basePositions = positions(f, "0"), supPositions = positions(f, "1");
		// Both series go up as a single two-channel 16-bit volume, not as two objects.
		assertEquals(List.of("volume-ushort2"), List.copyOf(f.stream().getObjects().values()));
		assertEquals("2", f.stream().getProperty("PrimaryTF", "Channels"));
		// The registration is a row-major 4x4 matrix with x translation 10 in element [0][3]; only
		// channel 1 uploads carry one.
		for (Map<String, Object> upload : f.stream().getUploads()) // sup at x -10, base at x -20: 10 voxels on
			assertEquals(upload.get("channel").equals(1) ? List.of(1, 0, 0, 10, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1) : null, upload.get("registration"));
		assertAlphas(f, 0.1, 0.2);
		// With scope Both, one tfParams sets both channels.
		scope(f, "Both", 0.3);
		assertAlphas(f, 0.3, 0.3);
		// With scope Base, only channel 0 changes; the superimposed channel keeps 0.3.
		scope(f, "Base", 0.4);
		assertAlphas(f, 0.4, 0.3);
		assertEquals(basePositions, positions(f, "0")); // not fitted to the superimposed volume

		VolumeShopStart.send(f.ren, "fusion.scope", "Super");
		JSONObject handles;
		// Skips payloads until one has vo 1; poll returns null after 5 s, and getInt then throws,
		// failing rather than hanging.
		while ((handles = (JSONObject) got.poll(5, TimeUnit.SECONDS)).getInt("vo") != 1)
			;
		// The last alpha point of the superimposed channel still holds 0.3 from the Both step.
		assertEquals(0.3, handles.getJSONObject("ha").getJSONObject("TF").getJSONArray("Alpha").getJSONArray(2).getDouble(1));
		// Under scope Super, window/level reaches the fusion proxy, so only the superimposed
		// opacity becomes 0.5.
		VolumeShopStart.send(f.ren, "action.windowlevel", 0.5);
		f.ren.paint(new RenderingContent());
		assertInstanceOf(VolumeShopFusionProxy.class, bound.get(0));
		assertAlphas(f, 0.4, 0.5);

		int fuseButtons = 0;
		for (Object btn : ((JSONObject) VolumeShopStart.send(f.ren, "contextMenu", new ContextMenuInfo()).get("TransferFunction")).getJSONArray("btns"))
			if (((JSONObject) btn).similar(new JSONObject("{id:'fuse.wl',group:'Fusion',action:'action.windowlevel',loc:'top'}")))
				fuseButtons++;
		// Fusion adds exactly one window/level button to the menu section.
		assertEquals(1, fuseButtons);
		// masks of a fused volume come after both volumes' channels
		f.ren.getVolume().putAddOn("bitmasks", List.of(new MasksJobTest.Bit("b", new MaskVisualProperties(true, 0, 255, 0, 0), new int[] {40, 40, 20})));
		VolumeShopStart.send(f.ren, "masks.available", Set.of("b"));
		// Two volume channels plus one mask give 3.
		assertEquals("3", f.stream().getProperty("PrimaryTF", "Channels"));
		// a capture's own superimposed function is fitted to the superimposed volume too
		SecondaryCaptureJobTest.capture(f.ren, "tfSup", tf(0.2).getJSONObject("params"));
		assertEquals(supPositions, positions(f, "1"));
		f.ren.comm.waitForVolumeComplete(); // the event thread is idle again
		f.ren.finish();
	}

	/**
	 * Alpha stays 0 up to 0.4, then rises to the given opacity at 1; with three points, index 2 is
	 * the one alpha() reads.
	 */
	static JSONObject tf(double opacity) {
		return new JSONObject().put("params", new JSONObject("{\"RenderingMode\":\"VOLUME\",\"Normalize\":true,\"TF\":{\"Alpha\":[[0,0],[0.4,0],[1," + opacity
				+ "]],\"Color\":[[0,[0,0,0]],[1,[255,255,255]]]}}"));
	}

	/**
	 * The destination path selects which channel's function the TF goes to.
	 */
	static void fuse(TailFixture f, String path, double opacity) {
		IEvent e = EventManager.getInstance().createEvent(EventManager.getEventId("tfParams"));
		e.setPayload(tf(opacity));
		e.setDestination(EventManager.createEventHandlerProvider(f.ren), path);
		e.sendSync();
	}

	/**
	 * The scope is switched first, so the TF that follows applies to the new scope.
	 */
	static void scope(TailFixture f, String scope, double opacity) {
		VolumeShopStart.send(f.ren, "fusion.scope", scope);
		VolumeShopStart.send(f.ren, "tfParams", tf(opacity));
	}

	static void assertAlphas(TailFixture f, double base, double sup) throws Exception {
		assertEquals(List.of(base, sup), List.of(alpha(f, "0"), alpha(f, "1")));
	}

	/** Opacity of the last alpha point that the stand-in got last for the channel. */
	static double alpha(TailFixture f, String channel) throws Exception {
		return ((Number) ((List<?>) points(f, channel).get(2)).get(1)).doubleValue();
	}

	/** Positions of the alpha points that the stand-in got last for the channel. */
	static List<Object> positions(TailFixture f, String channel) throws Exception {
		List<Object> positions = new ArrayList<Object>();
		for (Object point : points(f, channel))
			positions.add(((List<?>) point).get(0));
		return positions;
	}

	/**
	 * The last matching Alpha request wins; with none, null is returned and the callers throw.
	 */
	static List<?> points(TailFixture f, String channel) throws Exception {
		List<?> a = null;
		for (Map<String, Object> r : f.stream().getRequests())
			if (r.get("params") instanceof List<?> p && p.indexOf("Alpha") == 0 && p.get(1) instanceof Map<?, ?> m && m.containsKey(channel))
				a = (List<?>) m.get(channel);
		return a;
	}
}
