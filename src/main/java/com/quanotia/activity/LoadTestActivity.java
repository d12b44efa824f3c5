/*
 * Checks whether the stored question bank is current. If it is, the activity forwards straight to
 * the matching exam, exercise, reminder or simulation screen; if not, it shows a download screen.
 * Downloading runs in two steps: getExamUrl asks the server for a file URL, decrypting the
 * response's internal payload with the stored key, then getExams fetches that file while the bar
 * shows progress. On success the version is saved and newIP is cleared in jsjp_info, and control
 * passes to nextActivity.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.milelio.jsjp.R;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StorageUtils;
import com.quanotia.utils.StringUtils;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadTestActivity extends Activity{
	ProgressBar bar;
	TextView remindtext;
	int progress = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skips the download only when the saved version equals IndexActivity.version and newIP
		// has been set to false; newIP defaults to true, so a first launch always goes to init.
		if(IndexActivity.version.equals(getSharedPreferences("jsjp_info", Context.MODE_PRIVATE).getString("version", null)) &&
				!getSharedPreferences("jsjp_info", Context.MODE_PRIVATE).getBoolean("newIP", true)){
			nextActivity();
		}else{
			init();
		}
	}
	
	/**
	 * Only this path inflates the layout, so bar is assigned before any download can report
	 * progress.
	 */
	private void init(){
		setContentView(R.layout.activity_loadtest);
		bar=(ProgressBar)findViewById(R.id.progressbar);
		remindtext=(TextView)findViewById(R.id.remindtext);
	}
	
	/**
	 * Picks the target screen from the int extra type: 1 exam, 2 test reminder, 3 and 4 exercise,
	 * anything else simulation. It copies the extras that screen needs and finishes so that Back
	 * does not return here. The launching intent must carry extras.
	 */
	private void nextActivity(){
		Intent intent;
		
		if(getIntent().getExtras().getInt("type") == 2 ){
			intent=new Intent(LoadTestActivity.this,TestRemindActivity.class);
			intent.putExtra("test_title", getIntent().getStringExtra("test_title"));
			intent.putExtra("ware", getIntent().getExtras().getString("ware"));
		}else if(getIntent().getExtras().getInt("type") == 1){
			intent=new Intent(LoadTestActivity.this,ExamActivity.class);
			intent.putExtra("personId", getIntent().getExtras().getString("personId"));
			intent.putExtra("testTime", getIntent().getExtras().getString("testTime"));
			intent.putExtra("testpaperId", getIntent().getExtras().getString("testpaperId"));
			intent.putExtra("personPlanId", getIntent().getExtras().getString("personPlanId"));
			intent.putExtra("examIdList", getIntent().getExtras().getString("examIdList"));
		}else if(getIntent().getExtras().getInt("type") == 3){
			intent=new Intent(LoadTestActivity.this,ExerciseActivity.class);
			intent.putExtra("catypeId", getIntent().getExtras().getInt("catypeId"));
		}else if(getIntent().getExtras().getInt("type") == 4){
			intent=new Intent(LoadTestActivity.this,ExerciseActivity.class);
			intent.putExtra("catypeId", getIntent().getExtras().getInt("catypeId"));
		}else{
			intent=new Intent(LoadTestActivity.this,SimulationActivity.class);
			intent.putExtra("internal", getIntent().getExtras().getString("internal"));
		}
		intent.putExtra("type", getIntent().getExtras().getInt("type"));
		startActivity(intent);
		finish();
	}
	/**
	 * 2.1.13 题库下载接口
	 */
	private void getExamUrl() {
		HttpUtils.post(this, HttpUtils.baseurl + "/app/loadExam.do", null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// The internal field is decrypted before result is checked, so a decryption or
					// parse failure for any result ends in the catch blocks and no branch runs.
					JSONObject internal = new JSONObject(StringUtils.decryptDES(
							response.getString("internal"),getSharedPreferences("jsjp_info", Context.MODE_PRIVATE).getString("key", null)));
					if (response.getString("result").equals("1000")) {
						Log.i("测试---2.1.13题库下载接口", internal.toString());	
						getExams(internal.getString("examFileUrl"));
					} else if(response.getInt("result") == 1002){
						LoginActivity.loginOut(LoadTestActivity.this);
					}else{
						Log.i("2.1.13题库下载接口", internal.getString("errorMessage"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(LoadTestActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * 下载题库文件到本地临时目录
	 */
	
	private void getExams( String url) {
		// The downloaded file is written to jsjp/temp under the directory returned by
		// StorageUtils.getStorageFile().
		HttpUtils.get(this,url, new FileAsyncHttpResponseHandler(new File(StorageUtils.getStorageFile(),"/jsjp/temp")){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				Toast.makeText(LoadTestActivity.this, "下载题库失败！", Toast.LENGTH_LONG).show();
			}
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
				// Converts bytes to a whole percentage, for example 512 of 2048 bytes gives 0.25,
				// then 25.
				bar.setProgress((int)(((float)bytesWritten / totalSize)*100));
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				// These writes come before nextActivity so that a later launch meets the skip
				// condition in onCreate.
				getSharedPreferences("jsjp_info", Context.MODE_PRIVATE).edit().putString("version", IndexActivity.version).commit();
				getSharedPreferences("jsjp_info", Context.MODE_PRIVATE).edit().putBoolean("newIP",false).commit();
				nextActivity();
			}
		});
	}
	
	public void do_back(View v){
		finish();
	}
	
	public void down_load(View v){
		// Without Wi-Fi, including no connection at all, the orange dialog is shown instead;
		// hide_orange then hides it and starts the download anyway.
		if(!isWifiConnected()){
			findViewById(R.id.orange_dialog).setVisibility(View.VISIBLE);
		}else{
			getExamUrl();
		}
	}
	
	public void hide_orange(View v){
		findViewById(R.id.orange_dialog).setVisibility(View.GONE);
		getExamUrl();
	}
	
	/**
	 * Returns true only when the active network is Wi-Fi; a missing ConnectivityManager or no
	 * active network gives false.
	 */
	private boolean isWifiConnected(){
		ConnectivityManager cm=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if(cm != null){
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
				return true;
			}
		}
		return false;
	}
}
