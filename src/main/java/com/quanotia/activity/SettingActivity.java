/*
 * Routes to the password, feedback and version screens. Logout first asks for confirmation in a
 * dialog built in onCreate and reused on each tap. Confirming dismisses the dialog and calls
 * LoginActivity.loginOut.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.milelio.jsjp.R;
import com.quanotia.custom.MyDialog;

/**
 * 设置：修改密码、意见反馈、版本更新、退出登录
 */
public class SettingActivity extends Activity {
	MyDialog loginOutDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// The dialog is dismissed before loginOut finishes this activity.
		loginOutDialog = new MyDialog(this, "是否退出登录", "退出", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginOutDialog.dismiss();
				LoginActivity.loginOut(SettingActivity.this);
			}
		});
	}

	public void do_back(View v) {
		finish();
	}

	public void show_modify_pass(View v) {
		startActivity(new Intent(this, ModifyPassActivity.class));
	}

	public void show_feedback(View v) {
		startActivity(new Intent(this, FeedbackActivity.class));
	}

	public void show_version(View v) {
		startActivity(new Intent(this, VersionActivity.class));
	}

	public void login_out(View v) {
		loginOutDialog.show();
	}
}
