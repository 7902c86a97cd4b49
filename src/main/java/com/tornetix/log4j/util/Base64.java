/*
 * Encodes bytes as standard Base64 through the JDK's basic encoder.
 */
package com.tornetix.log4j.util;

public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
