/*
 * Creates a folder with its parents; mkdirs returns false if the folder exists already or cannot
 * be made.
 */
package com.quanotia.utils;

import java.io.File;

public class FileUtils {
	public static boolean createFolder(File folder) {
		return folder.mkdirs();
	}
}
