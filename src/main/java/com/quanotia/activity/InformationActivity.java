/*
 * On creation, posts the encrypted userId to personCentreInfo and fills the profile views from the
 * decrypted reply. Result 1002 sends the user back to login through loginOut. Any other non-1000
 * result shows the server's errorMessage.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.milelio.jsjp.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanotia.application.ApplicationContext;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/** 个人信息：个人中心表头接口给出的学员资料 */
public class InformationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);
		// The request is built inline in onCreate, so it is sent again each time the activity is
		// recreated.
		RequestParams params = new RequestParams();
		JSONObject data = new JSONObject();
		try {
			JSONObject internal = new JSONObject();
			internal.put("userId", getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("userId", null));
			// The key is read from preferences here and again in the callback. Both reads must
			// return the same value for decryption to succeed.
			data.put("internal", StringUtils.encryptDES(internal.toString(), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
			data.put("ts", "1413791674");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the try block failed partway, data is sent with whatever fields were put before the
		// exception.
		params.put("data", data.toString());
		HttpUtils.post(this, HttpUtils.baseurl + "/app/personCentreInfo.do", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					JSONObject internal = new JSONObject(StringUtils.decryptDES(response.getString("internal"), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
					// On success, an empty DredgeCourse string is shown as 暂无 instead of a blank
					// field. Every other field is displayed as received.
					if (response.getInt("result") == 1000) {
						((TextView) findViewById(R.id.userName)).setText(internal.getString("UserName"));
						((TextView) findViewById(R.id.userSchool)).setText(internal.getString("UserSchool"));
						((TextView) findViewById(R.id.userRegion)).setText(internal.getString("UserRegion"));
						((TextView) findViewById(R.id.telNum)).setText(internal.getString("Tel"));
						((TextView) findViewById(R.id.userDredgeCourse)).setText(internal.getString("DredgeCourse").length() > 0 ? internal.getString("DredgeCourse") : "暂无");
						// ImageURL is relative and is joined to serverIP, the same way the other
						// screens build image URLs.
						ImageLoader.getInstance().displayImage(HttpUtils.serverIP + internal.getString("ImageURL"), (ImageView) findViewById(R.id.civ_user_head), ApplicationContext.options);
					} else if (response.getInt("result") == 1002) {
						LoginActivity.loginOut(InformationActivity.this);
					} else {
						Toast.makeText(InformationActivity.this, internal.getString("errorMessage"), 2000).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(InformationActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void do_back(View v) {
		finish();
	}
}
