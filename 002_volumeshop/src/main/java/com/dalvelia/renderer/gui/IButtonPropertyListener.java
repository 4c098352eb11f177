package com.dalvelia.renderer.gui;

import com.dalvelia.icons.IIconsCache;

import org.json.JSONObject;

/**
 * Describes the context-menu button of an interaction handler.
 */
public interface IButtonPropertyListener {

	/**
	 * @return the button descriptor, at least its "id"
	 */
	JSONObject create(IIconsCache iconsCache);
}
