/*
 * Logging contract shaped like android.util.Log: each of the five levels takes a tag and a
 * message, with an optional Throwable, and returns an int.
 */
package com.quanotia.photo.photoview.log;

public interface Logger {
	public int d(String tag, String msg);

	public int e(String tag, String msg);

	public int w(String tag, String msg);

	public int i(String tag, String msg);

	public int v(String tag, String msg);

	public int d(String tag, String msg, Throwable tr);

	public int e(String tag, String msg, Throwable tr);

	public int w(String tag, String msg, Throwable tr);

	public int i(String tag, String msg, Throwable tr);

	public int v(String tag, String msg, Throwable tr);
}
