/*
 * Two-button confirmation dialog. The confirm button runs the caller's listener, which is
 * responsible for any dismissal. The cancel button always dismisses and, when the host is a
 * MyCameraActivity, also finishes it. The message is centred only when it is exactly the log-out
 * prompt.
 */
package com.quanotia.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milelio.jsjp.R;
import com.quanotia.activity.MyCameraActivity;

public class MyDialog extends Dialog implements View.OnClickListener {

	TextView content;
	Button cancel_btn, sure_btn;
	View.OnClickListener clickListener;
	/**
	 * The cancel text defaults to "取消"; each constructor sets the confirm text, and two of them
	 * fix it to "确定".
	 */
	String contentString, cancelString = "取消", sureString;
	Context context;

	public MyDialog(Context context, int theme, String contentStr,
			View.OnClickListener clickListener) {
		super(context, theme);
		this.context = context;
		contentString = contentStr;
		this.clickListener = clickListener;
		sureString = "确定";
	}

	public MyDialog(Context context, int theme, String contentStr,
			View.OnClickListener clickListener, String sureBtnStr) {
		super(context, theme);
		this.context = context;
		contentString = contentStr;
		this.clickListener = clickListener;
		this.sureString = sureBtnStr;
	}

	public MyDialog(Context context, String contentStr, String sureBtnStr,
			String cancelBtnStr, View.OnClickListener sureBtnClickListener) {
		super(context, R.style.mydialog);
		this.context = context;
		this.contentString = contentStr;
		this.sureString = sureBtnStr;
		this.cancelString = cancelBtnStr;
		this.clickListener = sureBtnClickListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_mydialog);
		content = (TextView) findViewById(R.id.content);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		cancel_btn.setText(cancelString);
		cancel_btn.setOnClickListener(this);
		sure_btn = (Button) findViewById(R.id.sure_btn);
		// The confirm button is not wired to dismiss, so the supplied listener must close the
		// dialog.
		sure_btn.setOnClickListener(clickListener);
		sure_btn.setText(sureString);

		((TextView) findViewById(R.id.content)).setText(contentString);

		// Exact string match, so any other wording keeps the layout's default gravity.
		if (contentString.equals("是否退出登录")) {
			((TextView) findViewById(R.id.content))
					.setGravity(Gravity.CENTER_VERTICAL
							| Gravity.CENTER_HORIZONTAL);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			dismiss();
			// Cancelling from the camera screen leaves that screen as well.
			if (context instanceof MyCameraActivity) {
				((MyCameraActivity) context).finish();
			}
			break;
		}
	}

	/**
	 * Changes only the view; contentString keeps the constructor text.
	 */
	public void setContent(String str) {
		((TextView) findViewById(R.id.content)).setText(str);
	}
}
