package com.dalvelia.renderer.tail.vol.volumeshop;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.gui.ButtonDescFactory;
import com.dalvelia.renderer.interaction.InteractionHandlerManager;
import com.dalvelia.renderer.tail.vol.volumeshop.interaction.hybrid.HybridInteractionHandlerConstr;
import com.dalvelia.renderer.tail.vol.volumeshop.interaction.hybrid.HybridInteractionHandlerPropLi;

/** A vertical drag on the hybrid action becomes the hybrid weight that the server gets. */
class HybridInteractionJobTest {

	/** Sends a drag phase and returns the weight the server has then. */
	static Object drag(TailFixture f, EventDiscardInfo phase, int yDrag) throws Exception {
		// The drag phase travels as discard info, and the y offset is relative to where the drag
		// started.
		IEvent e = EventManager.getInstance().createEvent(EventManager.getEventId("action.hybrid"));
		e.setPayload(new JSONObject().put("yDrag", yDrag));
		e.setDiscardInfo(phase);
		e.setDestination(EventManager.createEventHandlerProvider(f.ren), null);
		e.sendSync();
		return f.stream().getProperty("PrimaryVolRen", "DVR/MIP");
	}

	@Test
	void dragSetsHybridWeight() throws Exception {
		InteractionHandlerManager.register("action.hybrid", new HybridInteractionHandlerConstr(), new HybridInteractionHandlerPropLi());
		TailFixture f = new TailFixture().start();
		// Drops the permits from start-up repaints, so awaitRendition below has to wait for one
		// caused by the drag.
		f.host.repaints.drainPermits();
		// Start alone sends no weight, so the property is still unset.
		assertNull(drag(f, EventDiscardInfo.Start, 0));
		// 250 pixels upwards (negative y) raise the weight by 1, up to 1
		assertEquals(0.4, ((Number) drag(f, EventDiscardInfo.Progress, -100)).doubleValue(), 1e-9);
		f.awaitRendition();
		// -400 pixels would raise the weight by 1.6; it is clamped at 1.
		assertEquals(1, ((Number) drag(f, EventDiscardInfo.Progress, -400)).doubleValue());
		drag(f, EventDiscardInfo.End, -400);
		// the next drag starts from the weight reached
		drag(f, EventDiscardInfo.Start, 0);
		// Starting from 1, 100 pixels down lower it by 0.4, to 0.6.
		assertEquals(0.6, ((Number) drag(f, EventDiscardInfo.Progress, 100)).doubleValue(), 1e-9);

		JSONArray btns = ButtonDescFactory.getInstance().createButtons(new InteractionHandlerManager(), null, f.ren, "vol", "Rendering", "test");
		// The hybrid action must appear as a button in the Rendering group.
		assertTrue(btns.toList().contains(new JSONObject("{id:'vol.hybrid',group:'Rendering',action:'action.hybrid'}").toMap()), btns.toString());
		f.ren.finish();
	}
}
