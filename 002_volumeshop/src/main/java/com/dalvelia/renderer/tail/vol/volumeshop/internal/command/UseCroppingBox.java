/*
 * Passes the "Use Cropping Box" property name and flag to BooleanCmd.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

public class UseCroppingBox extends BooleanCmd {
	public UseCroppingBox(boolean enabled) {
		super("Use Cropping Box", enabled);
	}
}
