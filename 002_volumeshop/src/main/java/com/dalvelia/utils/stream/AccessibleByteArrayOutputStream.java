package com.dalvelia.utils.stream;

import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream whose buffer can be read without copying.
 */
public class AccessibleByteArrayOutputStream extends ByteArrayOutputStream
{
	public AccessibleByteArrayOutputStream(int size) {
		super(size);
	}

	/**
	 * The internal buffer (no copy); valid up to length().
	 */
	public byte[] getBuffer() {
		// The buffer is replaced whenever it grows, so an array obtained earlier goes stale after
		// later writes. Bytes past length() are leftovers.
		return buf;
	}

	/**
	 * Number of valid bytes in the buffer.
	 */
	public int length() {
		return count;
	}
}
