/*
 * Exposes the external storage root; the exam tests delete jsjp/temp under it to take the question
 * bank away.
 */
package com.quanotia.utils;

import android.os.Environment;

import java.io.File;

public class StorageUtils {
	/** 外部存储的根目录 */
	public static File getStorageFile() {
		return Environment.getExternalStorageDirectory();
	}
}
