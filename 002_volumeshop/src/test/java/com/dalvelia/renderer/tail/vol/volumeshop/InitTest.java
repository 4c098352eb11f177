package com.dalvelia.renderer.tail.vol.volumeshop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dcm4che2.data.BasicDicomObject;
import org.junit.jupiter.api.Test;

import com.dalvelia.common.progress.IProgressInfo;
import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import volumeshop.standin.StandInServer;

/** Create and initialise a renderer; bricks uploaded, then loaded from the server's cache. */
class InitTest {

	@Test
	void initialisesUploadsAndLoadsFromCache() throws Exception {
		LinkedBlockingQueue<IEvent> progress = new LinkedBlockingQueue<IEvent>();
		IEventHandler collect = new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) { progress.add(event); }
			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) { }
			public IDiscardControl provideAccessControl() { return null; }
		};
		List<IInstance> series = TailFixture.series();
		// Registered before the first fixture is built, so the opening progress event lands in the
		// queue; the poll below waits up to 10 seconds for it.
		EventManager.getInstance().register(EventManager.createEventHandlerProvider(collect), "progr.ren0");
		TailFixture first = new TailFixture(new VolumeShopRendererSwingConstr(), series, new FilteredImageSet(), new BasicDicomObject());
		// The first event carries the progress info; observing it sends later updates into the
		// same queue that the loop below drains.
		IProgressInfo info = (IProgressInfo)progress.poll(10, TimeUnit.SECONDS).getPayload();
		info.registerObserver(collect);
		info.activate();
		first.start();

		StandInServer.Stream stream = first.stream();
		String key = first.ren.getVolume().getKey();
		assertEquals("volume-ushort1", stream.getObjects().get(key));
		// Index range of a 40x40x20 volume: each maximum is one less than the size.
		assertEquals("{maximum={x=39, y=39, z=19}, minimum={x=0, y=0, z=0}}", String.valueOf(stream.getProperty("PrimaryVolRen", "Bounding Box")));
		// Brick count and cache state are checked only after the upload has finished.
		first.ren.comm.waitForVolumeComplete();
		assertEquals(4, stream.getBricks(key));
		assertTrue(TailFixture.server.isCached(key));
		// Each pass must get a progress event within 10 seconds, so a stalled upload fails instead
		// of hanging.
		while (info.getFraction() < 1)
			assertNotNull(progress.poll(10, TimeUnit.SECONDS));

		// Same series, so the same volume key: the server loads the volume from its cache and no
		// bricks are sent.
		TailFixture second = new TailFixture(new VolumeShopRendererJSONConstr(), series, new FilteredImageSet(), new BasicDicomObject());
		second.start();
		assertEquals(List.of(key), second.stream().getCachedLoads());
		assertEquals(0, second.stream().getBricks(key));
		first.ren.finish();
		second.ren.finish();
	}
}
