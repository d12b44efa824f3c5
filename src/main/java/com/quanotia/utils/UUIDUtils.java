/*
 * Returns a random UUID in its 36-character text form with hyphens.
 */
package com.quanotia.utils;

import java.util.UUID;

public class UUIDUtils {
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
}
