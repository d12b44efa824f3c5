/*
 * Shows a test's title and, on start, opens either the practice quiz (type 2, passing the ware
 * list and title) or ExamActivity (any other type, passing the exam plan extras). It then closes
 * itself, so going back from the test skips this screen.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.milelio.jsjp.R;

public class TestRemindActivity extends Activity {

	TextView test_title;
	TextView test_wareName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_remind);
		test_title = (TextView) findViewById(R.id.test_title);
		test_wareName = (TextView) findViewById(R.id.test_wareName);
		test_title.setText(getIntent().getStringExtra("test_title"));
	}
	
	public void do_back(View v){
		this.finish();
	}
	
	public void show_test(View v){
		
		Intent intent;
		if(getIntent().getExtras().getInt("type") == 2){
			intent = new Intent(TestRemindActivity.this,TestActivity.class);
			intent.putExtra("ware", getIntent().getExtras().getString("ware"));
			intent.putExtra("test_title", getIntent().getStringExtra("test_title"));			
		} else {   //考试
			intent = new Intent(TestRemindActivity.this,ExamActivity.class);
			intent.putExtra("personId", getIntent().getExtras().getString("personId"));
			intent.putExtra("testTime", getIntent().getExtras().getString("testTime"));
			intent.putExtra("testpaperId", getIntent().getExtras().getString("testpaperId"));
			intent.putExtra("personPlanId", getIntent().getExtras().getString("personPlanId"));
			intent.putExtra("examIdList", getIntent().getExtras().getString("examIdList"));
		}
		// type is passed to both targets; TestActivity reads it again to decide whether to parse
		// ware.
		intent.putExtra("type", getIntent().getExtras().getInt("type"));
		startActivity(intent);
		finish();
	}
}
