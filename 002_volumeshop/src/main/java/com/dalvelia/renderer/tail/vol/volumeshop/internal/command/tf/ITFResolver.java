/*
 * Handler for one transfer-function key: resolve appends commands for changed values, dissolve
 * appends commands for a key no longer sent.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command.tf;

import java.util.List;

public interface ITFResolver {
	
	public void resolve(TFState state, String context, Object content, int channel, List<RawCmd> cmds);
	public void dissolve(String context, String tfParam, int channel, List<RawCmd> cmds);
	
}
