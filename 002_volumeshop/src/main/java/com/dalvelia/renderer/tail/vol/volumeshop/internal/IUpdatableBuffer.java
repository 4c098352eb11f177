/*
 * Target for rendition data: it is given a stream and a byte length to update its buffer from.
 */
package com.dalvelia.renderer.tail.vol.volumeshop.internal;

import java.io.InputStream;

public interface IUpdatableBuffer {

	void updateBuffer(InputStream in, int length);
}
