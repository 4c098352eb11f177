/*
 * Passes the "Use Transformation" property name and flag to BooleanCmd.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command;

public class UseTransformationProperty extends BooleanCmd {
	public UseTransformationProperty(boolean enabled) {
		super("Use Transformation", enabled);
	}
}
