/*
 * Shows the signed-in user's personal centre: a header with school and study hours, a collapsible
 * list of history courses, and a two-page ViewPager of the user's questions and comments, each
 * paged by pulling up at the bottom. Every request puts a userId JSON through
 * StringUtils.encryptDES with the key from the "jsjp_info" preferences and posts it as the "data"
 * form field. The reply's "internal" field is decrypted and its "result" checked: 1000 fills views
 * and 1002 calls LoginActivity.loginOut. pHandler orders the loads: init queues the header
 * request, and the header reply queues the history request. Page counters, filter type ids and the
 * selected page are shared between the request callbacks, the filter handlers and onPageSelected.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.quanotia.domain.CoursePlan;
import com.quanotia.media.MPlayerActivity;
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
 * setListener registers this activity as the click listener for the back and "more" buttons and as
 * the ViewPager's page-change listener, so onClick and onPageSelected below receive those events.
 */
public class PersonalActivity extends Activity implements View.OnClickListener,ViewPager.OnPageChangeListener{
	ViewPager vpPersonal;
	/**
	 * Holds the two pull-to-refresh pages in order: index 0 is questions and index 1 is comments.
	 * Myadapter serves them by position, and onPageSelected assumes the same order.
	 */
	List<View> views = new ArrayList<View>();
	LinearLayout person_more;
	ImageView ibtnPersonalLeft;
	LinearLayout lltPersonalRight;
	/**
	 * personal_one and personal_two are the row containers inside the question and comment pages.
	 * They are set only in initValue, and the frush_ methods append rows to them.
	 */
	LinearLayout history_course_layout,personal_one,personal_two,select_ques,select_comment;
	ScrollView historyscroll;
	PullToRefreshScrollView myques_scrollview,mycomment_scrollview;
	TextView countText,commentCount,no_ques,no_comment,no_history;
	MAdapter adapter;
	/**
	 * quesNum and commentNum are the next page number to send: a reply with rows increments them
	 * and a filter change resets them to 1. current_position is the selected pager page and
	 * decides whether empty labels or toasts appear.
	 */
	int quesNum = 1,commentNum = 1,current_position = 0;
	/**
	 * Type ids sent with the question and comment requests. select_ques and select_comment replace
	 * them with the tapped RadioButton's tag, and pull-up refreshes reuse them.
	 */
	String ques_typeid = "0",comment_typeid = "4";
	JSONArray userActionInfo = new JSONArray();
	/**
	 * Prefixes for the total-count labels, e.g. "全部问题（12）". A filter change replaces them with the
	 * chosen RadioButton's text.
	 */
	String oneString = "全部问题",twoString = "全部评论"; 
	/**
	 * Static, so any code can set it to make the next onResume reload the name and avatar. init
	 * sets it so the first resume loads them.
	 */
	public static boolean isChange = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		init();
		setListener();
		initValue();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// The name and icon path are reread from preferences only while the flag is set. Clearing
		// it afterwards makes later resumes skip the reload.
		if (isChange) {
			((TextView)findViewById(R.id.username)).setText(getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("userName", ""));
	        // The stored icon value is a path; prefixing serverIP gives the image URL.
	        ImageLoader.getInstance().displayImage(HttpUtils.serverIP+getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("userIcon", ""), (ImageView)findViewById(R.id.person_img),ApplicationContext.options);
			isChange = false;
		}
	}


	public void show_information(View v){
		Intent intent = new Intent(this,InformationActivity.class);
		startActivity(intent);
	}
	
	
	public void show_setting(View v){
		Intent intent = new Intent(this,SettingActivity.class);
		startActivity(intent);
		// Closes the dropdown menu and its pointer arrow, so the menu is shut when the user comes
		// back.
		lltPersonalRight.setVisibility(View.GONE);
		findViewById(R.id.tri).setVisibility(View.GONE);
	}
	
	public void do_back(View v){
		finish();
	}
	
	public void show_more_question(View v){
		Intent intent = new Intent(this,QuestionActivity.class);
		startActivity(intent);
		lltPersonalRight.setVisibility(View.GONE);
		findViewById(R.id.tri).setVisibility(View.GONE);
	}
	
	public void init(){
		isChange = true;
		countText = (TextView) findViewById(R.id.count);
		commentCount = (TextView) findViewById(R.id.commentCount);
		no_ques = (TextView) findViewById(R.id.no_ques);
		no_comment = (TextView) findViewById(R.id.no_comment);
		no_history = (TextView) findViewById(R.id.no_history);
		vpPersonal = (ViewPager) findViewById(R.id.vp_Personal);
		person_more = (LinearLayout) findViewById(R.id.person_more);
		ibtnPersonalLeft = (ImageView) findViewById(R.id.ibtn_personal_left);
		lltPersonalRight = (LinearLayout) findViewById(R.id.llt_personal_right);
		historyscroll = (ScrollView) findViewById(R.id.history_scroll);
		history_course_layout = (LinearLayout) findViewById(R.id.history_course_layout);
		select_ques = (LinearLayout) findViewById(R.id.select_ques);
		select_comment = (LinearLayout) findViewById(R.id.select_comment);
		// MAdapter renders history course rows into history_course_layout.
		adapter = new MAdapter(history_course_layout);
		// The header is fetched through the handler after 50 ms. Its success callback queues
		// message 2, so the history request runs after the header reply rather than alongside it.
		pHandler.sendEmptyMessageDelayed(1,50);
		// Requests page 1 of questions with type "0" and of comments with type "4", matching the
		// defaults of ques_typeid and comment_typeid. Their callbacks use personal_one,
		// personal_two and the pull-to-refresh views. initValue creates these right after init,
		// within onCreate on the main thread, before any reply can be handled there.
		personCentreQuetion("0");
		personCentreComment("4");
	}

	public void setListener(){
		vpPersonal.setOnPageChangeListener(this);
		person_more.setOnClickListener(this);
		ibtnPersonalLeft.setOnClickListener(this);
	}
	
	/**
	 * Runs the queued loads on the main thread. Message 1 loads the header and 2 loads the history
	 * courses. Messages 3 and 4 restart the question or comment list: the counter returns to 1 and
	 * the rows are cleared before page 1 of the current filter is requested, so rows from
	 * different filters never mix.
	 */
	Handler pHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				personCentreInfo();
				break;
			case 2:
				personCentreHisCourse();
				break;
			case 3:
				quesNum = 1;
				personal_one.removeAllViews();
				personCentreQuetion(ques_typeid);
				break;
			case 4:
				commentNum = 1;
				personal_two.removeAllViews();
				personCentreComment(comment_typeid);
				break;
			}
		};
	};
	
	
	
	/**
	 * Posts the userId to personCentreInfo.do and fills the header text views from the decrypted
	 * reply.
	 */
	private void personCentreInfo(){
		RequestParams params = new RequestParams();
    	JSONObject internal = new JSONObject();
    	JSONObject data = new JSONObject();
    	try {
			// A missing userId or key in preferences yields null. Exceptions while building are
			// only printed, and the request is still posted with whatever data holds at that
			// point.
			internal.put("userId", getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("userId",null));
			Log.i("request", internal.toString());
			String m = StringUtils.encryptDES(internal.toString(), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
			data.put("internal", m);
			data.put("ts", "1413791674");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", data.toString());
		HttpUtils.post(this,HttpUtils.baseurl+"/app/personCentreInfo.do", params, new JsonHttpResponseHandler(){
        	@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// The reply's internal field is decrypted with the same stored key before
					// result is examined.
					JSONObject internal = new JSONObject(StringUtils.decryptDES(response.getString("internal"),getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
					Log.i("2.1.1个人中心表头接口", internal.toString());
					// Queued before the result check, so the history request follows every
					// successful HTTP reply, including one with result 1002.
					pHandler.sendEmptyMessageDelayed(2,50);
					// An empty persentTime or goalTime shows "0学时"; otherwise the value gets the
					// 学时 suffix, so "12" becomes "12学时". An empty persentCourse shows "暂无".
					if (response.getInt("result")==1000) {
						((TextView)findViewById(R.id.UserSchool)).setText(internal.getString("UserSchool"));
						((TextView)findViewById(R.id.presentSchedule)).setText(internal.getString("persentTime").length()==0?"0学时":internal.getString("persentTime")+"学时");
						((TextView)findViewById(R.id.goalSchedule)).setText(internal.getString("goalTime").length()==0?"0学时":internal.getString("goalTime")+"学时");
						((TextView)findViewById(R.id.persentCourse)).setText("当前课程:"+(internal.getString("persentCourse").length()>0?internal.getString("persentCourse"):"暂无"));
					}else if (response.getInt("result")==1002) {
						LoginActivity.loginOut(PersonalActivity.this);
					}else{
						Log.i("2.1.1个人中心表头接口", internal.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(PersonalActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Loads the history courses. On success the decrypted internal is a JSON array of course
	 * objects; otherwise it is an object carrying errorMessage.
	 */
	private void personCentreHisCourse(){
		RequestParams params = new RequestParams();
    	JSONObject internal = new JSONObject();
    	JSONObject data = new JSONObject();
    	try {
			internal.put("userId", getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("userId",null));
			Log.i("request", internal.toString());
			String m = StringUtils.encryptDES(internal.toString(), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
			data.put("internal", m);
			data.put("ts", "1413791674");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", data.toString());
		HttpUtils.post(this,HttpUtils.baseurl+"/app/personCentreHisCourse.do", params, new JsonHttpResponseHandler(){
        	@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					String internal = StringUtils.decryptDES(response.getString("internal"),getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
					Log.i("3.1.1个人中心历史课程接口", internal);
					if (response.getInt("result")==1000) {
						// The shape is chosen by searching the raw decrypted text for
						// "errorMessage". When that text is absent, the string is parsed as an
						// array, rendered by MAdapter, and the history panel is made visible.
						if (!internal.contains("errorMessage")) {
							adapter.fresh_view(new JSONArray(internal));
							findViewById(R.id.history_pannel).setVisibility(View.VISIBLE);
						}else{
							JSONObject internalObject = new JSONObject(internal);
							// The message goes both into no_history, which show_history_list
							// displays when the list is expanded while empty, and into a toast.
							no_history.setText(internalObject.getString("errorMessage"));
							Toast.makeText(PersonalActivity.this, internalObject.getString("errorMessage"), 2000).show();
						}
					}else if (response.getInt("result")==1002) {
						LoginActivity.loginOut(PersonalActivity.this);
					}else{
						Log.i("3.1.1个人中心历史课程接口", internal);
						no_history.setText(new JSONObject(internal).getString("errorMessage"));
						Toast.makeText(PersonalActivity.this, new JSONObject(internal).getString("errorMessage"), 2000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(PersonalActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Requests page quesNum of the user's questions for typeid. The rows it returns are appended
	 * to personal_one, so successive pull-ups build one long list.
	 */
	private void personCentreQuetion(String typeid){
		RequestParams params = new RequestParams();
    	JSONObject internal = new JSONObject();
    	JSONObject data = new JSONObject();
    	try {
			internal.put("userId", getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("userId",null));
			internal.put("typeId", typeid);
			internal.put("pageNum", quesNum);
			Log.i("request", internal.toString());
			String m = StringUtils.encryptDES(internal.toString(), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
			data.put("internal", m);
			data.put("ts", "1413791674");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", data.toString());
        HttpUtils.post(this,HttpUtils.baseurl+"/app/personCentreQuetion.do", params, new JsonHttpResponseHandler(){
            @Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.getInt("result")==1000) {
						JSONObject internal = new JSONObject(StringUtils.decryptDES(response.getString("internal"),getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
						Log.i("3.1.2个人中心我的问题吧信息接口", internal.toString());
						// A reply with questList updates the total-count label and appends the
						// rows. Example: quesNum is 1 and 10 rows come back, so the rows are
						// shown, quesNum becomes 2, and the next pull-up asks for page 2. An empty
						// page leaves quesNum unchanged and toasts "已是最后一页", unless it is page 1
						// on the question tab, where no_ques is shown instead.
						if (internal.has("questList")) {
							JSONArray questList = internal.getJSONArray("questList");
							countText.setText(oneString+"（"+internal.getString("totalCount")+"）");
							frush_personal_one(questList);
							if (questList.length()>0) {
								quesNum++;
								no_ques.setVisibility(View.GONE);
							}else{
								no_ques.setText("暂无问题");
								if (current_position==0&&quesNum==1) {
									no_ques.setVisibility(View.VISIBLE);
								}else{
									Toast.makeText(PersonalActivity.this, "已是最后一页", Toast.LENGTH_LONG).show();
								}
							}
						}else{
							// Without questList, the server's errorMessage goes into no_ques. That
							// label is shown only for page 1 on the question tab. Later pages on
							// that tab get a toast, and nothing appears while the comment tab is
							// selected.
							no_ques.setText(internal.getString("errorMessage"));
							if (current_position==0&&quesNum==1) {
								no_ques.setVisibility(View.VISIBLE);
							}else if (current_position==0) {
								Toast.makeText(PersonalActivity.this, internal.getString("errorMessage"), 2000).show();
							}
						}
					}else if (response.getInt("result")==1002) {
						LoginActivity.loginOut(PersonalActivity.this);
					}else{
						// Other result codes also carry an encrypted errorMessage, which is shown
						// only as the first-page empty label.
						JSONObject internal = new JSONObject(StringUtils.decryptDES(response.getString("internal"),getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
						no_ques.setText(internal.getString("errorMessage"));
						if (current_position==0&&quesNum==1) {
							no_ques.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached after every success path, including caught exceptions, and also called
				// in onFailure, so the pull-up spinner always stops.
				myques_scrollview.onRefreshComplete();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(PersonalActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
				myques_scrollview.onRefreshComplete();
			}
		});
	}
	
	/**
	 * Works like personCentreQuetion but for comments: the list key is questionList, the counter
	 * is commentNum, and the label is no_comment. Labels and toasts depend on current_position
	 * being 1 instead of 0.
	 */
	private void personCentreComment(String typeid){
		RequestParams params = new RequestParams();
    	JSONObject internal = new JSONObject();
    	JSONObject data = new JSONObject();
    	try {
			internal.put("userId", getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("userId",null));
			internal.put("typeId", typeid);
			internal.put("pageNum", commentNum);
			Log.i("request", internal.toString());
			String m = StringUtils.encryptDES(internal.toString(), getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
			data.put("internal", m);
			data.put("ts", "1413791674");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", data.toString());
		Log.i("request", data.toString());
        HttpUtils.post(this,HttpUtils.baseurl+"/app/personCentreComment.do", params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            	try {
					if (response.getInt("result")==1000) {
						JSONObject internal = new JSONObject(StringUtils.decryptDES(response.getString("internal"),getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
						Log.i("个人中心我的评论接口", internal.toString());
						if (internal.has("questionList")) {
							JSONArray questionList = internal.getJSONArray("questionList");
							commentCount.setText(twoString+"（"+internal.getString("totalCount")+"）");
							frush_personal_two(questionList);
							if (questionList.length()>0) {
								commentNum++;
								no_comment.setVisibility(View.GONE);
							}else{
								no_comment.setText("暂无评论");
								if (current_position==1&&commentNum==1) {
									no_comment.setVisibility(View.VISIBLE);
								}else{
									Toast.makeText(PersonalActivity.this, "已是最后一页", Toast.LENGTH_LONG).show();
								}
							}
						}else{
							no_comment.setText(internal.getString("errorMessage"));
							if (current_position==1&&commentNum==1) {
								no_comment.setVisibility(View.VISIBLE);
							}else if (current_position==1) {
								Toast.makeText(PersonalActivity.this, internal.getString("errorMessage"), 2000).show();
							}
						}
					}else if (response.getInt("result")==1002) {
						LoginActivity.loginOut(PersonalActivity.this);
					}else{
						JSONObject internal = new JSONObject(StringUtils.decryptDES(response.getString("internal"),getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null)));
						no_comment.setText(internal.getString("errorMessage"));
						if (current_position==1&&commentNum==1) {
							no_comment.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
            	// Ends the pull-up refresh on every success path, as onFailure does below.
            	mycomment_scrollview.onRefreshComplete();
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            	Toast.makeText(PersonalActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
            	mycomment_scrollview.onRefreshComplete();
            }
       });
	}
	
	/**
	 * Click handler for a question-filter RadioButton: its tag becomes the type id and its text
	 * becomes the count prefix. The count reads (0) until the reload answers. The dropdown closes,
	 * and message 3 clears the list and reloads from page 1.
	 */
	public void select_ques(View v){
		ques_typeid = v.getTag().toString();
		oneString = ((RadioButton) v).getText().toString();
		countText.setText(oneString+"（0）");
		findViewById(R.id.ques_tri).setVisibility(View.GONE);
		findViewById(R.id.ques_group).setVisibility(View.GONE);
		pHandler.sendEmptyMessageDelayed(3,50);
	}
	
	/**
	 * Same flow for the comment filter, with the reload done through message 4.
	 */
	public void select_comment(View v){
		comment_typeid = v.getTag().toString();
		twoString = ((RadioButton) v).getText().toString();
		commentCount.setText(twoString+"（0）");
		findViewById(R.id.comment_tri).setVisibility(View.GONE);
		findViewById(R.id.comment_group).setVisibility(View.GONE);
		pHandler.sendEmptyMessageDelayed(4,50);
	}

	
	
	/**
	 * The view's tag is a whole question JSON; frush_personal_one sets it on each row's
	 * questionName text. Its questionId and questionType are passed to ProblemDetailsActivity.
	 */
	public void show_ques_more(View v){
		try {
			Intent intent = new Intent(this,ProblemDetailsActivity.class);
			intent.putExtra("questionId", ((JSONObject)v.getTag()).getString("questionId"));
			intent.putExtra("typeId", ((JSONObject)v.getTag()).getString("questionType"));
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inflates one item_personal_ques row per question and appends it to personal_one. Rows are
	 * never removed here; only the handler's message 3 clears them.
	 */
	private void frush_personal_one(JSONArray questions){
		for (int i = 0; i < questions.length(); i++) {
			View item_personal_ques = getLayoutInflater().inflate(R.layout.item_personal_ques, null);
			// questionTime is cut by character position: 5–7 gives the month and 8–10 the day, so
			// a value shaped "yyyy-MM-dd…" gives "MM月" and "dd". An empty time shows "6月" and
			// "12". A JSONException skips the rest of that row, and the row is then not added.
			try {
				((TextView)item_personal_ques.findViewById(R.id.month)).setText((questions.getJSONObject(i).getString("questionTime").length()>0?questions.getJSONObject(i).getString("questionTime").substring(5, 7):"6")+"月");
				((TextView)item_personal_ques.findViewById(R.id.day)).setText(questions.getJSONObject(i).getString("questionTime").length()>0?questions.getJSONObject(i).getString("questionTime").substring(8, 10):"12");
				((TextView)item_personal_ques.findViewById(R.id.questionName)).setText(questions.getJSONObject(i).getString("questionName"));
				((TextView)item_personal_ques.findViewById(R.id.questionName)).setTag(questions.getJSONObject(i));
				// Follow notices, whose type name contains "关注了我", show the follower's avatar and
				// a composed "<name>关注了我的提问" label. The avatar is tagged with the follower's user
				// id for show_friend. Other types show the type name as sent.
				if (questions.getJSONObject(i).getString("questionTypeName").contains("关注了我")) {
					ImageView head_img = (ImageView) item_personal_ques.findViewById(R.id.userImage);
					head_img.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(HttpUtils.serverIP+questions.getJSONObject(i).getString("headImageURL"), head_img,ApplicationContext.options);
					head_img.setTag(questions.getJSONObject(i).getString("questionUserID"));
					((TextView)item_personal_ques.findViewById(R.id.questionTypeName)).setText(questions.getJSONObject(i).getString("questionUserName")+"关注了我的提问");
				}else{
					((TextView)item_personal_ques.findViewById(R.id.questionTypeName)).setText(questions.getJSONObject(i).getString("questionTypeName"));
				}
				// Each picture path fills the next preset ImageView in the images layout. Each
				// ImageView gets an ImageHolder with its index and the whole array, so
				// show_photo_more can open the full set at the tapped picture.
				if (questions.getJSONObject(i).getJSONArray("ImageArray").length()>0) {
					LinearLayout images = (LinearLayout) item_personal_ques.findViewById(R.id.images);
					images.setVisibility(View.VISIBLE);
					for (int j = 0; j < questions.getJSONObject(i).getJSONArray("ImageArray").length(); j++) {
						images.getChildAt(j).setVisibility(View.VISIBLE);
						ImageLoader.getInstance().displayImage(HttpUtils.serverIP+questions.getJSONObject(i).getJSONArray("ImageArray").getString(j), (ImageView)images.getChildAt(j), ApplicationContext.options);
						ImageHolder holder = new ImageHolder();
						holder.index = j;
						holder.questionImage = questions.getJSONObject(i).getJSONArray("ImageArray");
						images.getChildAt(j).setTag(holder);
					}
				}
				personal_one.addView(item_personal_ques);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds comment rows from item_personal_comment into personal_two, appending like
	 * frush_personal_one.
	 */
	private void frush_personal_two(JSONArray comments){
		for (int i = 0; i < comments.length(); i++) {
			View item_personal_ques = getLayoutInflater().inflate(R.layout.item_personal_comment, null);
			// Month and day come from questionTime exactly as in frush_personal_one. questionName
			// has every HTML tag removed by the regex, so "<p>Hi</p>" shows as "Hi".
			try {
				((TextView)item_personal_ques.findViewById(R.id.month)).setText((comments.getJSONObject(i).getString("questionTime").length()>0?comments.getJSONObject(i).getString("questionTime").substring(5, 7):"6")+"月");
				((TextView)item_personal_ques.findViewById(R.id.day)).setText(comments.getJSONObject(i).getString("questionTime").length()>0?comments.getJSONObject(i).getString("questionTime").substring(8, 10):"12");
				((TextView)item_personal_ques.findViewById(R.id.questionName)).setText(comments.getJSONObject(i).getString("revertContent"));
				((TextView)item_personal_ques.findViewById(R.id.message)).setText(comments.getJSONObject(i).getString("questionName").replaceAll("<[^>]*>", ""));
				item_personal_ques.findViewById(R.id.message).setVisibility(View.VISIBLE);
				// Only a commentType equal to "他人回复我的评论" gets the replier's avatar and a composed
				// "回复了我的评论" label. The avatar is tagged with the replier's user id for
				// show_friend, and its URL is built from baseurl rather than serverIP.
				if (comments.getJSONObject(i).getString("commentType").equals("他人回复我的评论")) {
					ImageView userImage = (ImageView) item_personal_ques.findViewById(R.id.userImage);
					ImageLoader.getInstance().displayImage(HttpUtils.baseurl+comments.getJSONObject(i).getString("headImageURL"), userImage, ApplicationContext.options);
					((TextView)item_personal_ques.findViewById(R.id.commentType)).setText(comments.getJSONObject(i).getString("commentUserName")+"回复了我的评论");
					userImage.setVisibility(View.VISIBLE);
					userImage.setTag(comments.getJSONObject(i).getString("commentUserID"));
				}else{
					((TextView)item_personal_ques.findViewById(R.id.commentType)).setText(comments.getJSONObject(i).getString("commentType"));
				}
				personal_two.addView(item_personal_ques);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds both pager pages and stores their row containers. Question and comment replies depend
	 * on the fields set here.
	 */
	public void initValue(){
		
		//第1页题目
		myques_scrollview = (PullToRefreshScrollView) getLayoutInflater().inflate(R.layout.view_personal_one, null);
		// With PULL_FROM_END only a pull-up at the bottom triggers onRefresh. That requests the
		// next page for the current filter instead of reloading page 1.
		myques_scrollview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		myques_scrollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				personCentreQuetion(ques_typeid);
			}
		});
		views.add(myques_scrollview);
		personal_one = (LinearLayout) views.get(0).findViewById(R.id.personal_one);
		
		//第2页 评论
		mycomment_scrollview = (PullToRefreshScrollView) getLayoutInflater().inflate(R.layout.view_personal_two, null);
		mycomment_scrollview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mycomment_scrollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				personCentreComment(comment_typeid);
			}
		});
		views.add(mycomment_scrollview);
		personal_two = (LinearLayout) views.get(1).findViewById(R.id.personal_two);
		
		
		// The page list is fixed from here on; Myadapter keeps a reference to the same views list.
		vpPersonal.setAdapter(new Myadapter(views));
		// The dropdown menu starts closed; onClick opens and closes it.
		lltPersonalRight.setVisibility(View.GONE);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_personal_left:
			finish();
			break;
		case R.id.person_more:
			// The menu and its pointer arrow are shown or hidden together, based on the menu's
			// current visibility.
			if (lltPersonalRight.getVisibility() == View.GONE) {
				lltPersonalRight.setVisibility(View.VISIBLE);
				findViewById(R.id.tri).setVisibility(View.VISIBLE);
			}else{
				lltPersonalRight.setVisibility(View.GONE);
				findViewById(R.id.tri).setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Serves a fixed list of page views. Each page's key object is the View itself, which is why
	 * isViewFromObject compares by identity.
	 */
	class Myadapter extends PagerAdapter {
		public List<View> mListViews;

		public Myadapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		/**
		 * Only detaches the view. It stays in mListViews, so instantiateItem reattaches the same
		 * instance with its rows intact.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View container){
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			
		}

		/**
		 * Returns null, so the pager keeps no saved state of its own.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
			
		}
	}
	
	
    @Override
    public void onPageScrollStateChanged(int arg0) {
    }
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }
    /**
     * Stores the page in current_position, which the request callbacks use to choose between empty
     * labels and toasts. It then recolours the tab headers and shows the filter selector and count
     * label for that page's list.
     */
    @Override
    public void onPageSelected(int position) {
    	current_position = position;
    	if (position==0) {
    		findViewById(R.id.view0).setBackgroundColor(getResources().getColor(R.color.blue));
    		findViewById(R.id.view1).setBackgroundColor(getResources().getColor(R.color.grey));
    		((TextView)findViewById(R.id.ques_comment)).setTextColor(getResources().getColor(R.color.blue));
    		((TextView)findViewById(R.id.exer_comment)).setTextColor(getResources().getColor(R.color.grey));
    		select_ques.setVisibility(View.VISIBLE);
    		select_comment.setVisibility(View.GONE);
    		// The empty label appears only when this page has no rows yet; the other page's label
    		// is hidden.
    		no_ques.setVisibility(personal_one.getChildCount()>0?View.GONE:View.VISIBLE);
    		no_comment.setVisibility(View.GONE);
    		commentCount.setVisibility(View.GONE);
    		countText.setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.view0).setBackgroundColor(getResources().getColor(R.color.grey));
			findViewById(R.id.view1).setBackgroundColor(getResources().getColor(R.color.blue));
			((TextView)findViewById(R.id.exer_comment)).setTextColor(getResources().getColor(R.color.blue));
    		((TextView)findViewById(R.id.ques_comment)).setTextColor(getResources().getColor(R.color.grey));
    		select_ques.setVisibility(View.GONE);
    		select_comment.setVisibility(View.VISIBLE);
    		no_comment.setVisibility(personal_two.getChildCount()>0?View.GONE:View.VISIBLE);
    		no_ques.setVisibility(View.GONE);
    		countText.setVisibility(View.GONE);
    		commentCount.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * The tab headers switch pages; when the page changes, onPageSelected updates the styling.
     */
    public void show_view0(View v){
    	vpPersonal.setCurrentItem(0);
    }
    public void show_view1(View v){
    	vpPersonal.setCurrentItem(1);
    }
    
    
    /**
     * Opening a filter dropdown collapses the history list and resets its toggle label to "历史课程",
     * so show_history_list treats the next tap as an expand. The dropdown and its arrow each
     * toggle on their own current visibility.
     */
    public void show_ques_group(View v){
    	findViewById(R.id.history_scroll).setVisibility(View.GONE);
    	((TextView)findViewById(R.id.hide_list)).setText("历史课程");
    	((ImageView)findViewById(R.id.hide_img)).setImageResource(R.drawable.pic_down);
    	findViewById(R.id.ques_group).setVisibility(findViewById(R.id.ques_group).getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
    	findViewById(R.id.ques_tri).setVisibility(findViewById(R.id.ques_tri).getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
    }
    
    /**
     * Same as show_ques_group, for the comment filter dropdown and its arrow.
     */
    public void show_comment_group(View v){
    	findViewById(R.id.history_scroll).setVisibility(View.GONE);
    	((TextView)findViewById(R.id.hide_list)).setText("历史课程");
    	((ImageView)findViewById(R.id.hide_img)).setImageResource(R.drawable.pic_down);
    	findViewById(R.id.comment_group).setVisibility(findViewById(R.id.comment_group).getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
    	findViewById(R.id.comment_tri).setVisibility(findViewById(R.id.comment_tri).getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
    }

	/**
	 * The toggle's state is its label text. "收起" means expanded, so a tap collapses it; any other
	 * text expands it, showing no_history when there are no course rows and the scroll list
	 * otherwise. Both filter dropdowns close first.
	 */
	public void show_history_list(View v){
		findViewById(R.id.ques_tri).setVisibility(View.GONE);
		findViewById(R.id.comment_tri).setVisibility(View.GONE);
		findViewById(R.id.ques_group).setVisibility(View.GONE);
		findViewById(R.id.comment_group).setVisibility(View.GONE);
		if (((TextView)v.findViewById(R.id.hide_list)).getText().toString().equals("收起")) {
			((TextView)v.findViewById(R.id.hide_list)).setText("历史课程");
			((ImageView)v.findViewById(R.id.hide_img)).setImageResource(R.drawable.pic_down);
			no_history.setVisibility(View.GONE);
			historyscroll.setVisibility(View.GONE);
		}else{
			((TextView)v.findViewById(R.id.hide_list)).setText("收起");
			((ImageView)v.findViewById(R.id.hide_img)).setImageResource(R.drawable.pic_up);
			if (history_course_layout.getChildCount()==0) {
	            no_history.setVisibility(View.VISIBLE);
			}else{
				historyscroll.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The tag is the CoursePlan that MAdapter.fresh_view set on the course name, image and button.
	 * A tap on any of the three opens MPlayerActivity with that plan's fields.
	 */
	public void show_video(View v){
		Intent intent = new Intent(this, MPlayerActivity.class);
    	intent.putExtra("personPlanId", ((CoursePlan) v.getTag()).getPlanId());
    	intent.putExtra("notes", ((CoursePlan) v.getTag()).getNote());
    	intent.putExtra("planName", ((CoursePlan) v.getTag()).getPlanName());
    	intent.putExtra("chapterId", ((CoursePlan) v.getTag()).getChapterId());
    	intent.putExtra("faceTime", ((CoursePlan) v.getTag()).getFaceTime());
    	intent.putExtra("isFace", ((CoursePlan) v.getTag()).getIsFace());
    	intent.putExtra("lastPlanCode", ((CoursePlan) v.getTag()).getLastPlanCode());
    	startActivity(intent);
	}
	
	/**
	 * The tag is a user id set on an avatar by frush_personal_one or frush_personal_two. Tapping
	 * the signed-in user's own id does nothing.
	 */
	public void show_friend(View v){
		if (!v.getTag().toString().equals(getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("userId", null))) {
			Intent intent = new Intent(this, FriendActivity.class);
	    	intent.putExtra("userId", v.getTag().toString());
	    	startActivity(intent);
		}
	}
	
	/**
	 * Renders history courses into the given layout; fresh_view replaces all rows with one row per
	 * array entry.
	 */
	class MAdapter {
		LinearLayout courses_layout;
		JSONArray classinfo;

		public MAdapter(LinearLayout courses_layout) {
			this.courses_layout = courses_layout;
		}

		public void fresh_view(JSONArray classinfo) {
			this.classinfo = classinfo;
			courses_layout.removeAllViews();
			for (int i = 0; i < classinfo.length(); i++) {
				View course_item = getLayoutInflater().inflate(R.layout.item_mycourse, null);
				try {
					JSONObject classin = classinfo.getJSONObject(i);
					String personPlanId = classin.getString("personPlanId");
					TextView className = (TextView) course_item.findViewById(R.id.className);
					// The hour values are wrapped in a font tag and passed through Html.fromHtml,
					// so only the number and its unit are coloured.
					className.setText(classin.getString("planName"));
					((TextView) course_item.findViewById(R.id.studyHour)).setText(Html.fromHtml("当前学时：" + "<font color='#ff7902'>"+classin.getString("nowStudyTime")+"学时</font>"));
					((TextView) course_item.findViewById(R.id.targetHour)).setText(Html.fromHtml("目标学时：" + "<font color='#ff7902'>"+classin.getString("targetStudyTime")+"学时</font>"));
					ImageView viedoimg = (ImageView) course_item.findViewById(R.id.videoimg);
					ImageLoader.getInstance().displayImage(HttpUtils.baseurl+classin.getString("showImage"), viedoimg, ApplicationContext.options);
					// One CoursePlan serves as the tag of the name, image and button, so
					// show_video reads the same data whichever is tapped.
					CoursePlan plan = new CoursePlan();
					plan.setPlanId(personPlanId);
					plan.setNote(classin.getString("notes"));
					plan.setPlanName(classin.getString("planName"));
					plan.setChapterId(classin.getInt("lastChapterId"));
					plan.setIsFace(classin.getInt("isFace"));
					plan.setFaceTime(classin.getInt("faceTime"));
					plan.setLastPlanCode(classin.getInt("lastPlanCode"));
					className.setTag(plan);
					viedoimg.setTag(plan);
					Button class_btn = (Button) course_item.findViewById(R.id.class_btn);
					class_btn.setText("查看详情");
					class_btn.setTag(plan);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("MycourseAdapter", "json数据出错");
				}
				// Runs outside the try, so an entry that throws a JSONException is still added as
				// a partly filled row.
				courses_layout.addView(course_item);
			}
		}
	}
	
	/**
	 * Tag for each question picture, holding its position and the question's full picture array.
	 */
	class ImageHolder{
		int index = 0;
		JSONArray questionImage;
	}
	
	
	/**
	 * Prefixes serverIP to every path in the tapped picture's array to build URLs. It passes them
	 * to PhotoActivity together with the tapped picture's index. A path that fails to read is
	 * skipped.
	 */
	public void show_photo_more(View v){
		Intent intent = new Intent(this,PhotoActivity.class);
		ArrayList<String> urls = new ArrayList<String>();
		JSONArray array = ((ImageHolder)v.getTag()).questionImage;
		for (int i = 0; i < array.length(); i++) {
			try {
				urls.add(HttpUtils.serverIP+array.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		intent.putStringArrayListExtra("urls", urls);
		intent.putExtra("index", ((ImageHolder)v.getTag()).index);
		startActivity(intent);
	}
	
}
