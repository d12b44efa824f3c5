/*
 * cipher builds a fresh Cipher on each call, so encryption and decryption share no state. Text is
 * UTF-8 in both directions.
 */
package com.quanotia.utils;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 字符串工具：DES加解密（DES/ECB/PKCS5Padding，密文为Base64），手机号校验
 */
public class StringUtils {

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec uses the first 8 UTF-8 bytes of the key string, and a shorter key throws.
		cipher.init(mode, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher;
	}

	public static String encryptDES(String text, String key) throws Exception {
		return Base64.getEncoder().encodeToString(
				cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8")));
	}

	public static String decryptDES(String text, String key) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(
				Base64.getDecoder().decode(text)), "UTF-8");
	}

	public static boolean isPhoneNumber(String number) {
		// Matches exactly 11 digits: a 1, then a digit from 3 to 9, then nine more; null gives
		// false.
		return number != null && number.matches("^1[3-9]\\d{9}$");
	}
}
