/*
 * Returns the app's versionName from the package manager, or "0.0.0" when its own package is not
 * found.
 */
package com.quanotia.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "0.0.0";
		}
	}
}
