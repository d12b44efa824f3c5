/*
 * Shows the app's version string and asks the server whether a newer build exists, both when
 * opened and on request. The request's "internal" field is a JSON string encrypted with the key
 * saved in the "jsjp_info" preferences, and the reply's "internal" is decrypted with that same
 * key. Result 1000 with a build number above version stores the download path and opens
 * UpdateDialog; result 1002 logs the user out.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.milelio.jsjp.R;
import com.quanotia.custom.UpdateDialog;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionActivity extends Activity{

	/**
	 * Build number compared with the server's appverson; an update is offered only when the
	 * server's is strictly greater, e.g. 101 over 100.
	 */
	public static int version = 100;
	/**
	 * Download path from the last check that found a newer build; being static, it outlives this
	 * activity instance.
	 */
	public static String update_path = "";
	UpdateDialog updateDialog;
	
	TextView versionText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		init();
	}
	
	private void init(){
		
		updateDialog = new UpdateDialog(VersionActivity.this,"");
		versionText = (TextView) findViewById(R.id.versionText);
		versionText.setText("版本号："+ "V"+getResources().getString(R.string.app_version));
		
		do_update(null);
	}
	
	public void do_back(View v){
		finish();
	}
	
	//检查更新
	public void do_update(View v){
		RequestParams params = new RequestParams();
		JSONObject data = new JSONObject();
		JSONObject internal = new JSONObject();
		try {
			internal.put("versonType", "ANDROID");
			String key = getSharedPreferences("jsjp_info", Context.MODE_PRIVATE).getString("key", null);
			// If encryption throws, the exception is only printed and data is posted without an
			// internal field.
			String result_internal = StringUtils.encryptDES(internal.toString(),key);  
			data.put("internal",result_internal);
			data.put("ts", "1413791674");
			Log.i("request", result_internal);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", data.toString());
		
		HttpUtils.post(this, HttpUtils.baseurl+"/app/checkAppVersion.do", params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					String inner = response.getString("internal");
					String key = getSharedPreferences("jsjp_info", Context.MODE_PRIVATE).getString("key", null);
					// Decryption runs before the result check, so if it fails, neither result
					// branch runs.
					String result = StringUtils.decryptDES(inner,key);
					JSONObject response_internal = new JSONObject(result);
					Log.i("2.1.32版本更新接口", response_internal.toString());
					if(response.getInt("result") == 1000){
						if(response_internal.getInt("appverson") >version ){
							update_path = response_internal.getString("appurl");
							updateDialog.show();
						}
					} else if(response.getInt("result") == 1002) {
						LoginActivity.loginOut(VersionActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// Any network or parse failure shows the same generic message and offers no
				// update.
				Toast.makeText(VersionActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
			
		});
	}
}
