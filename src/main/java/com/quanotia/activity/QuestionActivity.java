/*
 * Shows the question board and routes to tips, topic lists and the question-type help. Each
 * onResume reloads only while the static isChange flag is true: onCreate sets it, a successful
 * load clears it, so returning to this screen does not refetch unless other code sets it again.
 * The load posts to exchangeBar.do on the province server in HttpUtils.baseurl, decrypts the
 * "internal" payload with the stored key and lets frush_questions build one row per board entry.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milelio.jsjp.R;
import com.quanotia.application.ApplicationContext;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问题中心：包含问题列表、问题类型帮助、发布问题。
 */
public class QuestionActivity extends Activity {

	LinearLayout boardInfo_layout;
	
	/**
	 * Public and static so other screens can set it to force a reload the next time this one
	 * resumes.
	 */
	public static boolean isChange=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		boardInfo_layout=(LinearLayout)findViewById(R.id.boardInfo_layout);
		isChange=true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(isChange){
			init();
		}
		
	}

	private void init() {
		HttpUtils.post(this, HttpUtils.baseurl+"/app/exchangeBar.do", null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// Decryption and parsing happen before the result check, so a payload that
					// fails here skips every branch, including the 1002 logout.
					JSONObject internal=new JSONObject(StringUtils.decryptDES(response.getString("internal"), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
					if(response.getString("result").equals("1000")){
						JSONArray boardInfo=internal.getJSONArray("boardInfo");
						frush_questions(boardInfo);
						// Cleared only on success, so any failure or error result is retried on
						// the next resume.
						isChange=false;
					}else if(response.getInt("result") == 1002){
						// Result 1002 triggers LoginActivity.loginOut for this screen.
						LoginActivity.loginOut(QuestionActivity.this);
					}else{
						Log.i("2.1.17进入问题吧接口", internal.getString("errorMessage"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(QuestionActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void do_back(View view){
		finish();
	}

	public void show_questions(View view){
		// The tag must parse as an integer or this throws NumberFormatException; 0 opens tips,
		// while 1 and 2 open ExchangeActivity with the matching typeId, and other numbers do
		// nothing.
		switch (Integer.valueOf(view.getTag().toString())) {
		case 0:{
			Intent intent=new Intent(this, TipsActivity.class);
			startActivity(intent);
			break;
		}
		case 1:{
			Intent intent=new Intent(this, ExchangeActivity.class);
			intent.putExtra("title","课程交流");
			intent.putExtra("typeId", "1");
			startActivity(intent);
			break;
		}
		case 2:{
			Intent intent=new Intent(this, ExchangeActivity.class);
			intent.putExtra("title","其他问题");
			intent.putExtra("typeId", "2");
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}
	//问题类型帮助页面
	public void ask_problem(View view){
		// Not finished here, so leaving the help screen returns to this board.
		Intent intent=new Intent(this, QuesTypeActivity.class);
		startActivity(intent);
	}
	
	// 填充列表
	public void frush_questions(JSONArray boardarray) {
		// Existing rows are removed first so a reload does not duplicate them.
		boardInfo_layout.removeAllViews();
		for(int i=0;i<boardarray.length();i++){
			View view=getLayoutInflater().inflate(R.layout.item_ques_info, null);
			try {
				((TextView)view.findViewById(R.id.typeName)).setText(boardarray.getJSONObject(i).getString("typeName"));
				((TextView)view.findViewById(R.id.count)).setText("回答总数："+boardarray.getJSONObject(i).getString("count"));
				((TextView)view.findViewById(R.id.discriberText)).setText(boardarray.getJSONObject(i).getString("discriberText"));
				// Each row carries its entry's typeId as its tag.
				view.setTag(boardarray.getJSONObject(i).getString("typeId"));
				// imageURL is a path appended to the current province server's base.
				ImageLoader.getInstance().displayImage(HttpUtils.baseurl+boardarray.getJSONObject(i).getString("imageURL"), (ImageView)view.findViewById(R.id.app_ques_img), ApplicationContext.options);
				boardInfo_layout.addView(view);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
