package com.quanotia.activity;

import android.app.Activity;

public class LoginActivity extends Activity {
	/** 学习类型（cx, cy, nt, aq）与其名称，由LoginTypeActivity设置 */
	public static String usertype = "";
	public static String typename = "";
	/** 所选地区，由CityActivity设置 */
	public static String areaName = "";
	public static String areaId = "";

	public static void loginOut(Activity activity) {
	}
}
