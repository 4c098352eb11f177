package com.dalvelia.renderer.interaction;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import org.json.JSONObject;

/**
 * Base of drag interactions: the phase of the event (Start, Progress, End) selects the hook that
 * gets its JSONObject payload (e.g. "yDrag", pixels dragged since the start).
 */
public abstract class InteractionHandler implements IInteractionHandler {

	/**
	 * An event without a phase counts as Progress.
	 */
	@Override
	public IInteractionHandler.Update handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		// The payload must be a JSONObject; any other type makes this cast throw
		// ClassCastException.
		JSONObject payload = (JSONObject)event.getPayload();
		EventDiscardInfo di = event.getDiscardInfo();
		if (di == EventDiscardInfo.Start)
			return handleStart(payload);
		if (di == EventDiscardInfo.End)
			return handleEnd(payload);
		// Every phase other than Start and End goes to handleProgress, as does a missing phase.
		return handleProgress(payload);
	}

	protected abstract IInteractionHandler.Update handleStart(JSONObject payload);

	protected abstract IInteractionHandler.Update handleProgress(JSONObject payload);

	protected abstract IInteractionHandler.Update handleEnd(JSONObject payload);
}
