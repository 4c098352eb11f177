package com.dalvelia.icons;

/**
 * Icon cache of a session, handed to the button property listeners that describe buttons.
 */
public interface IIconsCache {
}
