/*
 * Builds, without showing, a progress dialog with a loading message that is cancelable as the
 * caller asks.
 */
package com.quanotia.custom;

import android.app.ProgressDialog;
import android.content.Context;

public class ConstantsDialog {

	public static ProgressDialog loadDialog(Context context, boolean cancelable){
    	ProgressDialog progressDialog= new ProgressDialog(context);
    	progressDialog.setMessage("数据加载中...");
    	progressDialog.setCancelable(cancelable);
		return progressDialog;
    }
}
