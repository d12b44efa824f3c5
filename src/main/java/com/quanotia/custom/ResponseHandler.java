/*
 * JSON response handler for the shared HTTP client that shows a loading dialog while a request
 * runs and dismisses it when the request finishes. Cancelling that dialog cancels every request
 * the client holds for the same context. Callers subclass it to handle the response.
 */
package com.quanotia.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.quanotia.utils.HttpUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

public class ResponseHandler extends JsonHttpResponseHandler {

	public ProgressDialog progressDialog = null;
	private boolean isCancel = false;
	public Context context;
	private boolean cancelable = true;
	
	public ResponseHandler(Context context) {
		this.context = context; 
	}
	
	public ResponseHandler(Context context, boolean canlce) {
		this.context = context;
		cancelable = canlce;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A dialog is made only when none exists, so a repeated onStart does not stack dialogs.
		if(progressDialog == null){
			progressDialog = ConstantsDialog.loadDialog(context, cancelable);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					isCancel = true;
					progressDialog = null;
					// The cancel covers all of this context's requests, not just this one.
					HttpUtils.getClient().cancelRequests(context, true);
				}
			});
			progressDialog.show();
		}
	}

	@Override
	public void onFinish() {
		super.onFinish();
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		// Cleared so that the next onStart builds a fresh dialog.
		progressDialog = null;
	}
	
}
