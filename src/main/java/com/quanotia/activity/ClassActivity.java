/*
 * Loads the learner's course plans from the homePage endpoint and adds one row per plan to
 * mycourse_layout. Each row gets a CoursePlan object as its tag. show_video later reads that tag
 * to open MPlayerActivity. The request and reply both use the DES key held in the jsjp_info
 * preferences. The userId needed for the request is read from the same store.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.milelio.jsjp.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanotia.application.ApplicationContext;
import com.quanotia.domain.CoursePlan;
import com.quanotia.media.MPlayerActivity;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更多课程：列出学员的全部课程计划，点击进入视频播放
 */
public class ClassActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class);
		// Called once per onCreate, and show_plans only appends rows, so the list is filled a
		// single time for each activity instance.
		get_classinfo();
	}

	public void do_back(View v) {
		finish();
	}

	private void get_classinfo() {// 首页接口中的课程计划
		// The key is read once into a final local so that the callback decrypts with the same
		// value the request was encrypted with.
		final String key = getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null);
		RequestParams params = new RequestParams();
		try {
			JSONObject internal = new JSONObject().put("userId", getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("userId", null));
			// The posted form field is data = {"internal": DES(userId JSON), "ts": fixed string}.
			// If encryption throws, the exception is printed and the request still goes out
			// without the data field.
			params.put("data", new JSONObject().put("internal", StringUtils.encryptDES(internal.toString(), key)).put("ts", "1413791674").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpUtils.post(this, HttpUtils.baseurl + "/app/homePage.do", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// The payload is decrypted before the result code is checked. If internal is
					// missing or cannot be decrypted, the catch prints the error and the screen
					// stays empty.
					JSONObject js = new JSONObject(StringUtils.decryptDES(response.getString("internal"), key));
					// Result 1000 renders the plan array and 1002 calls loginOut. Any other code
					// shows the server's errorMessage.
					if (response.getInt("result") == 1000) {
						show_plans(js.getJSONArray("plan"));
					} else if (response.getInt("result") == 1002) {
						LoginActivity.loginOut(ClassActivity.this);
					} else {
						Toast.makeText(ClassActivity.this, js.getString("errorMessage"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(ClassActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Appends one inflated item_mycourse view per plan, in array order. A missing or mistyped
	 * field throws out to onSuccess's catch. Rows added before that point stay on screen.
	 */
	private void show_plans(JSONArray plans) throws Exception {
		LinearLayout layout = (LinearLayout) findViewById(R.id.mycourse_layout);
		for (int i = 0; i < plans.length(); i++) {
			JSONObject classin = plans.getJSONObject(i);
			View item = getLayoutInflater().inflate(R.layout.item_mycourse, null);
			((TextView) item.findViewById(R.id.className)).setText(classin.getString("planName"));
			((TextView) item.findViewById(R.id.studyHour)).setText(Html.fromHtml("当前学时：<font color='#ff7902'>"
					+ classin.getString("nowStudyTime") + "学时</font>"));
			((TextView) item.findViewById(R.id.targetHour)).setText(Html.fromHtml("目标学时：<font color='#ff7902'>"
					+ classin.getString("targetStudyTime") + "学时</font>"));
			// showImage is a server-relative path, so it is prefixed with serverIP to form the
			// full URL.
			ImageLoader.getInstance().displayImage(HttpUtils.serverIP + classin.getString("showImage"),
					(ImageView) item.findViewById(R.id.videoimg), ApplicationContext.options);
			// The CoursePlan copies every field show_video forwards. lastChapterId, isFace,
			// faceTime and lastPlanCode must be integers, or getInt throws.
			CoursePlan plan = new CoursePlan();
			plan.setPlanId(classin.getString("personPlanId"));
			plan.setNote(classin.getString("notes"));
			plan.setLastChapterName(classin.getString("lastChapterName"));
			plan.setLastCourseName(classin.getString("lastCourseName"));
			plan.setPlanName(classin.getString("planName"));
			plan.setChapterId(classin.getInt("lastChapterId"));
			plan.setIsFace(classin.getInt("isFace"));
			plan.setFaceTime(classin.getInt("faceTime"));
			plan.setLastPlanCode(classin.getInt("lastPlanCode"));
			// show_video reads the tag from whichever view it receives, so the title, image and
			// button all carry the same plan object.
			item.findViewById(R.id.className).setTag(plan);
			item.findViewById(R.id.videoimg).setTag(plan);
			item.findViewById(R.id.class_btn).setTag(plan);
			layout.addView(item);
		}
	}

	/**
	 * Copies the tapped row's CoursePlan into intent extras for MPlayerActivity. personPlanId is
	 * forwarded from the plan's id and chapterId from lastChapterId.
	 */
	public void show_video(View view) {// 视频播放，与首页相同
		CoursePlan plan = (CoursePlan) view.getTag();
		Intent intent = new Intent(this, MPlayerActivity.class);
		intent.putExtra("videoTitle", plan.getLastChapterName());
		intent.putExtra("courseName", plan.getLastCourseName());
		intent.putExtra("personPlanId", plan.getPlanId());
		intent.putExtra("notes", plan.getNote());
		intent.putExtra("planName", plan.getPlanName());
		intent.putExtra("chapterId", plan.getChapterId());
		intent.putExtra("faceTime", plan.getFaceTime());
		intent.putExtra("isFace", plan.getIsFace());
		intent.putExtra("lastPlanCode", plan.getLastPlanCode());
		startActivity(intent);
	}
}
