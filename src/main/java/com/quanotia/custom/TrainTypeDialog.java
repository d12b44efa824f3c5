/*
 * Picker for the training type that lists three labels in the shared select-dialog layout. Each
 * row keeps its matching code as the name view's tag, where click handlers can read it.
 */
package com.quanotia.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.jsjp.R;

public class TrainTypeDialog extends Dialog {

	
	ListView selectdialog_list;
	Context context;
	
	/**
	 * Parallel arrays: position i of types pairs with position i of typesNum, so both must keep
	 * the same length and order.
	 */
	String[] types = {"驾培初学","继续教育","企业培训"};
	String[] typesNum = {"cx","cy","nt"};
	
	public TrainTypeDialog(Context context) {
		super(context, R.style.selectdialog);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectdialog);
		((TextView)findViewById(R.id.dialog_title)).setText("请选择培训类型：");
		selectdialog_list = (ListView) findViewById(R.id.selectdialog_list);
		selectdialog_list.setAdapter(new MAdapter());
	}
	
	class MAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The count comes from types alone, so a shorter typesNum would fail in getView.
			return types.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView ==null) convertView = LayoutInflater.from(context).inflate(R.layout.item_dialog_traintype, null);
			((TextView)convertView.findViewById(R.id.name)).setText(types[position]);
			// The tag is the code from typesNum at the same position, e.g. "cx" for "驾培初学".
			convertView.findViewById(R.id.name).setTag(typesNum[position]);
			return convertView;
		}
		
	}
	
	
}
