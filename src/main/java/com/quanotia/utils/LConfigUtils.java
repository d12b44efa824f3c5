/*
 * Reads and writes strings in the lconfig preferences. getString returns "" for an absent key, and
 * setString writes at once with commit, ignoring whether the write succeeded.
 */
package com.quanotia.utils;

import android.content.Context;

/** 应用配置，保存在 lconfig 中 */
public class LConfigUtils {
	public static String getString(Context context, String key) {
		return context.getSharedPreferences("lconfig", Context.MODE_PRIVATE).getString(key, "");
	}

	public static void setString(Context context, String key, String value) {
		context.getSharedPreferences("lconfig", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
