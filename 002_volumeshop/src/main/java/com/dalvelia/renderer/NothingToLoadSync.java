package com.dalvelia.renderer;

/**
 * ILoadCompletedSync of a state change that loads nothing, so it is complete from the start.
 */
public class NothingToLoadSync implements ILoadCompletedSync {

	/**
	 * One shared instance; it holds no state, so every caller can use the same one.
	 */
	private static final NothingToLoadSync instance = new NothingToLoadSync();

	public static NothingToLoadSync getInstance() {
		return instance;
	}
}
