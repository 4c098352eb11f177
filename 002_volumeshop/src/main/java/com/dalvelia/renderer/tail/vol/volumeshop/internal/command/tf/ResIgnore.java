/*
 * Resolver for keys that produce no commands. Both methods leave the list unchanged and never
 * touch the state, so such keys are never reported obsolete.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal.command.tf;

import java.util.List;

public class ResIgnore implements ITFResolver {

	@Override
	public void resolve(TFState state, String context, Object content, int channel, List<RawCmd> cmds) {
	}
	@Override
	public void dissolve(String context, String tfParam, int channel, List<RawCmd> cmds) {
	}

}
