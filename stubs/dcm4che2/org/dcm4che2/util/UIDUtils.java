/*
 * Small stand-in replacement for the dcm4che2 toolkit, written for this project (dcm4che2 is not
 * served by the package registries here). Only the members the project uses, doing the real work.
 */
package org.dcm4che2.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * UID generation.
 */
public class UIDUtils {
	/**
	 * New globally unique UID: "2.25." followed by a random UUID as an unsigned decimal number.
	 */
	public static String createUID() {
		UUID u = UUID.randomUUID();
		byte[] b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
		return "2.25." + new BigInteger(1, b);
	}
}
