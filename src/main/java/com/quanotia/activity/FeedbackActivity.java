/*
 * Collects a feedback message and a phone number, checks them, and posts them with the stored
 * userId using the same encrypt, post and decrypt pattern. A result of 1000 shows a success toast
 * and closes the screen, 1002 logs the user out, and any other code shows the server's
 * errorMessage.
 */
package com.quanotia.activity;

import android.app.Activity;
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

public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        init();
    }

    /**
     * Bound in init, and both must be set before check or do_feed_back reads them.
     */
    EditText userMessage, userTel;

    public void init() {
        userMessage = (EditText) findViewById(R.id.userMessage);
        userTel = (EditText) findViewById(R.id.userTel);
    }

    public void do_back(View v) {
        finish();
    }

    MyAlertDialog alertDialog;

    /**
     * check runs twice, once to test and once for the dialog text. Both calls read the same
     * fields, so they return the same message.
     */
    public void do_feed_back(View v) {
        if (check().length() > 0) {
            alertDialog = new MyAlertDialog(this, R.style.mydialog, check());
            alertDialog.show();
        } else {
            RequestParams params = new RequestParams();
            JSONObject internal = new JSONObject();
            JSONObject data = new JSONObject();
            try {
                // The userId and the encryption key both come from the jsjp_info preferences; an
                // exception while building the payload is only printed, and the post still goes
                // out.
                internal.put("userId", getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("userId", null));
                internal.put("userMessage", userMessage.getText().toString());
                internal.put("userTel", userTel.getText().toString());
                Log.i("request", internal.toString());
                String encry = StringUtils.encryptDES(internal.toString(), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
                data.put("internal", encry);
                data.put("ts", "1413791674");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("data", data.toString());
            HttpUtils.post(this, HttpUtils.baseurl + "/app/mailForServer.do", params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    JSONObject internal = null;
                    try {
                        internal = new JSONObject(StringUtils.decryptDES(response.getString("internal"), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
                        Log.i("2.1.28用户反馈信息接口", internal.toString());
                        if (response.getInt("result") == 1000) {
                            Toast.makeText(FeedbackActivity.this, "意见反馈提交成功", Toast.LENGTH_LONG).show();
                            // The screen closes only on success, so the typed text stays for
                            // another try after an error.
                            finish();
                        } else if (response.getInt("result") == 1002) {
                            LoginActivity.loginOut(FeedbackActivity.this);
                        } else {
                            Toast.makeText(FeedbackActivity.this, internal.getString("errorMessage"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Toast.makeText(FeedbackActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Returns the first failed rule's message, or an empty string when the input passes. The
     * message must be 1 to 200 characters, then userTel must pass StringUtils.isPhoneNumber. For
     * example, an empty message returns the prompt even if the phone number is also wrong.
     */
    private String check() {
        String result = "";
        if (userMessage.getText().toString().length() == 0) {
            result = "请输入内容后再发表";
        } else if (userMessage.getText().toString().length() > 200) {
            result = "输入的字数最多为200字";
        } else if (!StringUtils.isPhoneNumber(userTel.getText().toString())) {
            result = "请输入11位手机号";
        }
        return result;
    }
}
