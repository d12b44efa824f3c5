/*
 * Collects the learning type, region, account and password, then posts them DES-encrypted to
 * userLogin. On result 1000 it saves userId, userName and userIcon to the jsjp_info preferences
 * and opens IndexActivity. The type and region are held in public static fields that
 * LoginTypeActivity and CityActivity fill in. onResume copies them into the labels. loginOut is
 * the shared exit path that other screens call when the server reports 1002 or the user logs out.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milelio.jsjp.R;
import com.quanotia.application.ApplicationContext;
import com.quanotia.custom.MyAlertDialog;
import com.quanotia.custom.ResponseHandler;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	/** 学习类型（cx, cy, nt, aq）与其名称，由LoginTypeActivity设置 */
	public static String usertype = "";
	/**
	 * The selections persist in static fields for the life of the process, so they survive this
	 * activity being recreated or cleared to the top.
	 */
	public static String typename = "";
	/** 所选地区，由CityActivity设置 */
	public static String areaName = "";
	public static String areaId = "";

	/**
	 * Assigned in onCreate. check and login read them, so they must not be used before onCreate
	 * runs.
	 */
	EditText userName, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Publishes this instance through a static field on the application context for code
		// elsewhere to reach.
		ApplicationContext.loginActivity = this;
		userName = (EditText) findViewById(R.id.userName);
		password = (EditText) findViewById(R.id.password);
	}

	/**
	 * The picker activities set the static fields while this screen is paused, so the labels are
	 * refreshed on every return rather than only in onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.train_type)).setText(typename.length() > 0 ? typename : "选择学习类型");
		((TextView) findViewById(R.id.userRegion)).setText(areaName.length() > 0 ? areaName : "选择所在地区");
	}

	public void do_click(View v) {
		switch (v.getId()) {
		case R.id.train_type:
			startActivity(new Intent(this, LoginTypeActivity.class));
			break;
		case R.id.userRegion:
			// The region picker is only opened once a type is chosen, because ProvinceActivity
			// receives usertype as its type extra.
			if (usertype.length() == 0) {
				new MyAlertDialog(this, R.style.mydialog, "请先选择学习类型").show();
			} else {
				startActivity(new Intent(this, ProvinceActivity.class).putExtra("type", usertype));
			}
			break;
		}
	}

	public void login(View v) {
		// An empty string from check means every field is filled. check is called a second time to
		// get the message for the dialog.
		if (check().length() > 0) {
			new MyAlertDialog(this, R.style.mydialog, check()).show();
			return;
		}
		// Reads the same preferences key that the callback uses to decrypt, so request and reply
		// must share it.
		final String key = getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null);
		RequestParams params = new RequestParams();
		try {
			JSONObject internal = new JSONObject();
			internal.put("account", userName.getText().toString());
			internal.put("password", password.getText().toString());
			internal.put("usertype", usertype);
			internal.put("areaId", areaId);
			JSONObject data = new JSONObject();
			data.put("internal", StringUtils.encryptDES(internal.toString(), key));
			// Unlike the other requests, login sends the current time in whole seconds, for
			// example 1700000000123 ms becomes "1700000000".
			data.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
			params.put("data", data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpUtils.post(this, HttpUtils.baseurl + "/app/userLogin.do", params, new ResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					JSONObject js = new JSONObject(StringUtils.decryptDES(response.getString("internal"), key));
					// commit writes synchronously, so IndexActivity can read the stored userId as
					// soon as it starts. No 1002 branch exists here, so that code falls through to
					// the errorMessage dialog.
					if (response.getInt("result") == 1000) {
						getSharedPreferences("jsjp_info", MODE_PRIVATE).edit()
								.putString("userId", js.getString("userId"))
								.putString("userName", js.getString("userName"))
								.putString("userIcon", js.getString("userIcon")).commit();
						startActivity(new Intent(LoginActivity.this, IndexActivity.class));
					} else {
						new MyAlertDialog(LoginActivity.this, R.style.mydialog, js.getString("errorMessage")).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(LoginActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Returns the first problem found, in the order type, region, account, password. The account
	 * is trimmed before the empty check but the password is not, so a password of spaces passes.
	 */
	private String check() {
		String result = "";
		if (usertype.length() == 0) {
			result = "请选择学习类型";
		} else if (areaId.length() == 0) {
			result = "请选择所在地区";
		} else if (userName.getText().toString().trim().length() == 0) {
			result = "账号不能为空";
		} else if (password.getText().toString().length() == 0) {
			result = "密码不能为空";
		}
		return result;
	}

	/** 登录失效或退出登录：清除登录信息，回到登录界面并关闭当前界面 */
	public static void loginOut(Activity activity) {
		// Only the three login fields are removed. usertype, areaId and the DES key remain.
		activity.getSharedPreferences("jsjp_info", Context.MODE_PRIVATE).edit()
				.remove("userId").remove("userName").remove("userIcon").commit();
		Intent intent = new Intent(activity, LoginActivity.class);
		// CLEAR_TOP removes any activities stacked above an existing LoginActivity and brings it
		// forward. finish also closes the calling screen in case it sits below.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
}
