/*
 * Help screen for question types: one button opens TipsActivity with a fixed title, others open
 * ProblemActivity using the tapped view's tag as "quesType". Both close this screen, so back skips
 * it.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.milelio.jsjp.R;

/**
 * 问题中心-问题发布帮助说明页面，其中包含学员使用小贴士、常见问题帮助等
 */
public class QuesTypeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ques_type);
	}

	
	public void do_back(View view){
		finish();
	}

	//APP使用小贴士页面
	public void show_tips(View view){
		Intent intent=new Intent(this, TipsActivity.class);
		intent.putExtra("title", "APP使用小贴士");
		startActivity(intent);
		finish();
	}
	//问题详情页
	public void show_problem(View view){
		Intent intent=new Intent(this, ProblemActivity.class);
		intent.putExtra("quesType", view.getTag().toString());
		startActivity(intent);
		finish();
	}
}
