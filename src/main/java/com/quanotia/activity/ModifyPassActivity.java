/*
 * Validates the old password and a new password typed twice, then sends the change to the server
 * as DES-encrypted JSON and reports the outcome. change_pass runs check() and shows its message in
 * a dialog if any rule fails; otherwise it builds the request from the userId and key stored in
 * the jsjp_info preferences and decrypts the reply with the same key.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.milelio.jsjp.R;
import com.quanotia.custom.MyAlertDialog;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPassActivity extends Activity {
	
	EditText oldPassWord, newPassWord,ensure_pass;
	MyAlertDialog alertDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pass);
		init();
		setListener();
		initValue();
		
	}

	public void init(){
		oldPassWord=(EditText) findViewById(R.id.oldPassWord);
		newPassWord=(EditText) findViewById(R.id.newPassWord);
		ensure_pass=(EditText) findViewById(R.id.ensure_pass);
	}
	
	public void setListener(){
		
	}
	
	public void initValue(){
		
	}
	public void do_back(View v){
		finish();
	}
	
	public void change_pass(View v){
		if (check().length()>0) {
			// check() is called again to get the message; it reads the same fields, so it returns
			// the same text.
			alertDialog=new MyAlertDialog(this, R.style.mydialog,check());
			alertDialog.show();
		}else {
			RequestParams params=new RequestParams();
			JSONObject internal=new JSONObject();
			JSONObject data=new JSONObject();
			try {
				// The inner object carries the user id and both passwords and is encrypted as a
				// whole; the outer data object holds that ciphertext plus ts and is sent as a
				// single form field named data.
				internal.put("id", getSharedPreferences("jsjp_info", Context.MODE_PRIVATE).getString("userId", null));
				internal.put("oldPassWord",oldPassWord.getText().toString());
				internal.put("newPassWord",newPassWord.getText().toString());
				String src =StringUtils.encryptDES(internal.toString(),
						this.getSharedPreferences("jsjp_info", Context.MODE_PRIVATE)
								.getString("key", null));
				data.put("internal", src);
				data.put("ts", "1413791674");

			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Exceptions above are only printed, so the request still goes out with whatever data
			// holds by then.
			params.put("data", data.toString());
			HttpUtils.post(this, HttpUtils.baseurl+ "/app/modifyPassWord.do",params,new JsonHttpResponseHandler() {
			
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					try {
						// The internal field is decrypted before result is read, so a failure here
						// skips every branch below and the user sees nothing.
						JSONObject internal = new JSONObject(
								StringUtils.decryptDES(response.getString("internal"), ModifyPassActivity.this.getSharedPreferences("jsjp_info", Context.MODE_PRIVATE)
										.getString("key", null)));
						Log.i("2.1.25修改密码接口", internal.toString());
						if (response.getInt("result")==1000) {
							Toast.makeText(ModifyPassActivity.this, "密码修改成功", Toast.LENGTH_LONG).show();
							finish();
						}else {
							// 1002 signs the user out; any other code shows the server's
							// errorMessage.
							if (response.getInt("result") == 1002) {
								LoginActivity.loginOut(ModifyPassActivity.this);
							} else {
								Toast.makeText(ModifyPassActivity.this, internal.getString("errorMessage"), Toast.LENGTH_LONG).show();
							}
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
					Toast.makeText(ModifyPassActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
				}				
			});
		}
	
	}
	/**
	 * Rules are tried in order and the message of the first one that fails is returned; an empty
	 * string means every field passed.
	 */
	private String check() {
		String result="";
		if (this.oldPassWord.getText().toString().length() == 0) {
			result="原密码不能为空";
		} else if (this.oldPassWord.getText().toString().contains(" ")) {
			result="原密码不能包含空格";
		} else if (!this.oldPassWord.getText().toString()
				.matches("[-_a-zA-Z0-9]{6,20}")) {
			result="原密码由6-20位字符组成";
		} else if (this.newPassWord.getText().toString().length() == 0) {
			result="新密码不能为空";
		} else if (this.newPassWord.getText().toString().contains(" ")) {
			result="新密码中不能包含空格";
		} else if (!this.newPassWord.getText().toString()
				.matches("[-_a-zA-Z0-9]{6,20}")) {
			result="新密码由6-20位字符组成";
		}  else if (this.ensure_pass.getText().toString().length() == 0) {
			result="确认密码不能为空";
		} else if (this.ensure_pass.getText().toString().contains(" ")) {
			result="确认密码中不能包含空格";
		} else if (!this.ensure_pass.getText().toString()
				.matches("[-_a-zA-Z0-9]{6,20}")) {
			result="确认密码由6-20位字符组成";
		}else if (!this.newPassWord.getText().toString().equals(this.ensure_pass.getText().toString())) {
			result="两次密码不同，请重新确认";
		}
		return result;
	}
}
