/*
 * Hashes a string's UTF-8 bytes with MD5 as lowercase hex, two digits per byte. If MD5 is
 * unavailable, it logs through LogLog and returns "".
 */
package com.tornetix.log4j.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.helpers.LogLog;

public class MD5 {

	public static String compute(String text) {
		StringBuffer sb = new StringBuffer();
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			for (byte b : digest) {
				// The & 0xff widens the signed byte to 0..255, so -1 prints as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (NoSuchAlgorithmException e) {
			LogLog.error(e.getMessage());
		}
		return sb.toString();
	}
}
