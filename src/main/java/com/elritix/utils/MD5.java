/*
 * Hashes bytes with the platform's MD5 and writes the digest as hex text; the checked exception is
 * rethrown unchecked, so callers need no try block.
 */
package com.elritix.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/** The lower-case 32-character hex MD5 of the bytes. */
	public static String strMD5(byte[] input) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(input)) {
				// Masking with 0xff stops negative bytes from printing with an ffffff prefix; each
				// of the 16 digest bytes gives two characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
