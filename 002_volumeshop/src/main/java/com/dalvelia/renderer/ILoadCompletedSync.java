package com.dalvelia.renderer;

/**
 * Returned by IDownstream.setState: stands for the loading of the images that the new state needs.
 */
public interface ILoadCompletedSync {
}
