/*
 * Stand-in for the share SDK's WeChat callback screen (the SDK isn't served by any registry): it
 * opens and closes at once, as there is no WeChat reply to hand on here.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
