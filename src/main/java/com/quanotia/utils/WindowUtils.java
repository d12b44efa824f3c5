/*
 * Reports the display's width and height in pixels from the static context held by
 * ApplicationContext, which must be set before either call.
 */
package com.quanotia.utils;

import com.quanotia.application.ApplicationContext;

public class WindowUtils {
	public static int getWidth() {
		return ApplicationContext.mContext.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getHeight() {
		return ApplicationContext.mContext.getResources().getDisplayMetrics().heightPixels;
	}
}
