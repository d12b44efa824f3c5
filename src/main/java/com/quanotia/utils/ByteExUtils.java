/*
 * Narrows ints to bytes: int2OneByte keeps the low 8 bits, so 200 gives -56, and int2Bytes turns
 * 0x01020304 into {1, 2, 3, 4}.
 */
package com.quanotia.utils;

public class ByteExUtils {
	public static byte int2OneByte(int value) {
		return (byte) (value & 0xff);
	}

	/** 大端序的4个字节 */
	public static byte[] int2Bytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
				(byte) (value >>> 8), (byte) value };
	}
}
