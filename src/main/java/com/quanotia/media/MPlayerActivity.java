package com.quanotia.media;

import android.app.Activity;

import org.json.JSONArray;

public class MPlayerActivity extends Activity {
	/** 课程目录（节点含 id, pId, name, sn） */
	public static JSONArray current_logue = new JSONArray();
	/** 正在学习的节点的sn */
	public static int current_sn = 0;
	/** 返回本页面的来源，onResume读取后清空 */
	public static String fromActivity = "";
	public static int testResut = 0;
	public static boolean isShowFace = false;
	/** 视频是否在等待加载，由LiandiMedia设置 */
	public boolean waitLoading = true;
}
