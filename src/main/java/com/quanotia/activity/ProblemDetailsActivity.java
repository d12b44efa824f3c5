/*
 * Shows one question, its photos and its replies, fetched from questionDetail with the questionId
 * extra. The fetch runs in onResume, so the page reloads each time it becomes visible, including
 * after returning from ReplyActivity. frush_detail clears the url list and the reply views before
 * refilling them, so repeated loads do not duplicate entries. Photo taps open PhotoActivity with
 * the full url list and the index stored in the tapped view's tag.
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
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问题详情：问题内容、照片和全部回复
 */
public class ProblemDetailsActivity extends Activity {

	/**
	 * Full image URLs of the photos currently shown, in display order, for PhotoActivity.
	 */
	ArrayList<String> urls = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem_details);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here, rather than in onCreate, makes a newly posted reply appear when
		// ReplyActivity finishes.
		getDetail();
	}

	public void do_back(View v) {
		finish();
	}

	/**
	 * Passes the question id as refId with refType "1". fromActivity is forwarded unchanged so
	 * ReplyActivity can update the screen that opened this one.
	 */
	public void do_reply(View v) {
		Intent intent = new Intent(this, ReplyActivity.class);
		intent.putExtra("refId", getIntent().getStringExtra("questionId"));
		intent.putExtra("refType", "1");
		intent.putExtra("fromActivity", getIntent().getStringExtra("fromActivity"));
		startActivity(intent);
	}

	/**
	 * The tag is the Integer index set in frush_detail. A photo view without it would pass null.
	 */
	public void show_photo_more(View v) {
		Intent intent = new Intent(this, PhotoActivity.class);
		intent.putStringArrayListExtra("urls", urls);
		intent.putExtra("index", (Integer) v.getTag());
		startActivity(intent);
	}

	private void getDetail() {
		RequestParams params = new RequestParams();
		JSONObject internal = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			internal.put("questionId", getIntent().getStringExtra("questionId"));
			String encry = StringUtils.encryptDES(internal.toString(), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
			data.put("internal", encry);
			data.put("ts", "1413791674");
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", data.toString());
		HttpUtils.post(this, HttpUtils.baseurl + "/app/questionDetail.do", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					JSONObject internal = new JSONObject(StringUtils.decryptDES(response.getString("internal"), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
					Log.i("问答吧问题详情接口", internal.toString());
					// Result 1000 fills the page, 1002 logs out, and anything else shows the
					// server's errorMessage in a toast.
					if (response.getInt("result") == 1000) {
						frush_detail(internal);
					} else if (response.getInt("result") == 1002) {
						LoginActivity.loginOut(ProblemDetailsActivity.this);
					} else {
						Toast.makeText(ProblemDetailsActivity.this, internal.getString("errorMessage"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(ProblemDetailsActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Fills the header, photos and replies from the decrypted question object. Any missing field
	 * throws, and the caller's catch stops the rest of the page from filling.
	 */
	private void frush_detail(JSONObject ques) throws JSONException {
		((TextView) findViewById(R.id.detail_name)).setText(ques.getString("userName"));
		((TextView) findViewById(R.id.time)).setText(ques.getString("questionTime"));
		((TextView) findViewById(R.id.detail_content)).setText(ques.getString("questionText"));
		ImageLoader.getInstance().displayImage(HttpUtils.serverIP + ques.getString("userIcon"), (ImageView) findViewById(R.id.head_img), ApplicationContext.options);
		LinearLayout photos = (LinearLayout) findViewById(R.id.photos_layout);
		JSONArray images = ques.getJSONArray("questionImage");
		// Cleared first because onResume can call this repeatedly.
		urls.clear();
		// Shows no more photos than the layout has image slots. With 5 images and 4 children, only
		// the first 4 are shown and listed in urls.
		for (int i = 0; i < images.length() && i < photos.getChildCount(); i++) {
			urls.add(HttpUtils.serverIP + images.getString(i));
			photos.getChildAt(i).setVisibility(View.VISIBLE);
			// The index tag is what show_photo_more passes on as the starting page.
			photos.getChildAt(i).setTag(i);
			ImageLoader.getInstance().displayImage(urls.get(i), (ImageView) photos.getChildAt(i), ApplicationContext.options);
		}
		JSONArray replys = ques.getJSONArray("replys");
		LinearLayout layout = (LinearLayout) findViewById(R.id.replys);
		// Old reply rows are removed so a reload replaces the list instead of appending to it.
		layout.removeAllViews();
		// The no_reply placeholder is shown only when the replies array is empty.
		findViewById(R.id.no_reply).setVisibility(replys.length() == 0 ? View.VISIBLE : View.GONE);
		for (int i = 0; i < replys.length(); i++) {
			View item = getLayoutInflater().inflate(R.layout.problem_details_list_item, null);
			JSONObject reply = replys.getJSONObject(i);
			((TextView) item.findViewById(R.id.nickName)).setText(reply.getString("userName"));
			((TextView) item.findViewById(R.id.reply_content)).setText(reply.getString("content"));
			((TextView) item.findViewById(R.id.time)).setText(reply.getString("time"));
			ImageLoader.getInstance().displayImage(HttpUtils.serverIP + reply.getString("userIcon"), (ImageView) item.findViewById(R.id.head_img), ApplicationContext.options);
			layout.addView(item);
		}
	}
}
