/*
 * Tests VolumeRenderer's base logic with a minimal subclass whose upstream counts repaint
 * requests. updateRequest repaints only while the state tickets differ from those of the last
 * paint. tfParams events reach applyTransferFunction. Action events are routed by phase to one
 * registered interaction handler, whose buttons the factory describes. All tests share the static
 * event session and the instance counters.
 */
package com.dalvelia.renderer.vol;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.ILoadCompletedSync;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.gui.ButtonDescFactory;
import com.dalvelia.renderer.interaction.IInteractionHandler.Update;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerManager;
import com.dalvelia.renderer.vol.cropping.CroppingBox;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class VolumeRendererTest
{
	/**
	 * One event session serves the whole class, and every event is created in it.
	 */
	static EventManager man = EventManager.createSession("vr");
	/**
	 * repaints counts upstream updateRequest calls; created counts handler instantiations.
	 */
	int repaints, created;
	String log = "";
	JSONObject tfGot;

	class Ren extends VolumeRenderer<RendererStateVolume> {
		Ren() {
			super(new HashMap<String, Object>(), new RendererStateVolume());
			set(new IUpstream() {
				public void updateRequest() { repaints++; }
				public String getRendererId() { return "r"; }
				public String getChannel() { return "c"; }
			});
		}
		protected void applyTransferFunction(JSONObject tf, EventDiscardInfo di) {
			super.applyTransferFunction(tf, di);
			// Records what reached the hook after the base handling.
			tfGot = tf;
		}
		public int getStatePixBTicket() { return 100; }
		public void updateCroppingBox(CroppingBox croppingBox) {}
		public void paint(RenderingContent renContent) {}
		public void setSize(int width, int height, JSONObject info) {}
		public ILoadCompletedSync setState(int newState) { return null; }
		public void updateTF(JSONObject transferFunction) {}
		public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {}
		public IDiscardControl provideAccessControl() { return null; }
	}

	IEvent event(String name, Object payload, EventDiscardInfo di) {
		IEvent e = man.createEvent(EventManager.getEventId(name));
		e.setPayload(payload);
		e.setDiscardInfo(di);
		return e;
	}

	@Test
	void repaintIsRequestedOnlyWhenTicketsDifferFromTheLastPaint() {
		Ren r = new Ren();
		// The rendered tickets still differ from the state's, so this call requests a repaint.
		r.updateRequest();
		r.ticketPixBRendered = r.getStatePixTicket();
		r.ticketMetaRendered = r.getStateMetaTicket();
		// The rendered tickets now equal the state's, so there is no second repaint.
		r.updateRequest();
		assertEquals(1, repaints);
		JSONObject tf = new JSONObject();
		// The Progress phase of tfParams passes on the same JSON object, not a copy, and requests
		// one repaint.
		r.handleEvent(event("tfParams", tf, EventDiscardInfo.Progress), null, null);
		assertSame(tf, tfGot);
		assertEquals(2, repaints);
	}

	@Test
	void actionsGoToTheirHandlerByPhaseAndDescribeTheirButtons() {
		InteractionHandlerManager.register("action.t", new com.dalvelia.renderer.interaction.InteractionHandlerConstr() {
			public InteractionHandler createInteractionHandler(com.dalvelia.renderer.IDownstream ren) {
				created++;
				return new InteractionHandler() {
					protected Update handleStart(JSONObject p) { log += "S"; return Update.None; }
					protected Update handleProgress(JSONObject p) { log += p.get("y"); return Update.Single; }
					protected Update handleEnd(JSONObject p) { log += "E"; return null; }
				};
			}
		}, ic -> new JSONObject().put("id", "t"));
		Ren r = new Ren();
		JSONObject p = new JSONObject().put("y", 1);
		for (EventDiscardInfo di : new EventDiscardInfo[] {EventDiscardInfo.Start, EventDiscardInfo.Progress, EventDiscardInfo.End})
			r.handleEvent(event("action.t", p, di), null, null);
		// An action with no registered handler and no phase leaves the log unchanged.
		r.handleEvent(event("action.none", p, null), null, null);
		assertEquals("S1E", log);
		// One handler serves all three phases.
		assertEquals(1, created);
		// Only Progress returned Update.Single; None and null request nothing.
		assertEquals(1, repaints);
		// the registry is shared: other actions may be registered too
		JSONArray btns = ButtonDescFactory.getInstance().createButtons(new InteractionHandlerManager(), null, r, "fuse", "Fusion", "vr");
		// The button id is the prefix "fuse" joined to "t", along with the group and the action
		// name.
		assertTrue(btns.toList().stream().anyMatch(b -> new JSONObject((java.util.Map<?, ?>)b).similar(new JSONObject("{'action':'action.t','id':'fuse.t','group':'Fusion'}"))));
	}
}
