package com.dalvelia.renderer;

/**
 * Payload of a "contextMenu" event: the menu that the renderers fill with their buttons.
 */
public class ContextMenuInfo {
}
