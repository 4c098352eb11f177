package com.dalvelia.renderer.gui;

import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.InteractionHandlerManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the context-menu button descriptors of the interaction handlers that a manager knows.
 */
public class ButtonDescFactory {

	private static final ButtonDescFactory instance = new ButtonDescFactory();

	public static ButtonDescFactory getInstance() {
		return instance;
	}

	/**
	 * One descriptor per registered action with a button: the listener's JSON with its id
	 * prefixed ("&lt;prefix&gt;.&lt;id&gt;"), the "group" and the "action" event name. The buttons
	 * take no icons from a cache here, and the menu, renderer and session do not change them.
	 */
	public JSONArray createButtons(InteractionHandlerManager ihMan, ContextMenuInfo menInfo, IDownstream ren, String prefix,
			String group, String sessionId) {
		JSONArray btns = new JSONArray();
		for (Map.Entry<String, IButtonPropertyListener> e : ihMan.getButtons().entrySet()) {
			// The icons cache is null, so listeners must describe their button without one.
			JSONObject btn = e.getValue().create(null);
			// For example, prefix "ren1" and id "zoom" give "ren1.zoom". A descriptor without "id"
			// makes getString throw a JSONException.
			btn.put("id", prefix + "." + btn.getString("id"));
			btn.put("group", group);
			// The map key is the name of the action event.
			btn.put("action", e.getKey());
			btns.put(btn);
		}
		return btns;
	}
}
