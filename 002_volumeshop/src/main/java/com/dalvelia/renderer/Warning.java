package com.dalvelia.renderer;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;

import org.json.JSONObject;

/**
 * Shows and hides warnings of a display set: a "warning" event to "ch.&lt;channel&gt;.warning" with
 * the display set "ds", the warning "id", "show" and, when shown, the message key "msg".
 */
public class Warning {

	/**
	 * The event id is resolved once, when the class loads.
	 */
	protected static final int eventWarning = EventManager.getEventId("warning");

	/**
	 * @param messageKey i18n key of the text ("@VolumeProcessed")
	 * @param unused not used
	 */
	public static void showWarning(String channel, int dsNr, String warningId, String messageKey, Object unused) {
		// The unused argument is ignored. hideWarning sends the same keys except "msg".
		send(channel, new JSONObject().put("ds", dsNr).put("id", warningId).put("show", true).put("msg", messageKey));
	}

	public static void hideWarning(String channel, int dsNr, String warningId) {
		send(channel, new JSONObject().put("ds", dsNr).put("id", warningId).put("show", false));
	}

	protected static void send(String channel, JSONObject payload) {
		IEvent e = EventManager.getInstance().createEvent(eventWarning);
		e.setPayload(payload);
		// The event has no source and is routed only by the channel path.
		e.setDestination(null, "ch." + channel + ".warning");
		// Asynchronous, so handlers get a null result and the caller does not wait.
		e.sendAsync();
	}
}
