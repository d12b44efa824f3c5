/*
 * Lets the user pick a province from a server-supplied list shown under letter headers, filter it
 * by typed text, then authenticates against the chosen province's server and opens CityActivity.
 * init first requests a key from the HttpUtils.provinceurl server and stores its decrypted value
 * under "key" in the "jsjp_info" preferences; only then does getProvince run, because it decrypts
 * the province list with that stored key. The loaded provinces go into list, and fill_data sorts
 * any subset of them into the per-letter HeadVo groups that LAdapter draws. Tapping a province
 * records its server address, name and dept; the confirm button copies that address into the
 * shared HttpUtils.baseurl and taken() repeats the key exchange there before starting
 * CityActivity.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milelio.jsjp.R;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvinceActivity extends Activity {

	LAdapter adapter;
	String address;
	String province;
	/**
	 * Every province as loaded; the search filter builds new lists from it and never changes it.
	 */
	List<Holder> list = new ArrayList<Holder>();

	TextView type_text;
	ListView listView;
	Context context;
	EditText key_text;
	/**
	 * One HeadVo is made per letter, in this order, so groups appear alphabetically and only these
	 * letters can ever become headers.
	 */
	String[] headchs = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
			"Y", "Z" };
	List<HeadVo> headVos;
	// 当前选择省份的baseurl
	String baseurl = "";
	/**
	 * Together with baseurl and dept, filled by do_click from the tapped province and read by
	 * taken() when it starts CityActivity.
	 */
	String provinceName = "";
	String dept = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_province);
		context = this;
		init();
	}

	private void init() {
		headVos = new ArrayList<HeadVo>();
		for (int i = 0; i < headchs.length; i++) {
			HeadVo vo = new HeadVo();
			vo.headch = headchs[i];
			headVos.add(vo);
		}
		type_text = (TextView) findViewById(R.id.type_text);
		type_text.setText(Html.fromHtml("学习类型："
				+ "<font color='#4480dd'>" + LoginActivity.typename + "</>"));
		listView = (ListView) findViewById(R.id.listview);
		adapter = new LAdapter();
		listView.setAdapter(adapter);

		// 获取key
		HttpUtils.get(this, HttpUtils.provinceurl + "/apps/appAuthenticateAction.do",new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					String value=response.getString("internal");
					// getProvince is started only after the key is committed, since it reads the
					// key back from the same preferences to decrypt the list.
					getSharedPreferences("jsjp_info", MODE_PRIVATE).edit().putString("key", StringUtils.decryptDES(value, "DES_KEY_PLACEHOLDER")).commit();
					// 获取省份列表
					getProvince();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// A failed key request shows nothing, and getProvince is never called, so the screen
			// stays empty.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
			}
		});

		key_text = (EditText) findViewById(R.id.key_text);
		key_text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// A province is kept if its name contains the typed text, or if its headch
				// contains the text in upper case; typing "g" keeps any province whose headch
				// contains "G". Empty text keeps every province, because every string contains "".
				List<Holder> select = new ArrayList<Holder>();
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).name.contains(key_text.getText().toString())) {
						select.add(list.get(i));
					} else if (list.get(i).headch.contains(key_text.getText().toString().toUpperCase())){
						select.add(list.get(i));
					}
				}
				// Regroups only the matches; list itself is left intact so clearing the box
				// restores all provinces.
				fill_data(select);
			}
		});
	}

	/**
	 * Province entries reach here with the Holder set as their tag in getView, which is where the
	 * address and dept are read from.
	 */
	public void do_click(View view) {
		switch (view.getId()) {
		case R.id.province_text:
			// The chosen server's base is the province's address with "/jpv2" appended; an empty
			// baseurl means no province has been picked yet.
			baseurl =((Holder)view.getTag()).address+"/jpv2";
			provinceName = ((TextView) view).getText().toString();
			dept = ((Holder)view.getTag()).dept;
			((TextView) findViewById(R.id.btn_province)).setText(provinceName);
			findViewById(R.id.text_province).setVisibility(View.GONE);
			break;

		case R.id.btn_sure:
			if (baseurl.length() > 0) {
				// HttpUtils.baseurl is static, so setting it here changes the server used by
				// taken() and by later screens such as QuestionActivity.
				HttpUtils.baseurl = baseurl;
				taken();
			} else {
				Toast.makeText(context, "请选择省份", 2000).show();
			}
			break;
		}
	}

	/**
	 * Repeats the key exchange against the selected province's server, overwriting the key stored
	 * by init, then saves the session cookie and opens CityActivity. This activity stays open, so
	 * back returns to the province list.
	 */
	private void taken() {
		HttpUtils.get(context, HttpUtils.baseurl + "/apps/appAuthenticateAction.do",
				  new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							try {
								String value=response.getString("internal");
								getSharedPreferences("jsjp_info", MODE_PRIVATE).edit().putString("key", StringUtils.decryptDES(value, "DES_KEY_PLACEHOLDER")).commit();
								// Each matching header overwrites the stored value, so when
								// several Set-Cookie headers arrive only the last one is kept.
								for (int i = 0; i < headers.length; i++) {
									if(headers[i].getName().equals("Set-Cookie")){
										getSharedPreferences("jsjp_info", MODE_PRIVATE).edit().putString("Set-Cookie", headers[i].getValue()).commit();
									}
								}
								// 跳转城市列表
								Intent intent=new Intent(context,CityActivity.class);
								// The "type" extra received by this activity is passed through
								// unchanged.
								intent.putExtra("type",getIntent().getStringExtra("type"));
								intent.putExtra("province", provinceName);
								intent.putExtra("dept", dept);
								startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
						}
					});
	}

	// 获取省份列表
	private void getProvince() {
		// The "internal" field is a DES-encrypted JSON array; each element must hold provinceName,
		// address, headch and dept. A missing field throws JSONException and stops the loop,
		// leaving the provinces already added in list but never displayed.
		HttpUtils.get(this, HttpUtils.provinceurl+"/app/provinceList.do", null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							JSONArray json = new JSONArray(StringUtils
									.decryptDES(response.getString("internal"), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
							Log.e("province", json.toString());
							JSONArray provinceList = new JSONArray(
									json.toString());
							for (int i = 0; i < provinceList.length(); i++) {
								Holder holder = new Holder();
								holder.name = provinceList.getJSONObject(i)
										.getString("provinceName");
								holder.address = provinceList
										.getJSONObject(i).getString("address");
								holder.headch = provinceList
										.getJSONObject(i).getString("headch");
								holder.dept = provinceList.getJSONObject(i).getString("dept");
								// list is appended to without being cleared, so it holds one copy
								// of each province as long as getProvince runs once per activity
								// instance.
								list.add(holder);
							}
							fill_data(list);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(context, HttpUtils.net_error, Toast.LENGTH_LONG)
								.show();
					}
				});
	}

	/**
	 * Matches each province to a letter by the first character of its headch: headch "GD" lands
	 * under "G". The comparison is case-sensitive, so a headch beginning with a lower-case letter
	 * falls into no group.
	 */
	private void fill_data(List<Holder> list) {
		for (int i = 0; i < headVos.size(); i++) {
			Log.i("headvosch", headVos.get(i).headch);
			// Children are cleared first because the same HeadVo objects are reused on every
			// filter pass.
			headVos.get(i).child.clear();
			for (int j = 0; j < list.size(); j++) {
				if (headVos.get(i).headch.equals(list.get(j).headch.substring(0, 1))) {
					headVos.get(i).child.add(list.get(j));
				} else if (headVos.get(i).headch.equals(list.get(j).headch)) {
					headVos.get(i).child.add(list.get(j));
				}
			}
		}
		// Only letters with at least one province are handed to the adapter, so empty letters get
		// no header row.
		List<HeadVo> add = new ArrayList<HeadVo>();
		for (int i = 0; i < headVos.size(); i++) {
			if (headVos.get(i).child.size() > 0) {
				add.add(headVos.get(i));
			}
		}
		adapter.setHeads(add);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Draws one row per letter group, each holding the letter and one inflated TextView per
	 * province under it.
	 */
	class LAdapter extends BaseAdapter {

		List<HeadVo> heads = new ArrayList<HeadVo>();

		public void setHeads(List<HeadVo> list) {
			heads = list;
		}

		@Override
		public int getCount() {
			return heads.size();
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
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_headch, null);
			}
			((TextView) convertView.findViewById(R.id.headch)).setText(heads
					.get(position).headch);
			LinearLayout child_layout = (LinearLayout) convertView
					.findViewById(R.id.child_layout);
			// A recycled row still holds the previous group's province views, so they are removed
			// before the new ones are added.
			child_layout.removeAllViews();
			for (int i = 0; i < heads.get(position).child.size(); i++) {
				TextView tv = (TextView) getLayoutInflater().inflate(
						R.layout.item_province, null);
				tv.setText(heads.get(position).child.get(i).name);
				// do_click reads this tag to learn which province was tapped.
				tv.setTag(heads.get(position).child.get(i));
				child_layout.addView(tv);
			}
			// A header reading "常用省份" is drawn white on blue; every other header is black on light
			// grey.
			if (heads.get(position).headch.equals("常用省份")) {
				((TextView) convertView.findViewById(R.id.headch))
						.setTextColor(getResources().getColor(R.color.white));
				((TextView) convertView.findViewById(R.id.headch))
						.setBackgroundResource(R.color.blue);
			} else {
				((TextView) convertView.findViewById(R.id.headch))
						.setTextColor(getResources().getColor(R.color.black));
				((TextView) convertView.findViewById(R.id.headch))
						.setBackgroundResource(R.color.lightGrey);
			}
			return convertView;
		}

	}

	/**
	 * One province from the server: address is its server base, headch the letters used for
	 * grouping and searching, and dept is passed on to CityActivity.
	 */
	class Holder {
		String address = "";
		String name = "";
		String headch = "";
		String dept = "";
	}

	/**
	 * One letter header and the provinces currently grouped under it.
	 */
	class HeadVo {
		String headch = "";
		List<Holder> child = new ArrayList<Holder>();
	}
}
