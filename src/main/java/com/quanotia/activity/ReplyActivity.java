/*
 * Posts a reply of up to 150 characters to revertInfo for the refType and refId extras, then
 * finishes. On success it marks QuestionActivity as changed. Depending on the fromActivity extra,
 * it also increments the questionReply count held in a static field on ExchangeActivity or
 * TipsActivity. For TipsActivity it updates that screen's label as well. Result 1002 logs the user
 * out, and other failures show errorMessage in a dialog.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milelio.jsjp.R;
import com.quanotia.custom.MyAlertDialog;
import com.quanotia.custom.ResponseHandler;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 回复问题：经revertInfo回复refId所指的问题，成功后来源页面的回复数加一
 */
public class ReplyActivity extends Activity {

	EditText reply_content;
	MyAlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply);
		reply_content = (EditText) findViewById(R.id.reply_content);
	}

	public void do_back(View v) {
		finish();
	}

	public void do_reply(View v) {
		if (check().length() > 0) {
			alertDialog = new MyAlertDialog(this, R.style.mydialog, check());
			alertDialog.show();
			return;
		}
		RequestParams params = new RequestParams();
		JSONObject internal = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			// revertId is sent empty and img as the literal string "[]", not as a JSON array.
			internal.put("revertId", "");
			internal.put("refType", getIntent().getStringExtra("refType"));
			internal.put("refId", getIntent().getStringExtra("refId"));
			// The reply text is sent under the commendText key.
			internal.put("commendText", reply_content.getText().toString());
			internal.put("img", "[]");
			String encry = StringUtils.encryptDES(internal.toString(), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
			data.put("internal", encry);
			data.put("ts", "1413791674");
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", data.toString());
		HttpUtils.post(this, HttpUtils.baseurl + "/app/revertInfo.do", params, new ResponseHandler(this) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					JSONObject internal = new JSONObject(StringUtils.decryptDES(response.getString("internal"), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
					Log.i("2.1.15学员对问题和习题评论、回复的接口", internal.toString());
					if (response.getInt("result") == 1000) {
						Toast.makeText(ReplyActivity.this, "回复成功", 2000).show();
						QuestionActivity.isChange = true;
						// String.valueOf turns a missing extra into "null", so the contains checks
						// below never see null.
						String fromActivity = String.valueOf(getIntent().getStringExtra("fromActivity"));
						if (fromActivity.contains("ExchangeActivity")) {
							// Updates the shared JSON object of the question open in
							// ExchangeActivity, for example 3 replies become 4, without a reload.
							ExchangeActivity.current_ques.put("questionReply", ExchangeActivity.current_ques.getInt("questionReply") + 1);
						} else if (fromActivity.contains("TipsActivity")) {
							// For TipsActivity, both the stored count and the visible 回复(n) label
							// in its current reply panel are updated.
							TipsActivity.tipJson.put("questionReply", TipsActivity.tipJson.getInt("questionReply") + 1);
							((TextView) TipsActivity.current_reply_pannel.findViewById(R.id.questionReply)).setText("回复(" + TipsActivity.tipJson.getString("questionReply") + ")");
						}
						// Finishing returns to the previous screen. ProblemDetailsActivity reloads
						// in onResume, so the new reply appears there.
						finish();
					} else if (response.getInt("result") == 1002) {
						LoginActivity.loginOut(ReplyActivity.this);
					} else {
						alertDialog = new MyAlertDialog(ReplyActivity.this, R.style.mydialog, internal.getString("errorMessage"));
						alertDialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(ReplyActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	private String check() {
		String result = "";
		if (reply_content.getText().toString().trim().length() == 0) {
			result = "回复内容不能为空";
		} else if (reply_content.getText().toString().length() > 150) {
			result = "回复内容不能超过150个字符";
		}
		return result;
	}
}
