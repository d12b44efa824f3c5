/*
 * One-button alert showing a title and a message. With no listener supplied, the dialog handles
 * the click itself: it dismisses and, when hosted by a ProblemActivity, also finishes that
 * activity. A supplied listener replaces that behaviour and must dismiss the dialog itself. Button
 * text and title default to "确定" and "提示".
 */
package com.quanotia.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milelio.jsjp.R;
import com.quanotia.activity.ProblemActivity;

public class MyAlertDialog extends Dialog implements View.OnClickListener {

	TextView content;
	Button cancel_btn, sure_btn;
	String contentString,sureString="确定",title="提示";
	Context context;
	View.OnClickListener sureClickListener;
	
	public MyAlertDialog(Context context, int theme, String content) {
		super(context, theme);
		this.context = context;
		contentString = content;
	}
	
	public MyAlertDialog(Context context, int theme, String content, String sureString, String title) {
		super(context, theme);
		this.context = context;
		contentString = content;
		this.sureString = sureString;
		this.title = title;
	}

	/**
	 * This form keeps the default title and always uses the mydialog style.
	 */
	public MyAlertDialog(Context context, String contentStr, String sureBtnStr, View.OnClickListener sureBtnClickListener) {
		super(context, R.style.mydialog);
		this.context = context;
		this.contentString = contentStr;
		this.sureString = sureBtnStr;
		this.sureClickListener = sureBtnClickListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_myalertdialog);
		((TextView) findViewById(R.id.content)).setText(contentString);
		((TextView) findViewById(R.id.title)).setText(title);
		sure_btn = (Button) findViewById(R.id.sure_btn);
		// The dialog acts as its own listener only when no listener was supplied.
		if(sureClickListener == null){
			sure_btn.setOnClickListener(this);
		}else{
			sure_btn.setOnClickListener(sureClickListener);
		}
		sure_btn.setText(sureString);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure_btn:
			dismiss();
			// The host is finished only when it is a ProblemActivity; other hosts stay open.
			if(context instanceof ProblemActivity){
				((Activity) (context)).finish();
			}
			break;
		}
	}
}
