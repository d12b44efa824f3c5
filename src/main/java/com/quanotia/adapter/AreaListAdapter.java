/*
 * Lists either areas or enterprises stored as JSON arrays in the "jsjp_info" preferences, chosen
 * by isCity. Each row shows an entry's "areaName" and keeps its "areaId" as the name view's tag,
 * where click handlers can read it. getCount reloads the array on every call, and getView reads
 * whatever that last load produced.
 */
package com.quanotia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milelio.jsjp.R;

import org.json.JSONArray;
import org.json.JSONException;

public class AreaListAdapter extends BaseAdapter{

	Context context;
	JSONArray areas;
	boolean isCity = false;
	public AreaListAdapter(Context mContext,boolean isCity) {
		this.context = mContext;
		this.isCity = isCity;
	}
	
	
	@Override
	public int getCount() {
		try {
			if(isCity){
				// Re-reading on every getCount lets the list pick up saved changes on its next
				// refresh; a missing key gives an empty list.
				areas = new JSONArray(context.getSharedPreferences("jsjp_info", Context.MODE_PRIVATE).getString("areas", "[]"));
			}else{
				areas = new JSONArray(context.getSharedPreferences("jsjp_info", Context.MODE_PRIVATE).getString("enterprises", "[]"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// When parsing fails, areas keeps the array from the previous call.
		return areas.length();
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
		// Rows are recycled, so the text and tag are overwritten for every position.
		if(convertView==null)convertView= LayoutInflater.from(context).inflate(R.layout.item_selectdialog, null);
		try {
			((TextView)(convertView.findViewById(R.id.area_name))).setText(areas.getJSONObject(position).getString("areaName"));
			((TextView)(convertView.findViewById(R.id.area_name))).setTag(areas.getJSONObject(position).getString("areaId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
