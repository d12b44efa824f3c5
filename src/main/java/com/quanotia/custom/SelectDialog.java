/*
 * Dialog that shows an AreaListAdapter list under a title. setAdapter and setTitleName may be
 * called before or after onCreate: the values are kept in fields and applied to the views once
 * they exist.
 */
package com.quanotia.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.jsjp.R;
import com.quanotia.adapter.AreaListAdapter;

public class SelectDialog extends Dialog{
	
	ListView selectdialog_list;
	Context context;
	AreaListAdapter adapter;
	TextView title;
	String titleName;
	
	public SelectDialog(Context context,int theme,AreaListAdapter areaAdapter) {
		super(context, theme);
		this.context = context;
		adapter = areaAdapter;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectdialog);
		selectdialog_list = (ListView) findViewById(R.id.selectdialog_list);
		selectdialog_list.setAdapter(adapter);
		title = (TextView) findViewById(R.id.dialog_title);
		// Without a name, the layout's own title text stays.
		if(titleName!=null){
			title.setText(titleName);
		}
	}
	
	public void setAdapter(AreaListAdapter areaAdapter){
		adapter = areaAdapter;
		// Before onCreate there is no list yet; onCreate applies the stored adapter.
		if(selectdialog_list!=null){
			selectdialog_list.setAdapter(areaAdapter);
		}
	}
	
	public void setTitleName(String name){
		titleName = name;
		if(title!=null){
			title.setText(name);
		}
	}
}
