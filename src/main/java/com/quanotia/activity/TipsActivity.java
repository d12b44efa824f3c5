/*
 * Shows a help screen of tip sections from an encrypted server reply, then adds more questions to
 * the "07" section each time the user pulls the list up from its end. Every request puts a
 * DES-encrypted JSON payload under "internal", keyed by "key" from the "jsjp_info" preferences,
 * plus a fixed "ts", and decrypts the reply's "internal" with the same key. A "result" of 1000
 * means success and 1002 calls LoginActivity.loginOut. Row views carry tags (Holder, the question
 * JSONObject, ImageHolder, a child container or a type-plus-title string) that the click handlers
 * read back.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.milelio.jsjp.R;
import com.quanotia.application.ApplicationContext;
import com.quanotia.custom.MyDialog;
import com.quanotia.custom.ResponseHandler;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipsActivity extends Activity {

	/**
	 * other_tips_childs is set by frush_tips to the container of the "07" section and read by
	 * frush_user_tips when appending later pages; it stays null if no such section was loaded.
	 */
	LinearLayout tip_list, other_tips, other_tips_childs;

	/**
	 * Next page for getQues, starting at 2 while init asks the help endpoint for page 1; it grows
	 * only after a non-empty page, so an empty or failed page is requested again with the same
	 * number.
	 */
	int pageNum = 2;

	/**
	 * Both statics are cleared in init and set by show_problem_detial and do_reply from the tapped
	 * row's Holder just before the next screen starts; being static they are shared by every
	 * instance of this activity.
	 */
	public static View current_reply_pannel;
	public static JSONObject tipJson;

	/**
	 * init sets this to refresh only from the end, so pulling past the bottom of the list triggers
	 * getQues.
	 */
	PullToRefreshScrollView tip_scrollview;

	/**
	 * Built in init, so do_call works only after onCreate has run.
	 */
	MyDialog callDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tips);
		// Builds the dialog, wires the refresh listener and sends the first request; the list
		// stays empty until that reply arrives.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void do_back(View v) {
		finish();
	}

	public void show_questinDetail(View v) {

	}

	/**
	 * Opens ProblemActivity with quesType "0" as a string extra.
	 */
	public void ask_problem(View v) {
		Intent intent = new Intent(this, ProblemActivity.class);
		intent.putExtra("quesType", "0");
		startActivity(intent);
	}

	public void do_call(View v) {
		// Shows the dialog built in init; its button starts the call.
		callDialog.show();
	}

	public void init() {
		// The dialog's button starts an ACTION_CALL intent for the number in the tel URI and then
		// closes the dialog.
		callDialog = new MyDialog(this, R.style.mydialog,
				"客服电话：400-1234-567", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:4001234567"));
						startActivity(intent);
						callDialog.dismiss();
					}
				}, "呼叫");

		// Clears any row chosen on a previous instance, since the fields are static and outlive
		// it.
		current_reply_pannel = null;
		tipJson = null;
		tip_list = (LinearLayout) findViewById(R.id.tip_list);
		tip_scrollview = (PullToRefreshScrollView) findViewById(R.id.tip_scrollview);
		tip_scrollview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		tip_scrollview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						getQues();
					}

				});
		// The plain payload holds typeId "0" and pageNum "1" as strings, and is encrypted into
		// jsondata before being sent as the single "data" parameter.
		RequestParams params = new RequestParams();
		JSONObject data = new JSONObject();
		JSONObject jsondata = new JSONObject();
		// If encryption throws, the exception is only printed and the request still goes out with
		// whatever jsondata holds so far, for example {} when "internal" was never put.
		try {

			data.put("typeId", "0");
			data.put("pageNum", "1");
			String key = getSharedPreferences("jsjp_info", Context.MODE_PRIVATE)
					.getString("key", null);
			String internal = StringUtils.encryptDES(data.toString(), key);
			jsondata.put("internal", internal);
			jsondata.put("ts", "1413791674");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The server receives one form field "data" whose value is the JSON text {"internal": ...,
		// "ts": ...}.
		params.put("data", jsondata.toString());
		Log.i("request", jsondata.toString());
		HttpUtils.post(this, HttpUtils.baseurl + "/app/appHelpInfo.do", params,
				new ResponseHandler(this, true) {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							// The reply's "internal" is decrypted with the same stored key, and
							// the result is parsed as the JSON that carries the data.
							JSONObject data = new JSONObject(
									StringUtils.decryptDES(
											response.getString("internal"),
											getSharedPreferences("jsjp_info",
													Context.MODE_PRIVATE)
													.getString("key", null)));
							Log.i("2.1.18APP使用小贴士交流区相关信息接口",
									data.toString());
							// optJSONArray gives null when "helpInfo" is absent; frush_tips then
							// throws NullPointerException on info.length(), which the outer
							// Exception catch prints.
							JSONArray info = data.optJSONArray("helpInfo");
							// The status code is read from the outer reply, not from the decrypted
							// object.
							if (response.getInt("result") == 1000) {
								frush_tips(info);
							}else if (response.getInt("result") == 1002) {
								LoginActivity.loginOut(TipsActivity.this);
							} else {
								Log.i("2.1.18APP使用小贴士交流区相关信息接口", data.toString());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Any transport or parse failure only shows the shared network error text;
						// the list is left as it is.
						Toast.makeText(TipsActivity.this, HttpUtils.net_error,
								Toast.LENGTH_LONG).show();
					}
				});

	}

	public void show_tips_more(View v) {
		// the tag holds the two-digit question type followed by the title
		Intent intent = new Intent(this, ExchangeActivity.class);
		// Given a tag of "07Abc", substring(2) gives title "Abc" and substring(0, 2) gives
		// subTypeId "07"; a tag shorter than two characters would throw here.
		intent.putExtra("title", v.getTag().toString().substring(2));
		intent.putExtra("typeId", "0");
		intent.putExtra("subTypeId", v.getTag().toString().substring(0, 2));
		intent.putExtra("fromActivity", "TipsActivity;");
		startActivity(intent);
	}

	/**
	 * Expects the Holder that frush_tips or frush_user_tips put on the questionText view; the
	 * question id comes from its JSON.
	 */
	public void show_problem_detial(View v) {
		Intent intent = new Intent(this, ProblemDetailsActivity.class);
		try {
			// If "questionId" is missing, getString throws before the statics are set, so the
			// detail screen starts without a questionId and the statics keep their old values.
			intent.putExtra("questionId",
					((Holder) v.getTag()).json.getString("questionId"));
			current_reply_pannel = ((Holder) v.getTag()).reply_pannel;
			tipJson = ((Holder) v.getTag()).json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtra("fromActivity", "TipsActivity;");
		startActivity(intent);
	}

	/**
	 * The tag is the question's JSONObject itself, the same object held in its Holder, so changes
	 * made here are also seen through tipJson.
	 */
	public void do_focus(final View v) {
		final JSONObject temp = (JSONObject) v.getTag();

		RequestParams params = new RequestParams();
		JSONObject data = new JSONObject();
		JSONObject jsondata = new JSONObject();
		try {
			data.put("type", "1");
			data.put("refId", temp.getString("questionId"));
			// Sends controlType 1 when the question is already followed and 0 when it is not, so
			// the request is built from the state before the toggle.
			data.put("controlType", temp.getBoolean("isAttention") ? 1 : 0);
			Log.i("request", data.toString());
			String key = getSharedPreferences("jsjp_info", Context.MODE_PRIVATE)
					.getString("key", null);
			String internal = StringUtils.encryptDES(data.toString(), key);
			jsondata.put("internal", internal);
			jsondata.put("ts", "1413791674");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", jsondata.toString());
		HttpUtils.post(this, HttpUtils.baseurl + "/app/foucsQuestion.do",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							JSONObject data = new JSONObject(
									StringUtils.decryptDES(
											response.getString("internal"),
											getSharedPreferences("jsjp_info",
													Context.MODE_PRIVATE)
													.getString("key", null)));
							Log.i("2.1.20问答吧对问题进行关注、评论点赞的接口",
									data.toString());
							// Only on 1000 is the local state changed: isAttention flips and
							// questionFocus moves by one, e.g. false with 5 becomes true with 6
							// and the label reads "已关注(6)" in blue.
							if (response.getInt("result") == 1000) {
								temp.put("isAttention",
										!temp.getBoolean("isAttention"));
								// The icon and label are looked up inside v, the tapped focus
								// view, so that view must contain focus_ico and questionFocus.
								if (temp.getBoolean("isAttention")) {
									((ImageView) (v
											.findViewById(R.id.focus_ico)))
											.setImageResource(R.drawable.b1);
									temp.put("questionFocus",
											temp.getInt("questionFocus") + 1);
									((TextView) (v
											.findViewById(R.id.questionFocus)))
											.setText("已关注(" + temp.getString("questionFocus") + ")");
									((TextView) (v
											.findViewById(R.id.questionFocus)))
											.setTextColor(getResources().getColor(R.color.blue));
								} else {
									temp.put("questionFocus",
											temp.getInt("questionFocus") - 1);
									((ImageView) (v
											.findViewById(R.id.focus_ico)))
											.setImageResource(R.drawable.b);
									((TextView) (v
											.findViewById(R.id.questionFocus)))
											.setText("关注(" + temp.getString("questionFocus") + ")");
									((TextView) (v
											.findViewById(R.id.questionFocus)))
											.setTextColor(getResources().getColor(R.color.grey));
								}
							}else if (response.getInt("result") == 1002) {
								LoginActivity.loginOut(TipsActivity.this);
							} else {
								// Other result codes show the server's errorMessage from the
								// decrypted reply; a missing key throws and is only printed.
								Toast.makeText(
										TipsActivity.this,
										data.getString("errorMessage"),
										Toast.LENGTH_LONG).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(TipsActivity.this, HttpUtils.net_error,
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Expects a Holder tag, which only the reply view of a "07" row or a frush_user_tips row gets.
	 */
	public void do_reply(View v) {
		Intent intent = new Intent(this, ReplyActivity.class);
		try {
			intent.putExtra("refId",
					((Holder) v.getTag()).json.getString("questionId"));
			current_reply_pannel = ((Holder) v.getTag()).reply_pannel;
			tipJson = ((Holder) v.getTag()).json;
			intent.putExtra("fromActivity", "TipsActivity;");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// refType "1" is sent as a string extra, whether or not the question id could be read.
		intent.putExtra("refType", "1");
		startActivity(intent);
	}

	/**
	 * The tag is the question's JSONObject put on the report view; the payload also carries the
	 * userId kept in the "jsjp_info" preferences.
	 */
	public void do_report(final View v) {
		final JSONObject json = (JSONObject) v.getTag();
		RequestParams params = new RequestParams();
		JSONObject data = new JSONObject();
		JSONObject jsondata = new JSONObject();
		try {
			data.put("userId",
					getSharedPreferences("jsjp_info", Context.MODE_PRIVATE)
							.getString("userId", null));
			data.put("typeId", "1");
			data.put("quesId", json.getString("questionId"));
			Log.i("request", data.toString());
			String key = getSharedPreferences("jsjp_info", Context.MODE_PRIVATE)
					.getString("key", null);
			String internal = StringUtils.encryptDES(data.toString(), key);
			jsondata.put("internal", internal);
			jsondata.put("ts", "1413791674");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", jsondata.toString());
		HttpUtils.post(this, HttpUtils.baseurl + "/app/personReport.do",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							JSONObject data = new JSONObject(
									StringUtils.decryptDES(
											response.getString("internal"),
											getSharedPreferences("jsjp_info",
													Context.MODE_PRIVATE)
													.getString("key", null)));
							Log.i("2.1.29问答吧对问题进行举报的接口", data.toString());
							if (response.getInt("result") == 1000) {
								// The new report state comes from the decrypted reply's isReport
								// rather than being flipped locally, so icon, label and colour
								// follow the server's value.
								json.put("isReport", data.getBoolean("isReport"));
								((ImageView) (v
										.findViewById(R.id.report_ico)))
										.setImageResource(json
												.getBoolean("isReport") ? R.drawable.a1
												: R.drawable.a);
								((TextView) (v.findViewById(R.id.report_num)))
										.setText(json.getBoolean("isReport") ? "已举报"
												: "举报");
								((TextView) (v.findViewById(R.id.report_num)))
										.setTextColor(getResources().getColor(
												json.getBoolean("isReport") ? R.color.blue
														: R.color.grey));
							}else if (response.getInt("result") == 1002) {
								LoginActivity.loginOut(TipsActivity.this);
							} else {
								Toast.makeText(
										TipsActivity.this,
										data.getString("errorMessage"),
										Toast.LENGTH_LONG).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(TipsActivity.this, HttpUtils.net_error,
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * The tag is the tip_childs container that frush_tips puts on each section title, so tapping a
	 * title shows or hides its rows.
	 */
	public void show_hide_child(View v) {
		View child = (View) v.getTag();
		child.setVisibility(child.getVisibility() == View.VISIBLE ? View.GONE
				: View.VISIBLE);
	}

	/**
	 * Asks questionInfo.do for page pageNum of subTypeId "07"; unlike init, pageNum goes out as a
	 * number, not a string.
	 */
	private void getQues() {
		RequestParams params = new RequestParams();
		JSONObject data = new JSONObject();
		JSONObject jsondata = new JSONObject();
		try {
			data.put("typeId", "0");
			data.put("subTypeId", "07");
			data.put("pageNum", pageNum);
			Log.i("request", data.toString());
			String key = getSharedPreferences("jsjp_info", Context.MODE_PRIVATE)
					.getString("key", null);
			String internal = StringUtils.encryptDES(data.toString(), key);
			jsondata.put("internal", internal);
			jsondata.put("ts", "1413791674");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", jsondata.toString());
		HttpUtils.post(this, HttpUtils.baseurl + "/app/questionInfo.do",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						try {
							JSONObject data = new JSONObject(
									StringUtils.decryptDES(
											response.getString("internal"),
											getSharedPreferences("jsjp_info",
													Context.MODE_PRIVATE)
													.getString("key", null)));
							Log.i("2.1.19专业问题交流区/其他问题交流区接口",
									data.toString());
							// A reply carrying no "questionInfo" array throws JSONException here,
							// and the refresh indicator is still closed by the call after the
							// catch.
							if (response.getInt("result") == 1000) {
								JSONArray questionInfo = data
										.getJSONArray("questionInfo");
								// A non-empty page is appended and moves pageNum on; an empty page
								// only shows a toast, so the next pull asks for the same page.
								if (questionInfo.length() > 0) {
									
									frush_user_tips(questionInfo);
									pageNum++;
									
								} else {
									Toast.makeText(
											TipsActivity.this,
											"加载完成没有更多问题", 2000).show();
								}
								tip_scrollview.onRefreshComplete();
							}else if (response.getInt("result") == 1002) {
								LoginActivity.loginOut(TipsActivity.this);
							} else {
								Log.i("2.1.19专业问题交流区/其他问题交流区接口",
										data.toString());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs after every path, including 1002 and exceptions, so the pull
						// indicator never stays open after a reply.
						tip_scrollview.onRefreshComplete();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(TipsActivity.this, HttpUtils.net_error,
								Toast.LENGTH_LONG).show();
						tip_scrollview.onRefreshComplete();
					}
				});

	}

	/**
	 * Builds full image URLs by prefixing serverIP to each stored path, and passes the tapped
	 * image's index so PhotoActivity can open at that picture.
	 */
	public void show_photo_more(View v) {
		Intent intent = new Intent(this, PhotoActivity.class);
		ArrayList<String> urls = new ArrayList<String>(); 
		
		// The tag is the ImageHolder set while rendering, which shares the row's whole
		// questionImage array.
		JSONArray array = ((ImageHolder) v.getTag()).questionImage;
		for (int i = 0; i < array.length(); i++) {
			try {
				urls.add(HttpUtils.serverIP + array.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		intent.putStringArrayListExtra("urls", urls);
		intent.putExtra("index", ((ImageHolder) v.getTag()).index);
		startActivity(intent);
	}

	/**
	 * Renders one page of questions like the "07" rows of frush_tips, always showing the reply
	 * panel, and appends them to other_tips_childs; if that is null, rows are built but never
	 * added.
	 */
	private void frush_user_tips(JSONArray info) {
		try {
			for (int i = 0; i < info.length(); i++) {
				View item_tip = getLayoutInflater().inflate(R.layout.item_tip,
						null);
				JSONObject json = info.getJSONObject(i);
				((TextView) item_tip.findViewById(R.id.questionText))
						.setText(json.getString("questionText"));
				// The Holder goes on questionText for show_problem_detial and on the reply view
				// for do_reply.
				Holder holder = new Holder();
				holder.json = json;
				holder.reply_pannel = item_tip
						.findViewById(R.id.reply_pannel);
				((TextView) item_tip.findViewById(R.id.questionText))
						.setTag(holder);

				// questionResult is set only when non-empty; otherwise the layout's own text
				// stays.
				if (json.getString("questionResult").length() > 0) {
					((TextView) item_tip.findViewById(R.id.questionResult))
							.setText(json.getString("questionResult"));
				}
				LinearLayout imgs = (LinearLayout) item_tip
						.findViewById(R.id.tip_imgs);
				JSONArray questionImage = json.getJSONArray("questionImage");
				if (questionImage.length() > 0) {
					imgs.setVisibility(View.VISIBLE);
					for (int j = 0; j < questionImage.length(); j++) {
						// Image slot j of the tip_imgs layout is reused for image j, so the
						// layout's children must be ImageViews in order.
						final ImageView tip_img = (ImageView) imgs.getChildAt(j);
						tip_img.setVisibility(View.VISIBLE);
						ImageLoader
								.getInstance()
								.displayImage(
										HttpUtils.serverIP
												+ questionImage.getString(j),
										tip_img, ApplicationContext.options);
						// Each slot gets its own index but shares the array, so show_photo_more
						// can list every image of the question.
						ImageHolder imgholder = new ImageHolder();
						imgholder.index = j;
						imgholder.questionImage = questionImage;
						tip_img.setTag(imgholder);
						
					}
					// Slots from the image count up to index 3 become INVISIBLE rather than GONE,
					// so they keep their space; with 2 images, slots 2 and 3 are hidden.
					for (int j = questionImage.length(); j < 4; j++) {
						imgs.getChildAt(j).setVisibility(View.INVISIBLE);
					}
				} else {
					imgs.setVisibility(View.GONE);
				}
				item_tip.findViewById(R.id.reply_pannel).setVisibility(
						View.VISIBLE);
				if (json.getBoolean("isAttention")) {
					((ImageView) (item_tip.findViewById(R.id.focus_ico)))
							.setImageResource(R.drawable.b1);
					((TextView) (item_tip.findViewById(R.id.questionFocus)))
							.setText("已关注(" + json.getString("questionFocus") + ")");
					((TextView) (item_tip.findViewById(R.id.questionFocus)))
							.setTextColor(getResources().getColor(R.color.blue));
				} else {
					((ImageView) (item_tip.findViewById(R.id.focus_ico)))
							.setImageResource(R.drawable.b);
					((TextView) (item_tip.findViewById(R.id.questionFocus)))
							.setText("关注(" + json.getString("questionFocus") + ")");
					((TextView) (item_tip.findViewById(R.id.questionFocus)))
							.setTextColor(getResources().getColor(R.color.grey));
				}

				((ImageView) (item_tip.findViewById(R.id.report_ico)))
						.setImageResource(json.getBoolean("isReport") ? R.drawable.a1
								: R.drawable.a);
				((TextView) (item_tip.findViewById(R.id.report_num)))
						.setText(json.getBoolean("isReport") ? "已举报"
								: "举报");
				((TextView) (item_tip.findViewById(R.id.report_num)))
						.setTextColor(getResources().getColor(
								json.getBoolean("isReport") ? R.color.blue
										: R.color.grey));
				((TextView) (item_tip.findViewById(R.id.questionReply)))
						.setText("回复" + "(" + json.getString("questionReply")
								+ ")");
				// focus and report get the bare JSONObject while reply gets the Holder; do_focus,
				// do_report and do_reply cast their tags to match.
				item_tip.findViewById(R.id.focus).setTag(json);
				item_tip.findViewById(R.id.reply).setTag(holder);
				item_tip.findViewById(R.id.report).setTag(json);
				if (other_tips_childs != null) {
					other_tips_childs.addView(item_tip);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds one section view per entry of info, with the title's full-width brackets turned into
	 * ASCII brackets, fills it with a row per question and appends it to tip_list.
	 */
	private void frush_tips(JSONArray info) {
		try {
			for (int num = 0; num < info.length(); num++) {
				View item_tip_list = getLayoutInflater().inflate(
						R.layout.item_tip_list, null);
				String title=info.getJSONObject(num).getString("questionName").replaceAll("【", "[");
				((TextView) item_tip_list.findViewById(R.id.tip_title))
						.setText(title.replaceAll("】", "]"));
				for (int i = 0; i < info.getJSONObject(num)
						.getJSONArray("questionInfo").length(); i++) {
					View item_tip = getLayoutInflater().inflate(
							R.layout.item_tip, null);
					JSONObject json = info.getJSONObject(num)
							.getJSONArray("questionInfo").getJSONObject(i);
					((TextView) item_tip.findViewById(R.id.questionText))
							.setText(json.getString("questionText"));
					Holder holder = new Holder();
					holder.json = json;
					holder.reply_pannel = item_tip
							.findViewById(R.id.reply_pannel);
					((TextView) item_tip.findViewById(R.id.questionText))
							.setTag(holder);

					if (json.getString("questionResult").length() > 0) {
						((TextView) item_tip.findViewById(R.id.questionResult))
								.setText(json.getString("questionResult"));
					}
					LinearLayout imgs = (LinearLayout) item_tip
							.findViewById(R.id.tip_imgs);
					JSONArray questionImage = json
							.getJSONArray("questionImage");
					if (questionImage.length() > 0) {
						imgs.setVisibility(View.VISIBLE);
						for (int j = 0; j < questionImage.length(); j++) {
							final ImageView tip_img = (ImageView) imgs
									.getChildAt(j);
							tip_img.setVisibility(View.VISIBLE);
							ImageLoader
									.getInstance()
									.displayImage(
											HttpUtils.serverIP
													+ questionImage
															.getString(j),
											tip_img,
											ApplicationContext.options);
							
							ImageHolder imgholder = new ImageHolder();
							imgholder.index = j;
							imgholder.questionImage = questionImage;
							tip_img.setTag(imgholder);
						}
						for (int j = questionImage.length(); j < 4; j++) {
							imgs.getChildAt(j).setVisibility(View.INVISIBLE);
						}
					} else {
						imgs.setVisibility(View.GONE);
					}
					// Only sections whose questionType is "07" get the follow, report and reply
					// controls and their tags; rows elsewhere show text and images only.
					if (info.getJSONObject(num).getString("questionType")
							.equals("07")) {
						item_tip.findViewById(R.id.reply_pannel).setVisibility(
								View.VISIBLE);
						if (json.getBoolean("isAttention")) {
							((ImageView) (item_tip.findViewById(R.id.focus_ico)))
									.setImageResource(R.drawable.b1);
							((TextView) (item_tip
									.findViewById(R.id.questionFocus)))
									.setText("已关注("
											+ json.getString("questionFocus")
											+ ")");
							((TextView) (item_tip
									.findViewById(R.id.questionFocus)))
									.setTextColor(getResources().getColor(
											R.color.blue));
						} else {
							((ImageView) (item_tip.findViewById(R.id.focus_ico)))
									.setImageResource(R.drawable.b);
							((TextView) (item_tip
									.findViewById(R.id.questionFocus)))
									.setText("关注("
											+ json.getString("questionFocus")
											+ ")");
							((TextView) (item_tip
									.findViewById(R.id.questionFocus)))
									.setTextColor(getResources().getColor(
											R.color.grey));
						}

						((ImageView) (item_tip.findViewById(R.id.report_ico)))
								.setImageResource(json.getBoolean("isReport") ? R.drawable.a1
										: R.drawable.a);
						((TextView) (item_tip.findViewById(R.id.report_num)))
								.setText(json.getBoolean("isReport") ? "已举报"
										: "举报");
						((TextView) (item_tip.findViewById(R.id.report_num)))
								.setTextColor(getResources().getColor(
										json.getBoolean("isReport") ? R.color.blue
												: R.color.grey));
						((TextView) (item_tip.findViewById(R.id.questionReply)))
								.setText("回复"
										+ "("
										+ json.getString("questionReply") + ")");
						item_tip.findViewById(R.id.focus).setTag(json);
						item_tip.findViewById(R.id.reply).setTag(holder);
						item_tip.findViewById(R.id.report).setTag(json);
					}

					// If several sections have type "07", the last one's container wins and
					// receives later pages from getQues.
					if (info.getJSONObject(num).getString("questionType")
							.equals("07")) {
						other_tips_childs = (LinearLayout) item_tip_list
								.findViewById(R.id.tip_childs);
					}
					((LinearLayout) item_tip_list.findViewById(R.id.tip_childs))
							.addView(item_tip);
				}
				((TextView) item_tip_list.findViewById(R.id.tip_title))
						.setTag(item_tip_list.findViewById(R.id.tip_childs));

				// The "more" tag is questionType followed by questionName with "【官方】" removed,
				// which show_tips_more splits after the first two characters.
				item_tip_list
						.findViewById(R.id.app_tips_more)
						.setTag(info.getJSONObject(num).getString(
								"questionType")
								+ info
										.getJSONObject(num)
										.getString("questionName").replaceAll("【官方】", ""));
				tip_list.addView(item_tip_list);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ties a question's JSON to its row's reply panel so that tapping the row can set both statics
	 * at once.
	 */
	class Holder {
		JSONObject json;
		View reply_pannel;
	}
	
	/**
	 * Lets show_photo_more rebuild the full image list and know which slot was tapped.
	 */
	class ImageHolder {
		JSONArray questionImage;
		int index = 0;
	}
}
