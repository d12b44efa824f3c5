/*
 * Lets the user pick a city or an enterprise within an already chosen province, then hands the
 * pick back to LoginActivity through its static fields. The list that is fetched depends on
 * LoginActivity.usertype: a city list for "cx" and "cy", an enterprise list for "nt", and a
 * safety-training enterprise list for "aq"; any other value loads nothing. Each reply carries an
 * "internal" field. That field is DES-decrypted with the key stored in the "jsjp_info"
 * preferences, parsed as a JSON array and appended to list, which LAdapter renders. do_click
 * records a tapped row's text and id, and the confirm button copies them into LoginActivity and
 * returns to it.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milelio.jsjp.R;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityActivity extends Activity {
	Context context;
	ListView listView;
	LAdapter adapter;
	TextView province_text,type_text;
	String province_str;
	/**
	 * province_city and areaid are set only by a row tap, so confirming without a pick writes
	 * empty strings into LoginActivity.
	 */
	String province_city = "";
	String  areaid = "";
	/**
	 * All three loaders share this list and only append to it, so each reply adds to the rows
	 * already shown.
	 */
	List<Holder> list = new ArrayList<CityActivity.Holder>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city);
		context = this;
		init();
	}

	private void init() {
		type_text = (TextView) findViewById(R.id.type_text);
		province_text = (TextView) findViewById(R.id.province_text);
		type_text.setText(Html.fromHtml("学习类型："+"<font color='#4480dd'>"+LoginActivity.typename+"</>"));
		province_str = getIntent().getExtras().getString("province");
		province_text.setText(Html.fromHtml("所在省份："+"<font color='#4480dd'>"+province_str+"</>"));
		listView = (ListView)findViewById(R.id.listview);
		adapter = new LAdapter();
		listView.setAdapter(adapter);
		// usertype is the receiver of equals, so it must be non-null when this screen opens.
		if(LoginActivity.usertype.equals("cx")){
			getCitys();
		}else
		
		
		if(LoginActivity.usertype.equals("cy")){
			getCitys();
		}else
			if(LoginActivity.usertype.equals("nt")){
				// The enterprise modes also relabel the button and its hint, because the rows are
				// enterprises rather than cities.
				getEnterprises();
				((TextView)findViewById(R.id.btn_city)).setText("选择企业");
				((TextView)findViewById(R.id.text_city)).setText("选择您报名点所在企业");
			}else
				if(LoginActivity.usertype.equals("aq")){
					getSafeEnterprises();
					((TextView)findViewById(R.id.btn_city)).setText("选择企业");
					((TextView)findViewById(R.id.text_city)).setText("选择您报名点所在企业");
				}
		}

	/**
	 * One row: the display name and the id later sent to LoginActivity. Enterprise replies are
	 * read with the same areaName and areaId keys.
	 */
	class Holder {
		String areaName = "";
		String areaid="";
	}
	
	/**
	 * getItem and getItemId return placeholders, so a row's data is reached only through getView
	 * and the view's tag.
	 */
	class LAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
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
			// Recycled row views are reused as they are. The layout root is cast to TextView, so
			// item_province must be a bare TextView.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_province, null);
			}
			((TextView)convertView).setText(list.get(position).areaName);
			// The tag carries the row's id so that do_click can read it back from the tapped view.
			convertView.setTag(list.get(position).areaid);
			return convertView;
		}

	}

	private void getCitys(){
		String dept = getIntent().getStringExtra("dept");
		// Without a "dept" extra no request is sent and the list stays empty.
		if(dept == null){
			Log.i("无法获取dept","无法获取dept");
			return;
		}
		RequestParams params = new RequestParams();
		JSONObject internal = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			internal.put("dept", getIntent().getStringExtra("dept"));
			// The same preference key encrypts this payload and decrypts the reply below; if no
			// key is stored, null is passed.
			String key = this.getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null);
			String inter = StringUtils.encryptDES(internal.toString(), key);
			data.put("internal",inter);
			// The request becomes a single "data" parameter holding {"internal": encrypted dept
			// JSON, "ts": fixed value}.
			data.put("ts", "1413791674");
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", data.toString());
		Log.i("cityListrequest", params.toString());
		HttpUtils.get(this,HttpUtils.baseurl+"/app/cityList.do", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				try {
					String json = StringUtils.decryptDES(response.getString("internal"), getSharedPreferences(
									"jsjp_info", MODE_PRIVATE).getString("key",
									null));
					JSONArray array = new JSONArray(json);
					Log.i("cityList", array.toString());
					// Reparsing the array's own text gives an equal array. The loop then maps each
					// object's areaName and areaId into a Holder.
					array = new JSONArray(array.toString());
					for (int i = 0; i < array.length(); i++) {
						Holder holder = new Holder();
						holder.areaName = array.getJSONObject(i).getString("areaName");
						holder.areaid = array.getJSONObject(i).getString("areaId");
						list.add(holder);
					}
					// The ListView redraws with the appended rows only after this notification.
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// On any failure only the shared network error text is shown, and the list is left
				// as it was.
				Toast.makeText(context, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * 获取企业列表
	 */
	private void getEnterprises(){
		// Unlike getCitys, this request sends no parameters. The reply uses the same encrypted
		// format and the same areaName/areaId keys.
		HttpUtils.get(this, HttpUtils.baseurl+"/app/enterpriseList.do", null, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				try {
					String json = StringUtils.decryptDES(response.getString("internal"), getSharedPreferences(
									"jsjp_info", MODE_PRIVATE).getString("key",
									null));
					JSONArray array = new JSONArray(json);
					Log.e("enterpriseList", array.toString());
					array = new JSONArray(array.toString());
					for (int i = 0; i < array.length(); i++) {
						Holder holder = new Holder();
						holder.areaName = array.getJSONObject(i).getString("areaName");
						holder.areaid = array.getJSONObject(i).getString("areaId");
						list.add(holder);
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(context, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * 获取安全教育培训企业
	 */
	private void getSafeEnterprises(){
		// Same flow as getEnterprises, but against the safety-education endpoint; the results land
		// in the same list.
		HttpUtils.get(this, HttpUtils.baseurl+"/app/getSafeEducation.do", null, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				try {
					String json = StringUtils.decryptDES(response.getString("internal"), getSharedPreferences(
									"jsjp_info", MODE_PRIVATE).getString("key",
									null));
					JSONArray array = new JSONArray(json);
					Log.e("getSafeEducation", array.toString());
					array = new JSONArray(array.toString());
					for (int i = 0; i < array.length(); i++) {
						Holder holder = new Holder();
						holder.areaName = array.getJSONObject(i).getString("areaName");
						holder.areaid = array.getJSONObject(i).getString("areaId");
						list.add(holder);
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(context, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	public void do_click(View v) {
		switch (v.getId()) {
		case R.id.province_text:
			// Example: province "A" and tapped row "B" give "A/B".
			province_city = province_str + "/" + ((TextView)v).getText().toString();
			
			// getView put the row's id in this tag.
			areaid = v.getTag().toString();
			
			((TextView)findViewById(R.id.btn_city)).setText(((TextView)v).getText().toString());
			// The hint is hidden once the button label shows the chosen name.
			findViewById(R.id.text_city).setVisibility(View.GONE);
			break;
		case R.id.btn_sure:
			LoginActivity.areaName = province_city;
			LoginActivity.areaId = areaid;
			Intent it = new Intent(context,LoginActivity.class);
			// CLEAR_TOP returns to the LoginActivity already on the stack and removes the screens
			// above it, including this one.
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
			break;
		default:
			break;
		}
	}
}
