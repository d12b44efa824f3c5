/*
 * Shows a full-screen splash layout, then after two seconds opens LoginActivity and finishes
 * itself. A Handler created with the activity carries the delay as one empty message, and
 * onDestroy drops any pending message.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.milelio.jsjp.R;

public class LauncherActivity extends Activity {
	Context context;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent(context,LoginActivity.class);
			startActivity(intent);
			LauncherActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏
		setContentView(R.layout.activity_launcher);
		context = this;
		handler.sendEmptyMessageDelayed(0, 2000);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending what-0 message stops the delayed jump to login once this activity
		// is gone, for example when the user leaves before two seconds pass.
		handler.removeMessages(0);
	}
	
	
}
