/*
 * Shows another user's profile page: a header with their info, plus two paged lists, one of their
 * questions and one of their comments, in a two-page ViewPager. Each request puts the user id from
 * the launching intent into an inner JSON object, passes it through StringUtils.encryptDES with
 * the key stored in shared preferences, and sends it in one "data" form field. The "internal" part
 * of each reply is then read back through StringUtils.decryptDES with the same key. The list
 * fetchers share page counters and the current tab index. A non-empty page is appended and
 * advances its counter, a pull from the bottom asks for the next page, and picking a filter goes
 * through pHandler, which resets the counter and clears the rows before fetching again. Tab
 * changes only swap which header, filter bar, count and empty label are visible.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.milelio.jsjp.R;
import com.quanotia.application.ApplicationContext;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own ViewPager listener in init, so onPageSelected keeps the tab header, filter
 * bar and count label in step with the visible page.
 */
public class FriendActivity extends Activity implements ViewPager.OnPageChangeListener {
	// 2.1.38个人中心进入其他人主页接口
	// 3.1.2个人中心我的问题吧信息接口
	// 个人中心我的评论接口

	ViewPager vpPersonal;
	/**
	 * Row containers taken from inside the two inflated scroll views; the frush methods append
	 * rows here, and pHandler clears them when a filter changes.
	 */
	LinearLayout personal_one, personal_two;
	List<View> views = new ArrayList<View>();
	PullToRefreshScrollView myques_scrollview;
	PullToRefreshScrollView mycomment_scrollview;
	/**
	 * Next page number to request for each list. Both start at 1, rise by one only after a
	 * non-empty page, and go back to 1 on a filter change, so a value of 1 after a reply means
	 * nothing has loaded yet.
	 */
	int quesNum = 1, commentNum = 1;
	/**
	 * Index of the visible pager page (0 questions, 1 comments), set in onPageSelected; the reply
	 * handlers use it to choose between the inline empty label and a toast.
	 */
	int current_position = 0;
	TextView countText, commentCount, no_ques, no_comment;
	LinearLayout select_ques, select_comment;
	/**
	 * Current filter type ids and count-label prefixes. The defaults match the literal ids passed
	 * on first load in init; select_ques and select_comment replace them with the tapped button's
	 * tag and text.
	 */
	String ques_typeid = "0", comment_typeid = "4", oneString = "全部问题",
			twoString = "全部评论";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend);
		init();
	}

	/**
	 * Builds both pager pages before the adapter is set, because Myadapter hands out these exact
	 * view instances. It then starts three independent requests (profile, first question page,
	 * first comment page), and their replies may arrive in any order.
	 */
	private void init() {
		countText = (TextView) findViewById(R.id.count);
		commentCount = (TextView) findViewById(R.id.commentCount);
		no_ques = (TextView) findViewById(R.id.no_ques);
		no_comment = (TextView) findViewById(R.id.no_comment);
		vpPersonal = (ViewPager) findViewById(R.id.vp_Personal);
		select_ques = (LinearLayout) findViewById(R.id.select_ques);
		select_comment = (LinearLayout) findViewById(R.id.select_comment);
		// 用来显示我的问题的滚动容器
		myques_scrollview = (PullToRefreshScrollView) getLayoutInflater()
				.inflate(R.layout.view_personal_one, null);
		// Only pulling from the bottom is enabled, so this listener works as "load next page" with
		// the current filter and counter, not as a reload from page 1.
		myques_scrollview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		myques_scrollview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						personCentreQuetion(ques_typeid);
					}
				});
		views.add(myques_scrollview);
		// views.get(0) is the questions scroll view just added, so the rows container comes from
		// the questions layout.
		personal_one = (LinearLayout) views.get(0).findViewById(
				R.id.personal_one);

		// 用来显示我的评论的滚动容器
		mycomment_scrollview = (PullToRefreshScrollView) getLayoutInflater()
				.inflate(R.layout.view_personal_two, null);
		mycomment_scrollview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mycomment_scrollview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						personCentreComment(comment_typeid);
					}
				});
		views.add(mycomment_scrollview);
		personal_two = (LinearLayout) views.get(1).findViewById(
				R.id.personal_two);
		
		// The list order fixes the page indices: 0 is questions and 1 is comments, which
		// onPageSelected and current_position rely on.
		vpPersonal.setAdapter(new Myadapter(views)); // 为盛放的容器设置适配器
		vpPersonal.setOnPageChangeListener(this);
		
		// 个人信息
		RequestParams params = new RequestParams();
		JSONObject internal = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			// The profile shown is whatever "userId" the launching intent carried; all three
			// endpoints receive the same value.
			internal.put("userId", getIntent().getStringExtra("userId"));
			Log.i("request", internal.toString());
			// The key is read from "key" in the "jsjp_info" preferences on every request and every
			// reply, so both directions use whatever key is stored at that moment.
			String newInternal = StringUtils
					.encryptDES(
							internal.toString(),
							getSharedPreferences("jsjp_info",
									Context.MODE_PRIVATE).getString("key",
									null));
			data.put("internal", newInternal);
			// "ts" is sent as the same fixed string with every request in this class.
			data.put("ts", "1413791674");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If building the JSON fails, the catch blocks only log, and whatever was already put into
		// data is still sent.
		params.put("data", data.toString());
		HttpUtils
				.post(this, HttpUtils.baseurl + "/app/personCentreInfo.do",
						params, new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								try {
									// Here the reply's internal part is decrypted before result is
									// checked, so every branch, including the error toast, can
									// read from it; the list handlers decrypt inside each branch
									// instead.
									JSONObject internal = new JSONObject(
											StringUtils
													.decryptDES(
															response.getString("internal"),
															getSharedPreferences(
																	"jsjp_info",
																	Context.MODE_PRIVATE)
																	.getString(
																			"key",
																			null)));
									Log.i("2.1.38个人中心进入其他人主页",
											internal.toString());
									// 1000 is handled as success and fills in name, school and
									// avatar; 1002 hands off to LoginActivity.loginOut; any other
									// code shows the errorMessage field from internal as a long
									// toast.
									if (response.getInt("result") == 1000) {
										((TextView) findViewById(R.id.username))
												.setText(internal
														.getString("UserName"));
										((TextView) findViewById(R.id.UserSchool))
												.setText(internal
														.getString("UserSchool"));
										// The avatar address is HttpUtils.serverIP followed by the
										// ImageURL value from the reply.
										ImageLoader
												.getInstance()
												.displayImage(
														HttpUtils.serverIP
																+ internal
																		.getString("ImageURL"),
														(ImageView) findViewById(R.id.person_img),
														ApplicationContext.options);
									} else if (response.getInt("result") == 1002) {
										LoginActivity
												.loginOut(FriendActivity.this);
									} else {
										Toast.makeText(FriendActivity.this,
												internal.getString("errorMessage"),
												Toast.LENGTH_LONG).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								Toast.makeText(FriendActivity.this,
										HttpUtils.net_error, Toast.LENGTH_LONG).show();
							}
						});
		// Same type ids as the field defaults, so the first pages match the initial filter labels.
		personCentreQuetion("0");
		personCentreComment("4");
	}

	public void do_back(View v) {
		finish();
	}

	public void show_view0(View v) {
		vpPersonal.setCurrentItem(0);
	}

	public void show_view1(View v) {
		vpPersonal.setCurrentItem(1);
	}

	/**
	 * Toggles the question filter list and its marker; each one flips from its own current
	 * visibility, so they stay paired only if they start in the same state.
	 */
	public void show_ques_group(View v) {
		findViewById(R.id.ques_group).setVisibility(
				findViewById(R.id.ques_group).getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
		findViewById(R.id.ques_tri).setVisibility(
				findViewById(R.id.ques_tri).getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
	}

	public void show_comment_group(View v) {
		findViewById(R.id.comment_group).setVisibility(
				findViewById(R.id.comment_group).getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
		findViewById(R.id.comment_tri).setVisibility(
				findViewById(R.id.comment_tri).getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
	}

	/**
	 * Requests page quesNum of the user's questions with the given type id and appends the
	 * results. Trace: a first reply with 5 items appends 5 rows and sets quesNum to 2; a later
	 * pull that returns 0 items leaves quesNum at 2, so a last-page toast appears instead of the
	 * empty label.
	 */
	private void personCentreQuetion(String typeid) {
		// 我的问题
		RequestParams params = new RequestParams();
		JSONObject internal = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			internal.put("userId", getIntent().getStringExtra("userId"));
			internal.put("typeId", typeid);
			internal.put("pageNum", quesNum);
			Log.i("request", internal.toString());
			String newInternal = StringUtils
					.encryptDES(
							internal.toString(),
							getSharedPreferences("jsjp_info",
									Context.MODE_PRIVATE).getString("key",
									null));
			data.put("internal", newInternal);
			data.put("ts", "1413791674");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", data.toString());
		HttpUtils
				.post(this, HttpUtils.baseurl + "/app/personCentreQuetion.do",
						params, new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								try {
									if (response.getInt("result") == 1000) {
										JSONObject internal = new JSONObject(
												StringUtils
														.decryptDES(
																response.getString("internal"),
																getSharedPreferences(
																		"jsjp_info",
																		Context.MODE_PRIVATE)
																		.getString(
																				"key",
																				null)));
										Log.i("3.1.2个人中心我的问题吧信息接口",
												internal.toString());
										// A success reply without questList is handled as an error
										// message. The label text is set even when it stays
										// hidden, so onPageSelected can show it later if this tab
										// still has no rows.
										if (internal.has("questList")) {
											JSONArray questList = internal
													.getJSONArray("questList");
											// The count shows the filter name followed by
											// totalCount in full-width parentheses.
											countText.setText(oneString + "（"
													+ internal
															.getString("totalCount")
													+ "）");
											frush_personal_one(questList);
											if (questList.length() > 0) {
												quesNum++;
												no_ques.setVisibility(View.GONE);
											} else {
												no_ques.setText("暂无问题");
												// The inline empty label appears only for page 1
												// while the questions tab is visible; any other
												// empty reply shows a last-page toast, even when the
												// comments tab is showing.
												if (current_position == 0
														&& quesNum == 1) {
													no_ques.setVisibility(View.VISIBLE);
												} else {
													Toast.makeText(
															FriendActivity.this,
															"已是最后一页", Toast.LENGTH_LONG)
															.show();
												}
											}
										} else {
											// 错误消息
											no_ques.setText(internal
													.getString("errorMessage"));
											// Unlike the empty case, an error on a later page
											// toasts only while the questions tab is visible.
											if (current_position == 0
													&& quesNum == 1) {
												no_ques.setVisibility(View.VISIBLE);
											} else if (current_position == 0) {
												Toast.makeText(
														FriendActivity.this,
														internal.getString("errorMessage"),
														2000).show();
											}
										}
									} else if (response.getInt("result") == 1002) {
										LoginActivity
												.loginOut(FriendActivity.this);
									} else {
										// Other result codes are still expected to carry an
										// encrypted internal part holding errorMessage. It is
										// shown only through the inline label, and only for page 1
										// on the visible questions tab.
										JSONObject internal = new JSONObject(
												StringUtils
														.decryptDES(
																response.getString("internal"),
																getSharedPreferences(
																		"jsjp_info",
																		Context.MODE_PRIVATE)
																		.getString(
																				"key",
																				null)));
										no_ques.setText(internal
												.getString("errorMessage"));
										if (current_position == 0
												&& quesNum == 1) {
											no_ques.setVisibility(View.VISIBLE);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Placed after the try/catch so the pull indicator is released
								// even when parsing throws.
								myques_scrollview.onRefreshComplete();
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								Toast.makeText(FriendActivity.this,
										HttpUtils.net_error, Toast.LENGTH_LONG).show();
								myques_scrollview.onRefreshComplete();
							}
						});
	}

	/**
	 * Mirrors personCentreQuetion for comments, using commentNum, personal_two, tab index 1 and
	 * the endpoint for comments.
	 */
	private void personCentreComment(String typeid) {
		// 我的评论
		RequestParams params = new RequestParams();
		JSONObject internal = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			internal.put("userId", getIntent().getStringExtra("userId"));
			internal.put("typeId", typeid);
			internal.put("pageNum", commentNum);
			Log.i("request", internal.toString());
			String newInternal = StringUtils
					.encryptDES(
							internal.toString(),
							getSharedPreferences("jsjp_info",
									Context.MODE_PRIVATE).getString("key",
									null));
			data.put("internal", newInternal);
			data.put("ts", "1413791674");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", data.toString());
		HttpUtils
				.post(this, HttpUtils.baseurl + "/app/personCentreComment.do",
						params, new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								try {
									if (response.getInt("result") == 1000) {
										JSONObject internal = new JSONObject(
												StringUtils
														.decryptDES(
																response.getString("internal"),
																getSharedPreferences(
																		"jsjp_info",
																		Context.MODE_PRIVATE)
																		.getString(
																				"key",
																				null)));
										Log.i("个人中心我的评论接口",
												internal.toString());
										// The list key in this reply is questionList, not
										// questList as in the questions reply.
										if (internal.has("questionList")) {
											JSONArray questionList = internal
													.getJSONArray("questionList");
											commentCount.setText(twoString
													+ "（"
													+ internal
															.getString("totalCount")
													+ "）");
											frush_personal_two(questionList);
											if (questionList.length() > 0) {
												commentNum++;
												no_comment
														.setVisibility(View.GONE);
											} else {
												no_comment.setText("暂无评论");
												if (current_position == 1
														&& commentNum == 1) {
													no_comment
															.setVisibility(View.VISIBLE);
												} else {
													Toast.makeText(
															FriendActivity.this,
															"已是最后一页", Toast.LENGTH_LONG)
															.show();
												}
											}
										} else {
											// 错误消息
											no_comment.setText(internal
													.getString("errorMessage"));
											if (current_position == 1
													&& commentNum == 1) {
												no_comment
														.setVisibility(View.VISIBLE);
											} else if (current_position == 1) {
												Toast.makeText(
														FriendActivity.this,
														internal.getString("errorMessage"),
														2000).show();
											}
										}
									} else if (response.getInt("result") == 1002) {
										LoginActivity
												.loginOut(FriendActivity.this);
									} else {
										JSONObject internal = new JSONObject(
												StringUtils
														.decryptDES(
																response.getString("internal"),
																getSharedPreferences(
																		"jsjp_info",
																		Context.MODE_PRIVATE)
																		.getString(
																				"key",
																				null)));
										no_comment.setText(internal
												.getString("errorMessage"));
										if (current_position == 1
												&& commentNum == 1) {
											no_comment
													.setVisibility(View.VISIBLE);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// As with questions, this runs after the try/catch so a parse
								// failure still ends the pull.
								mycomment_scrollview.onRefreshComplete();
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								Toast.makeText(FriendActivity.this,
										HttpUtils.net_error, Toast.LENGTH_LONG).show();
								mycomment_scrollview.onRefreshComplete();
							}
						});

	}

	/**
	 * Each filter radio button carries its type id as its tag and its label as its text; the count
	 * reads zero until the new reply arrives.
	 */
	public void select_ques(View v) {
		ques_typeid = v.getTag().toString();
		oneString = ((RadioButton) v).getText().toString();
		countText.setText(oneString + "（0）");
		findViewById(R.id.ques_tri).setVisibility(View.GONE);
		findViewById(R.id.ques_group).setVisibility(View.GONE);
		// pHandler handles message 3 after 50 ms: it resets paging and reloads the questions with
		// the new type id.
		pHandler.sendEmptyMessageDelayed(3, 50);
	}

	public void select_comment(View v) {
		comment_typeid = v.getTag().toString();
		twoString = ((RadioButton) v).getText().toString();
		commentCount.setText(twoString + "（0）");
		findViewById(R.id.comment_tri).setVisibility(View.GONE);
		findViewById(R.id.comment_group).setVisibility(View.GONE);
		pHandler.sendEmptyMessageDelayed(4, 50);
	}

	/**
	 * The clicked view's tag is the question JSONObject set in frush_personal_one; its questionId
	 * and questionType go to the detail screen.
	 */
	public void show_ques_more(View v) {
		try {
			Intent intent = new Intent(this, ProblemDetailsActivity.class);
			intent.putExtra("questionId", ((JSONObject) v.getTag())
					.getString("questionId"));
			intent.putExtra("typeId", ((JSONObject) v.getTag())
					.getString("questionType"));
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the ImageHolder tag set on each thumbnail, builds full addresses for all images of
	 * that question, and opens the viewer at the clicked image's index.
	 */
	public void show_photo_more(View v) {
		// 这里是我的问题吧里面的图片图片点击事件
		Intent intent = new Intent(this, PhotoActivity.class);
		ArrayList<String> urls = new ArrayList<String>();
		JSONArray jArray = ((ImageHolder) v.getTag()).questionImage;
		for (int i = 0; i < jArray.length(); i++) {
			try {
				urls.add(HttpUtils.serverIP + jArray.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		intent.putStringArrayListExtra("urls", urls);
		intent.putExtra("index", ((ImageHolder) v.getTag()).index);
		startActivity(intent);
	}

	/**
	 * Per-thumbnail tag holding the question's whole image array plus this image's position, so
	 * one click can open every image of that question.
	 */
	class ImageHolder {
		JSONArray questionImage;
		int index = 0;
	}

	public void show_friend(View v) {

	}

	/**
	 * Inflates one row per question and appends it to personal_one, so rows build up across pages
	 * until pHandler clears them. An item that fails to parse is logged and skipped, and later
	 * items are still drawn.
	 */
	private void frush_personal_one(JSONArray questList) {
		for (int i = 0; i < questList.length(); i++) {
			View item_personal_ques = getLayoutInflater().inflate(
					R.layout.item_personal_ques, null);
			// For a questionTime shaped like yyyy-MM-dd..., characters 5–6 give the month, shown
			// with the month sign, and characters 8–9 give the day; an empty questionTime falls
			// back to the fixed month "6" and day "12".
			try {
				// Both the row and its title carry the question JSON, which show_ques_more reads
				// back on click.
				item_personal_ques.setTag(questList.getJSONObject(i));
				// 画日期
				((TextView) item_personal_ques.findViewById(R.id.month))
						.setText((questList.getJSONObject(i)
								.getString("questionTime").length() > 0 ? questList
								.getJSONObject(i).getString("questionTime")
								.substring(5, 7) : "6")
								+ "月");
				((TextView) item_personal_ques.findViewById(R.id.day))
						.setText(questList.getJSONObject(i)
								.getString("questionTime").length() > 0 ? questList
								.getJSONObject(i).getString("questionTime")
								.substring(8, 10) : "12");
				// 画问题名称
				((TextView) item_personal_ques.findViewById(R.id.questionName))
						.setText(questList.getJSONObject(i).getString(
								"questionName"));
				((TextView) item_personal_ques.findViewById(R.id.questionName))
						.setTag(questList.getJSONObject(i));
				// Type names containing the followed-me phrase show the avatar slot and a sentence
				// built from questionUserName; other names are rewritten from first to third
				// person. 他 is replaced before 我, so the 他 produced by the second replace is not
				// turned into 别.
				if ((questList.getJSONObject(i).getString("questionTypeName"))
						.contains("关注了我")) {
					item_personal_ques.findViewById(R.id.userImage)
							.setVisibility(View.VISIBLE);
					((TextView) item_personal_ques
							.findViewById(R.id.questionTypeName)).setText(questList
							.getJSONObject(i).getString("questionUserName")
							+ "关注了他的提问");
				} else {
					((TextView) item_personal_ques
							.findViewById(R.id.questionTypeName))
							.setText(questList.getJSONObject(i)
									.getString("questionTypeName")
									.replace("他", "别").replace("我", "他"));
				}
				// 画图片
				if (questList.getJSONObject(i).getJSONArray("ImageArray")
						.length() > 0) {
					// Thumbnail j goes into the j-th child of the images layout; the layout and
					// each child are made visible only for images that exist.
					LinearLayout images = (LinearLayout) item_personal_ques
							.findViewById(R.id.images);
					images.setVisibility(View.VISIBLE);
					for (int j = 0; j < questList.getJSONObject(i)
							.getJSONArray("ImageArray").length(); j++) {
						images.getChildAt(j).setVisibility(View.VISIBLE);
						ImageLoader
								.getInstance()
								.displayImage(
										HttpUtils.serverIP
												+ questList
														.getJSONObject(i)
														.getJSONArray(
																"ImageArray")
														.getString(j),
										(ImageView) images.getChildAt(j),
										ApplicationContext.options);
						// 这里为预览方法重新设置了一个tag
						ImageHolder imageHolder = new ImageHolder();
						imageHolder.index = j;
						imageHolder.questionImage = questList.getJSONObject(i)
								.getJSONArray("ImageArray");
						images.getChildAt(j).setTag(imageHolder);
					}
				}
				// 将画好的view放入视图中
				personal_one.addView(item_personal_ques);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Comment rows differ from question rows in three ways: no tag is set, the question name has
	 * anything between angle brackets removed (for example "<p>abc</p>" becomes "abc"), and
	 * replies from others also load headImageURL into the avatar.
	 */
	private void frush_personal_two(JSONArray questionList) {
		for (int i = 0; i < questionList.length(); i++) {
			View item_personal_ques = getLayoutInflater().inflate(
					R.layout.item_personal_comment, null);
			try {
				// 画日期
				((TextView) item_personal_ques.findViewById(R.id.month))
						.setText((questionList.getJSONObject(i)
								.getString("questionTime").length() > 0 ? questionList
								.getJSONObject(i).getString("questionTime")
								.substring(5, 7) : "6")
								+ "月");
				((TextView) item_personal_ques.findViewById(R.id.day))
						.setText(questionList.getJSONObject(i)
								.getString("questionTime").length() > 0 ? questionList
								.getJSONObject(i).getString("questionTime")
								.substring(8, 10) : "12");
				// 画回复内容
				((TextView) item_personal_ques.findViewById(R.id.questionName))
						.setText(questionList.getJSONObject(i).getString(
								"revertContent"));
				// 画问题名称
				((TextView) item_personal_ques.findViewById(R.id.message))
						.setText(questionList.getJSONObject(i)
								.getString("questionName").replaceAll("<[^>]*>", ""));
				// The message line holding the stripped question name is shown on every comment
				// row.
				item_personal_ques.findViewById(R.id.message).setVisibility(
						View.VISIBLE);
				// 画评论类型
				if (questionList.getJSONObject(i).getString("commentType")
						.equals("他人回复我的评论")) {
					((TextView) item_personal_ques
							.findViewById(R.id.commentType)).setText(questionList
							.getJSONObject(i).getString("commentUserName")
							+ "回复了他的评论");
					// For replies to this user's comment, the row names the replier and shows
					// their avatar; other comment types are rewritten to third person as in
					// question rows.
					ImageView userImage = (ImageView) item_personal_ques
							.findViewById(R.id.userImage);
					userImage.setVisibility(View.VISIBLE);
					ImageLoader
							.getInstance().displayImage(HttpUtils.baseurl+questionList
									.getJSONObject(i)
									.getString("headImageURL"), userImage, ApplicationContext.options);
				} else {
					((TextView) item_personal_ques
							.findViewById(R.id.commentType)).setText(questionList
							.getJSONObject(i).getString("commentType")
							.replace("他", "别").replace("我", "他"));
				}
				// 将画好的view放入视图中
				personal_two.addView(item_personal_ques);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	// 当滑动页卡时
	@Override
	public void onPageSelected(int position) {
		// Remembers the tab for the reply handlers, then swaps the header colours and shows only
		// this tab's filter bar, count and empty label. The empty label follows whether this tab's
		// container already has rows, not the last reply.
		current_position = position;
		if (position == 0) {
			findViewById(R.id.view0).setBackgroundColor(
					getResources().getColor(R.color.blue));
			findViewById(R.id.view1).setBackgroundColor(
					getResources().getColor(R.color.grey));
			((TextView) findViewById(R.id.ques_comment)).setTextColor(
					getResources().getColor(R.color.blue));
			((TextView) findViewById(R.id.exer_comment)).setTextColor(
					getResources().getColor(R.color.grey));
			select_ques.setVisibility(View.VISIBLE);
			select_comment.setVisibility(View.GONE);
			no_ques.setVisibility(personal_one.getChildCount() > 0 ? View.GONE
					: View.VISIBLE);
			no_comment.setVisibility(View.GONE);
			commentCount.setVisibility(View.GONE);
			countText.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.view0).setBackgroundColor(
					getResources().getColor(R.color.grey));
			findViewById(R.id.view1).setBackgroundColor(
					getResources().getColor(R.color.blue));
			((TextView) findViewById(R.id.exer_comment)).setTextColor(
					getResources().getColor(R.color.blue));
			((TextView) findViewById(R.id.ques_comment)).setTextColor(
					getResources().getColor(R.color.grey));
			select_ques.setVisibility(View.GONE);
			select_comment.setVisibility(View.VISIBLE);
			no_comment
					.setVisibility(personal_two.getChildCount() > 0 ? View.GONE
							: View.VISIBLE);
			no_ques.setVisibility(View.GONE);
			countText.setVisibility(View.GONE);
			commentCount.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Serves the two prebuilt views, and each page's key object is the view itself, which is why
	 * isViewFromObject compares by identity.
	 */
	class Myadapter extends PagerAdapter {
		public List<View> mListViews;

		public Myadapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		/**
		 * Removes the view from the pager but keeps it in the list, so instantiateItem can add the
		 * same instance back with its rows intact.
		 */
		@Override
		public void destroyItem(View arg0, int position, Object arg2) {
			((ViewPager) arg0).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		/**
		 * Adds the stored view as child 0 of the pager and returns that same view as the page key.
		 */
		@Override
		public Object instantiateItem(View arg0, int position) {
			((ViewPager) arg0).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	/**
	 * Handles the filter-change messages posted by select_ques (3) and select_comment (4); any
	 * other value of what is ignored.
	 */
	Handler pHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				// The counter is reset and the rows are cleared before the request, so the reply
				// is handled as page 1: an empty result then shows the empty label instead of a
				// last-page toast.
				quesNum = 1;
				personal_one.removeAllViews();
				personCentreQuetion(ques_typeid);
				break;
			case 4:
				commentNum = 1;
				personal_two.removeAllViews();
				personCentreComment(comment_typeid);
				break;
			default:
				break;
			}
		}
	};
}
