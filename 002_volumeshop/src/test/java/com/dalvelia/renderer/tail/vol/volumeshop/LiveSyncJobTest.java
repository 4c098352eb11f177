package com.dalvelia.renderer.tail.vol.volumeshop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.tail.vol.volumeshop.internal.livesync.LiveSyncDbgVisualizer;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;

/** A live point behind the ball turns the view to the far side and pans it to the centre; debug lines. */
class LiveSyncJobTest {

	/**
	 * Every point uses y 17 and z 0 in frame of reference 1.2.3.4.
	 */
	static Object liveSync(TailFixture f, int dsNr, double x, EventDiscardInfo di) throws Exception {
		return liveSync(f, dsNr, new Point3dFoR(x, 17, 0, "1.2.3.4"), di);
	}

	static Object liveSync(TailFixture f, int dsNr, Point3dFoR p, EventDiscardInfo di) throws Exception {
		IEvent e = EventManager.getInstance().createEvent(EventManager.getEventId("liveSync"));
		e.setPayload(new Object[] {dsNr, p});
		e.setDiscardInfo(di);
		e.setDestination(EventManager.createEventHandlerProvider(f.ren), null);
		e.sendSync();
		// Returns the view after the synchronous send, for comparing with the one before.
		return f.stream().getProperty("PrimaryVolRen", "Viewing Transformation");
	}

	/** Display position of patient point (x, 17, 0); z of the result: data y of the direction to the viewer. */
	static Point3d view(TrafoStack t, double x) {
		Point3d p = new Point3d(x, 17, 0);
		// Patient to data first, then data to display.
		t.getPatientSpaceTrafo().getPatientToData().transform(p);
		t.getDataToDisplay().transform(p);
		Vector3d toViewer = new Vector3d(0, 0, -1);
		t.getDisplayToData().transform(toViewer);
		// The sign of the data y of the direction to the viewer tells which side the view looks
		// from; 1 is the +y side.
		return new Point3d(p.x, p.y, Math.signum(toViewer.y));
	}

	@Test
	void turnsAndPansTowardsUnobstructedViewAndPublishesDebugLines() throws Exception {
		TailFixture f = new TailFixture().start();
		TrafoStack t = f.ren.getTrafoStack();
		// the ball (centre at patient 0,0,0, radius 13) hides the point from the anterior viewer
		Object front = f.stream().getProperty("PrimaryVolRen", "Viewing Transformation");
		// Data set 0 leaves the view as it was; data set 1 turns it.
		assertEquals(front, liveSync(f, 0, 0, EventDiscardInfo.Start));
		assertNotEquals(front, liveSync(f, 1, 0, EventDiscardInfo.Start));
		// The point ends up at display position (100, 50), seen from the +y side.
		assertTrue(view(t, 0).epsilonEquals(new Point3d(100, 50, 1), 1e-6));
		// a moving point: turned on from the current view, not back to the front
		liveSync(f, 1, 6, EventDiscardInfo.Progress);
		// After moving to x 6, the point is still at (100, 50) from the same side.
		assertTrue(view(t, 6).epsilonEquals(new Point3d(100, 50, 1), 1e-6));
		// above the ball every direction is clear, the current one too: the view stays
		Object turned = f.stream().getProperty("PrimaryVolRen", "Viewing Transformation");
		// z 16 lies above the radius of 13, so the current direction is clear and nothing is sent.
		assertEquals(turned, liveSync(f, 1, new Point3dFoR(0, 0, 16, "1.2.3.4"), EventDiscardInfo.Start));
		assertEquals(turned, liveSync(f, 1, new Point3dFoR(0, 0, 16, "1.2.3.4"), EventDiscardInfo.Progress));

		LinkedBlockingQueue<Object[]> markup = new LinkedBlockingQueue<Object[]>();
		EventManager.getInstance().register(EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) { markup.add((Object[]) event.getPayload()); }
			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) { }
			public IDiscardControl provideAccessControl() { return null; }
		}), "markup.handler");
		Point3dFoR pt = new Point3dFoR(0, 0, 0, "1.2.3.4");
		LiveSyncDbgVisualizer dbg = new LiveSyncDbgVisualizer(t, 1, pt);
		dbg.add(new Point3d(20, 20, 10), new Vector3d(0, 1, 1), 0, 5);
		dbg.publish();
		Object[] pl = markup.poll(5, TimeUnit.SECONDS);
		// The published payload holds the given point instance itself, not a copy.
		assertSame(pt, pl[2]);
		assertEquals("[0,0,0,0,5,10]", ((JSONObject) pl[3]).getJSONArray("lines").get(0).toString());
		f.ren.finish();
	}
}
