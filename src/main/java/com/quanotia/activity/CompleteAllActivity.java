/*
 * Shows the fixed activity_completeall layout without loading any data. do_back closes it.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.milelio.jsjp.R;

/**
 * 考完：正式考试的题目全部做完后显示的页面
 */
public class CompleteAllActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_completeall);
	}

	public void do_back(View v) {
		finish();
	}
}
