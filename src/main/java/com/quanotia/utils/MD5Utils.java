/*
 * Hashes bytes with MD5 into 16 bytes, each printed as two hex digits; masking with 0xff prints
 * byte -1 as "ff". A missing algorithm is rethrown unchecked.
 */
package com.quanotia.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
	/** 32位小写十六进制的MD5 */
	public static String getMD5Str(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
