package com.dalvelia.renderer;

/**
 * Describes how the rendering server blends two rendering modes itself.
 */
public interface IBlendingDescr {

	/** Mode the blend is rendered with (e.g. "Hybrid"). */
	String getMode();

	/** Mode blended from ("DVR", "MIP", "Hybrid"). */
	String getPrev();

	/** Mode blended to. */
	String getNext();
}
