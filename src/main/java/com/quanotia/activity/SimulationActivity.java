/*
 * Runs a timed mock exam. It reads the full question bank as JSON from a temp file in app storage,
 * and takes the exam's question ids, per-type scores, pass mark and time limit from the launching
 * intent. A handler loop builds one ViewPager page per question every 10 ms while a second loop
 * counts down the time limit. When the user submits a page, the answer is graded against the rows
 * flagged as correct and stored in answerslist, which getMyScore totals when the exam is
 * submitted. Each page can also post, reply to and page through comments over encrypted HTTP
 * calls.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.milelio.jsjp.R;
import com.quanotia.application.ApplicationContext;
import com.quanotia.custom.MyAlertDialog;
import com.quanotia.custom.MyDialog;
import com.quanotia.domain.ChoiceItem;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StorageUtils;
import com.quanotia.utils.StringUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimulationActivity extends Activity implements
		OnPageChangeListener {
	ViewPager ques_pager;

	JSONObject question_text;
	JSONArray questions;
	int score;// 本次考试总分
	int checkboxScore;// 本次考试多选题每题分值
	int decideScore;// 本次考试判断题每题分值
	int radioScore;// 本次考试单选题每题分值
	int passscore;// 考试通过分数
	int moni_time;// 考试规定时间
	Button pre_que_btn, next_que_btn;
	/**
	 * Question ids in exam order, copied from the intent's "exam" array; its length is the
	 * question count used by the counter, the number grid and the checks for the submit label.
	 */
	String[] queid_list;
	MyAdapter adapter;
	MyAlertDialog resultDialog, timeoutDialog, alertDialog, commentDialog,
			checkDialog;
	MyDialog remindDialog;
	/**
	 * Row letters assigned by position, so the first answer of a question is A, the second B, and
	 * so on.
	 */
	String[] nums = new String[] { "A", "B", "C", "D" };

	/**
	 * Comma-terminated choice ids of the current submission, such as "12,15,", rebuilt on every
	 * sure() call and compared as a string with correct_answerid.
	 */
	String myanswerid = "";
	String correct_answerid = "";
	String correct_answer = "";
	boolean isPartrait = true;// 判断是否是竖屏的
	/**
	 * Flags indexed by pager position; a flag turns true once that question has been submitted,
	 * and it drives do_back and the number grid.
	 */
	boolean havedo[] = new boolean[100];
	/**
	 * Count of pages built so far, which is also the queid_list index add_ques loads next; the
	 * handler's auto-advance stops at process - 1.
	 */
	int process = 0;// 刷新数据的进程

	/**
	 * One entry per built page at the same index as views, starting as an empty placeholder and
	 * replaced by sure().
	 */
	List<MyAnswer> answerslist = new ArrayList<MyAnswer>();
	boolean isComplete = false;// 标识考试是否完成
	/**
	 * The same list instance is handed to MyAdapter, so adding a view here plus
	 * notifyDataSetChanged makes a new page appear.
	 */
	List<View> views = new ArrayList<View>();

	// 做题表
	class MyAnswer {
		/**
		 * Placeholder defaults: "" never equals "-1", so an unanswered entry can never score in
		 * getMyScore.
		 */
		String id = "-1";
		String myanswer = "";
		String correctanswer = "-1";
		int type;// 0是单选，1多选，2判断

		/**
		 * Holds one graded submission: question id, the chosen ids string, the correct ids string
		 * and examType (0, 1 or other).
		 */
		public MyAnswer(String id, String myanswer, String correctanswer,
				int type) {
			super();
			this.id = id;
			this.myanswer = myanswer;
			this.correctanswer = correctanswer;
			this.type = type;
		}

		public MyAnswer() {
			super();
		}
	}

	/**
	 * Loads the bank and the exam config, wires the dialogs, pager and number grid, then starts
	 * the page-building and countdown loops through sHandler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simulation);
		for (int i = 0; i < 100; i++) {
			havedo[i] = false;
		}

		// 读取题库
		File sd = new File(StorageUtils.getStorageFile() + "/jsjp/temp");

		// The whole file is read in one read() into a buffer sized by available(); any read or
		// parse failure is only logged and leaves questions null.
		try {
			FileInputStream fin = new FileInputStream(sd);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			String tString = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
			question_text = new JSONObject(tString);
			questions = question_text.getJSONArray("exams");
		} catch (FileNotFoundException e1) {
			Log.i("题库", "没有找到题库文件");
		} catch (IOException e1) {
			Log.i("题库", e1.getMessage());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// A missing or unreadable bank leaves questions null, so the activity shows a toast and
		// closes before any view is set up.
		if (questions == null) {
			Toast.makeText(this, "没有找到题库文件", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// 解析考试内容列表
		try {
			// The intent extra "internal" is a JSON string; testTime is in minutes and is
			// converted to milliseconds, e.g. 45 becomes 45 * 60 * 1000 = 2,700,000.
			JSONObject json = new JSONObject(getIntent().getStringExtra(
					"internal"));
			JSONArray exams = json.getJSONArray("exam");
			score = json.getInt("score");
			checkboxScore = json.getInt("checkboxScore");
			decideScore = json.getInt("decideScore");
			radioScore = json.getInt("radioScore");
			passscore = json.getInt("passscore");
			moni_time = json.getInt("testTime") * 60 * 1000;
			queid_list = new String[exams.length()];
			for (int i = 0; i < queid_list.length; i++) {
				queid_list[i] = exams.getString(i);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Simple notice shown by sure() when no choice is selected.
		alertDialog = new MyAlertDialog(this, R.style.mydialog, "还没选择选项！");
		// Shown by do_back while any question is unsubmitted; confirming it closes the exam and
		// discards progress.
		remindDialog = new MyDialog(this, R.style.mydialog,
				"本次考试记录会清空，是否确认退出？", new OnClickListener() {
					@Override
					public void onClick(View v) {
						remindDialog.dismiss();
						finish();
					}
				});

		pre_que_btn = (Button) findViewById(R.id.pre_que);
		next_que_btn = (Button) findViewById(R.id.next_que);
		// The adapter shares the views list, which is still empty here; pages are added later by
		// add_ques.
		adapter = new MyAdapter(views);

		ques_pager = (ViewPager) findViewById(R.id.ques_pager);
		ques_pager.setAdapter(adapter);
		ques_pager.setOnPageChangeListener(this);

		((TextView) findViewById(R.id.test_count)).setText(process + 1 + "/"
				+ queid_list.length);

		// 发送一个消息通知添加题目
		sHandler.sendEmptyMessage(4);
		// Message 4 (queued just above) starts the page-building loop and message 1 starts the
		// countdown; both run only after onCreate returns, so the comment views and grid set up
		// below are ready by then.
		sHandler.sendEmptyMessage(1);
		comment_layout = (RelativeLayout) findViewById(R.id.comment_layout);
		comment_content = (EditText) findViewById(R.id.comment_content);

		// Used to show and hide the soft keyboard for the comment box.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		number_layout = (RelativeLayout) findViewById(R.id.number_layout);
		numbergrid = (GridView) findViewById(R.id.numbergrid);
		// Tapping a number jumps straight to that question and then closes the grid overlay.
		numbergrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// No animation; only positions whose pages add_ques has already built can be
				// reached.
				ques_pager.setCurrentItem(position, false);
				// Simulates a tap on the overlay, the id that do_click treats as close.
				number_layout.performClick();
			}
		});
		gadapter = new GAdapter();
		numbergrid.setAdapter(gadapter);

	}

	/**
	 * Drops a timeout message that is still queued; countdown messages (what 1) are left in the
	 * queue.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		sHandler.removeMessages(2);
	}

	/**
	 * Clears the countdown, auto-advance and page-building messages so none of them runs against a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		sHandler.removeMessages(1);
		sHandler.removeMessages(3);
		sHandler.removeMessages(4);
		super.onDestroy();
	}

	/**
	 * Tag object set on every page view: the question's JSON and the next comment page to request.
	 */
	class Holder {
		public Holder(JSONObject ques) {
			super();
			this.ques = ques;
		}

		JSONObject ques;// 当前题目
		int pageNum = 1;// 问题的评论内容界面
	}

	/**
	 * Builds the page for queid_list[process], one call per handler tick; it does nothing once
	 * every question has a page.
	 */
	public void add_ques() {

		if (process >= queid_list.length) {
			return;
		}
		// 添加一个位置
		answerslist.add(new MyAnswer());
		// The placeholder MyAnswer appended just above keeps answerslist aligned with views, so
		// sure() can set() at the page index.
		View qView = getLayoutInflater()
				.inflate(R.layout.item_simu_ques, null);
		((PullToRefreshScrollView) qView).setMode(Mode.DISABLED);
		((PullToRefreshScrollView) qView).setOnRefreshListener(refreshListener);
		// The page is added and the adapter notified before it is filled, so it is already in the
		// pager while its content is built.
		views.add(qView);
		adapter.notifyDataSetChanged();

		// views.get(process) is the page just appended, since each successful call adds one view
		// and increments process once.
		LinearLayout choices_layout = (LinearLayout) views.get(process)
				.findViewById(R.id.choices_layout);
		try {
			JSONObject current_que = null;
			// Linear scan of the whole bank; if several entries share the id, the last match wins.
			for (int i = 0; i < questions.length(); i++) {
				if (questions.getJSONObject(i).getString("id")
						.equals(queid_list[process])) {
					current_que = questions.getJSONObject(i);
				}
			}
			// An id missing from the bank aborts the exam rather than leaving a gap in the
			// numbering.
			if (current_que == null) {
				Toast.makeText(this,
						"题库中找不到编号为" + queid_list[process] + "的题目", Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			String tempScore = "";

			// Score suffix for the title: examType 0 uses radioScore, 1 uses checkboxScore, any
			// other value uses decideScore.
			if (current_que.getInt("examType") == 0) {
				tempScore = "（" + radioScore + "分）";
			} else if (current_que.getInt("examType") == 1) {
				tempScore = "（" + checkboxScore + "分）";
			} else {
				tempScore = "（" + decideScore + "分）";
			}

			// onPageSelected sets the type label for later pages; here it is set for the first
			// page so the header is filled before any swipe.
			if (process == 0) {
				if (current_que.getInt("examType") == 0) {
					((TextView) findViewById(R.id.moni_ques_type))
							.setText("单选题：");
				} else if (current_que.getInt("examType") == 1) {
					((TextView) findViewById(R.id.moni_ques_type))
							.setText("多选题：");
				} else {
					((TextView) findViewById(R.id.moni_ques_type))
							.setText("判断题：");
				}
			}
			// contentType 1 means the question carries an image URL in "img", loaded with the
			// shared display options.
			if (current_que.getInt("contentType") == 1) {
				views.get(process).findViewById(R.id.que_img)
						.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(
						current_que.getString("img"),
						(ImageView) views.get(process).findViewById(
								R.id.que_img), ApplicationContext.options);
			}
			// Other methods read the question back from this tag, using the pager position as the
			// views index.
			views.get(process).setTag(new Holder(current_que));
			views.get(process).findViewById(R.id.submit_btn)
					.setVisibility(View.VISIBLE);
			((TextView) views.get(process).findViewById(R.id.que_title))
					.setText(current_que.getString("content") + tempScore);
			// Each answer becomes a choice row in list order; row i gets nums[i] and a ChoiceItem
			// with the answer's isAnswer flag and id.
			for (int i = 0; i < current_que.getJSONArray("answers").length(); i++) {
				View view = getLayoutInflater().inflate(R.layout.item_choice,
						null);
				JSONArray answers = current_que.getJSONArray("answers");
				((TextView) view.findViewById(R.id.choice_content))
						.setText(answers.getJSONObject(i).getString(
								"optionDesc"));
				((TextView) view.findViewById(R.id.choice_num)).setText(nums[i]);

				// 答案属性
				ChoiceItem choiceItem = new ChoiceItem(answers.getJSONObject(i)
						.getString("isAnswer"), answers.getJSONObject(i)
						.getString("id"));
				// do_select, sure and init_sure read and update this tag; row order here is the
				// order of every answer string built later.
				view.setTag(choiceItem);
				choices_layout.addView(view);
			}
			// Advanced only after the page is fully filled; a JSONException above leaves process
			// unchanged.
			process++;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes when getMyScore() is at least passscore, e.g. 92 against 90 shows the success text;
	 * the dialog cannot be cancelled and its button closes the activity.
	 */
	private void getResult() {
		String reultString = "";
		if (getMyScore() >= passscore) {
			reultString = "恭喜，您本次模拟考试得分" + getMyScore() + "，通过模拟测验。 ";
		} else {
			reultString = "很遗憾，您本次模拟考试得分" + getMyScore() + "（ "
					+ (passscore + "分以上通过") + "），未通过模拟测验，请继续努力。";
		}
		resultDialog = new MyAlertDialog(this, reultString, "确定",
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						resultDialog.dismiss();
						finish();
					}
				});
		resultDialog.setCancelable(false);
		resultDialog.show();
	}

	/**
	 * Asks for confirmation while any of the first queid_list.length flags in havedo is false; if
	 * all are submitted it closes directly.
	 */
	public void do_back(View v) {
		for (int i = 0; i < queid_list.length; i++) {
			if (!havedo[i]) {
				remindDialog.show();
				return;
			}
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		do_back(null);
	}

	/**
	 * The tapped button's label picks the mode: the post-comment button marks the submit button
	 * "1", and any other button (a reply button whose tag is a comment JSON) marks it "2".
	 */
	public void show_comment_pannel(View v) {
		try {

			comment_content.setText("");
			comment_content.requestFocus();
			// Compared with the label text, so this branch depends on the button's displayed
			// string.
			if (((Button) v).getText().equals("发表评论")) {
				comment_content.setHint("我也要发表评论：");
				findViewById(R.id.submit_comment).setTag("1");
			} else {
				// 回复
				if (((JSONObject) v.getTag()).isNull("replyId")) {
					comment_content.setHint("回复【"
							+ ((JSONObject) v.getTag()).get("userName") + "】：");
				} else {
					comment_content.setHint("回复【"
							+ ((JSONObject) v.getTag()).get("userName") + "】：");
				}

				// Keeps the target comment on the input box so do_comment can read its commentId
				// or replyId.
				comment_content.setTag(v.getTag());
				findViewById(R.id.submit_comment).setTag("2");
			}
			comment_layout.setVisibility(View.VISIBLE);
			imm.showSoftInput(comment_content, InputMethodManager.SHOW_FORCED);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * v is the submit button tagged "1" (new comment) or "2" (reply) by show_comment_pannel; the
	 * request targets the question on the current page.
	 */
	public void do_comment(final View v) {

		RequestParams params = new RequestParams();
		JSONObject internal = new JSONObject();
		JSONObject data = new JSONObject();
		JSONObject json = ((Holder) views.get(current_index).getTag()).ques;
		// Snapshot of the page, so the success callback reloads that page's comments even if the
		// user has swiped away meanwhile.
		final int comment_index = current_index;

		// 发表评论
		if (v.getTag().toString().equals("1")) {
			try {
				// A non-empty message from check() means invalid input; it is shown in a dialog
				// and nothing is sent.
				if (check("评论").length() != 0) {
					commentDialog = new MyAlertDialog(this, check("评论"), "确定",
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									commentDialog.dismiss();
									commentDialog = null;
								}
							});
					commentDialog.show();
					return;
				}
				// New comment: refId is the question id, refType "2", and an empty revertId means
				// the comment is not a reply.
				internal.put("refId", json.getString("id"));
				internal.put("refType", "2");
				internal.put("revertId", "");
				internal.put("commendText", comment_content.getText()
						.toString());
				internal.put("img", "[]");
				Log.i("request", internal.toString());
				// The request JSON is DES-encrypted with the key saved in shared preferences and
				// sent as "internal" inside the "data" parameter.
				String src = StringUtils.encryptDES(internal.toString(), this
						.getSharedPreferences("jsjp_info", MODE_PRIVATE)
						.getString("key", null));
				data.put("internal", src);
				data.put("ts", "1413791674");
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// 回复
			try {
				if (check("回复").length() != 0) {
					commentDialog = new MyAlertDialog(this, check("回复"), "确定",
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									commentDialog.dismiss();
									commentDialog = null;
								}
							});
					commentDialog.show();
					return;
				}
				// Replies target the comment's own commentId unless it already carries a replyId,
				// in which case that id is used.
				if (((JSONObject) comment_content.getTag()).isNull("replyId")) {
					internal.put("revertId",
							((JSONObject) comment_content.getTag())
									.get("commentId"));
				} else {
					internal.put("revertId",
							((JSONObject) comment_content.getTag())
									.get("replyId"));
				}
				internal.put("refType", "2");
				internal.put("refId", json.getString("id"));
				internal.put("commendText", comment_content.getText()
						.toString());
				internal.put("img", "[]");
				Log.i("request", internal.toString());
				String src = StringUtils.encryptDES(internal.toString(), this
						.getSharedPreferences("jsjp_info", MODE_PRIVATE)
						.getString("key", null));
				data.put("internal", src);
				data.put("ts", "1413791674");
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// If building data failed above, data is still sent, holding whatever fields were set.
		params.put("data", data.toString());

		Log.i("request", data.toString());

		// The reply "internal" field is decrypted with the same stored key before its result is
		// checked.
		HttpUtils.post(this, HttpUtils.baseurl + "/app/revertInfo.do", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						try {
							JSONObject internal = new JSONObject(StringUtils
									.decryptDES(response.getString("internal"),
											SimulationActivity.this
													.getSharedPreferences(
															"jsjp_info",
															MODE_PRIVATE)
													.getString("key", null)));
							Log.i("测试---2.1.15学员对问题和习题评论、回复的接口",
									internal.toString());
							// "1000" is success, 1002 logs the user out, and any other code shows
							// the server's errorMessage.
							if (response.getString("result").equals("1000")) {
								// 1为发表评论，否则为回复
								if (v.getTag().toString().equals("1")) {
									Toast.makeText(SimulationActivity.this,
											"评论成功", 2000).show();
								} else {
									Toast.makeText(SimulationActivity.this,
											"回复成功", 2000).show();
								}

								((Holder) views.get(comment_index).getTag()).pageNum = 1;// 还原评论到第一页
								// pageNum was just reset to 1 above; clearing the list first keeps
								// reloaded comments from stacking on the old ones.
								LinearLayout user_comments = (LinearLayout) views
										.get(comment_index).findViewById(
												R.id.user_comments);
								user_comments.removeAllViews();
								getComments(comment_index);
							} else if (response.getInt("result") == 1002) {
								LoginActivity
										.loginOut(SimulationActivity.this);
							} else {
								checkDialog = new MyAlertDialog(
										SimulationActivity.this,
										R.style.mydialog,
										internal.getString("errorMessage"));
								checkDialog.show();
								Log.i("2.1.15学员对问题和习题评论、回复的接口",
										internal.getString("errorMessage"));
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
						Toast.makeText(SimulationActivity.this,
								HttpUtils.net_error, Toast.LENGTH_LONG).show();
					}
				});

		// The panel and keyboard close as soon as the request is sent, without waiting for the
		// response.
		hide_comment_pannel(null);
	}

	/**
	 * Loads page pageNum of comments for the question at position and appends them to that page's
	 * list, advancing pageNum when any arrive.
	 */
	@SuppressWarnings("static-access")
	public void getComments(final int position) {
		RequestParams params = new RequestParams();
		JSONObject internal = new JSONObject();
		JSONObject data = new JSONObject();
		JSONObject ques = ((Holder) views.get(position).getTag()).ques;

		try {
			// examId and pageNum go through the same encrypted "internal" wrapper as do_comment.
			internal.put("examId", ques.getString("id"));
			internal.put("pageNum",
					((Holder) views.get(position).getTag()).pageNum);
			Log.i("request", internal.toString());
			String src = StringUtils.encryptDES(internal.toString(), this
					.getSharedPreferences("jsjp_info", this.MODE_PRIVATE)
					.getString("key", null));
			data.put("internal", src);
			data.put("ts", "1413791674");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		params.put("data", data.toString());

		HttpUtils.post(this, HttpUtils.baseurl
				+ "/app/revertInfoForExamQuery.do", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject respone) {
						try {
							JSONObject internal = new JSONObject(StringUtils
									.decryptDES(respone
											.getString("internal"),
											SimulationActivity.this
													.getSharedPreferences(
															"jsjp_info",
															MODE_PRIVATE)
													.getString("key", null)));
							Log.i("测试---2.1.16问题回复浏览接口",
									internal.toString());
							// optJSONArray gives null when the key is absent; the loop below reads
							// commentList only on a "1000" result.
							JSONArray commentList = internal
									.optJSONArray("commentList");
							if (respone.getString("result").equals("1000")) {
								LinearLayout user_comments = (LinearLayout) views
										.get(position).findViewById(
												R.id.user_comments);

								for (int i = 0; i < commentList.length(); i++) {
									View item_exercise_comment = getLayoutInflater()
											.inflate(
													R.layout.item_exercise_comment,
													null);
									// A comment with replyUserName is shown as a reply, with the
									// reply line made visible, and its avatar and profile link use
									// replyUserImg and replyUserId; otherwise userImg and userId
									// are used.
									if (!commentList.getJSONObject(i).isNull(
											"replyUserName")) {

										item_exercise_comment.findViewById(
												R.id.replyUserName)
												.setVisibility(View.VISIBLE);

										((TextView) item_exercise_comment
												.findViewById(R.id.replyUserName))
												.setText("回复【"
														+ commentList.getJSONObject(
																i).getString(
																"replyUserName")
														+ "】:"
														+ commentList
																.getJSONObject(i)
																.getString(
																		"replyContent"));

										((TextView) item_exercise_comment
												.findViewById(R.id.content))
												.setText(commentList
														.getJSONObject(i)
														.getString("content"));
										((TextView) item_exercise_comment
												.findViewById(R.id.time))
												.setText(commentList
														.getJSONObject(i)
														.getString("time"));

										((TextView) item_exercise_comment
												.findViewById(R.id.comment_username))
												.setText(commentList
														.getJSONObject(i)
														.getString("userName"));
										// Avatar paths are relative and get HttpUtils.serverIP
										// prepended.
										ImageLoader
												.getInstance()
												.displayImage(
														HttpUtils.serverIP
																+ commentList
																		.getJSONObject(
																				i)
																		.getString(
																				"replyUserImg"),
														(ImageView) item_exercise_comment
																.findViewById(R.id.comment_head),
														ApplicationContext.options);

										// The head image's tag holds a user id that show_friend
										// reads when the avatar is tapped.
										item_exercise_comment.findViewById(
												R.id.comment_head).setTag(
												commentList.getJSONObject(i)
														.getString("replyUserId"));

									} else {
										((TextView) item_exercise_comment
												.findViewById(R.id.content))
												.setText(commentList
														.getJSONObject(i)
														.getString("content"));

										((TextView) item_exercise_comment
												.findViewById(R.id.time))
												.setText(commentList
														.getJSONObject(i)
														.getString("time"));

										((TextView) item_exercise_comment
												.findViewById(R.id.comment_username))
												.setText(commentList
														.getJSONObject(i)
														.getString("userName"));
										ImageLoader
												.getInstance()
												.displayImage(
														HttpUtils.serverIP
																+ commentList
																		.getJSONObject(
																				i)
																		.getString(
																				"userImg"),
														(ImageView) item_exercise_comment
																.findViewById(R.id.comment_head),
														ApplicationContext.options);
										item_exercise_comment.findViewById(
												R.id.comment_head).setTag(
												commentList.getJSONObject(i)
														.getString("userId"));
									}

									// The reply button carries the whole comment JSON, which
									// show_comment_pannel moves onto the input box.
									item_exercise_comment.findViewById(
											R.id.replyBtn).setTag(
											commentList.getJSONObject(i));
									user_comments.addView(item_exercise_comment);
								}

								// Paging example: a first call with pageNum 1 that gets 5 comments
								// sets pageNum to 2 and turns on pull-up; a later empty page 2
								// shows the no-more toast.
								if (commentList.length() > 0) {
									((Holder) views.get(position).getTag()).pageNum++;
									((PullToRefreshScrollView) views
											.get(position))
											.setMode(Mode.PULL_FROM_END);
								} else {
									// The toast is skipped on page 1 so an empty question does not
									// also report no more comments.
									if (((Holder) views.get(position).getTag()).pageNum != 1) {
										Toast.makeText(SimulationActivity.this,
												"加载完成没有更多评论", 2000).show();
									}
								}
								// Checked after any increment, so the empty notice shows only when
								// the very first page returned nothing.
								if (((Holder) views.get(position).getTag()).pageNum == 1
										&& commentList.length() == 0) {
									views.get(position)
											.findViewById(R.id.no_remind)
											.setVisibility(View.VISIBLE);
								} else {
									views.get(position)
											.findViewById(R.id.no_remind)
											.setVisibility(View.GONE);
								}
								((PullToRefreshScrollView) views.get(position))
										.onRefreshComplete();
							} else if (respone.getInt("result") == 1002) {
								LoginActivity
										.loginOut(SimulationActivity.this);
							} else {
								Log.i("测试---2.1.16问题回复浏览接口",
										internal.getString("errorMessage"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						((PullToRefreshScrollView) views.get(position))
								.onRefreshComplete();
					}

					// On network failure pull-up is re-enabled so the user can retry the same
					// pageNum.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(SimulationActivity.this,
								HttpUtils.net_error, Toast.LENGTH_LONG).show();
						((PullToRefreshScrollView) views.get(position))
								.setMode(Mode.PULL_FROM_END);
						((PullToRefreshScrollView) views.get(position))
								.onRefreshComplete();
					}
				});
	}

	/**
	 * Hides the comment input and the keyboard; v is unused, so code calls it with null.
	 */
	public void hide_comment_pannel(View v) {
		findViewById(R.id.comment_layout).setVisibility(View.GONE);
		imm.hideSoftInputFromWindow(comment_content.getWindowToken(), 0);
	}

	/**
	 * Returns "" when the text is valid, otherwise a message prefixed with type; emptiness is
	 * checked first, then spaces, then length, e.g. "好 题" gives the no-spaces message.
	 */
	private String check(String type) {
		String result = "";

		if (comment_content.getText().toString().length() == 0) {
			result = type + "内容不能为空";
		} else if (comment_content.getText().toString().contains(" ")) {
			result = type + "内容不能包含空格";
		} else if (comment_content.getText().toString().length() > 150) {
			result = type + "内容不能超过150个字符";
		}
		return result;
	}

	/**
	 * The tag is the user id set on a comment avatar; the user's own id opens PersonalActivity,
	 * any other id opens FriendActivity with that id.
	 */
	public void show_friend(View view) {

		String userId = view.getTag().toString();
		Intent intent;
		if (!userId.equals(this.getSharedPreferences("jsjp_info",
				Context.MODE_PRIVATE).getString("userId", null))) {
			intent = new Intent(this, FriendActivity.class);
			intent.putExtra("userId", userId);
		} else {
			intent = new Intent(this, PersonalActivity.class);
		}
		startActivity(intent);
	}

	/**
	 * v is a choice row; the current page's examType decides between toggle (multi-choice) and
	 * exclusive (other types) selection.
	 */
	public void do_select(View v) {
		try {
			JSONObject current_que = ((Holder) views.get(
					ques_pager.getCurrentItem()).getTag()).ques;

			// For single-choice and true/false questions this first clears every row, so the flip
			// below leaves exactly one row checked.
			init_choice(current_que.getInt("examType"));
			// 多选题
			if (current_que.getInt("examType") == 1) {
				// Multi-choice: the highlight follows the state the row is about to switch to, so
				// it is based on the old checked value.
				if (!((ChoiceItem) v.getTag()).isIschecked()) {
					v.findViewById(R.id.choice_num).setBackgroundResource(
							R.drawable.green_round);
				} else {
					v.findViewById(R.id.choice_num).setBackgroundResource(
							R.drawable.round);
				}
			} else {
				// 单选
				v.findViewById(R.id.choice_num).setBackgroundResource(
						R.drawable.green_round);
			}

			((ChoiceItem) v.getTag())
					.setIschecked(!((ChoiceItem) v.getTag()).isIschecked());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For types other than multi-choice, resets every row's highlight and checked flag;
	 * multi-choice rows keep their state.
	 */
	private void init_choice(int examType) {

		LinearLayout choices_layout = (LinearLayout) views.get(
				ques_pager.getCurrentItem()).findViewById(R.id.choices_layout);

		for (int i = 0; i < choices_layout.getChildCount(); i++) {
			if (examType != 1) {
				choices_layout.getChildAt(i).findViewById(R.id.choice_num)
						.setBackgroundResource(R.drawable.round);
				((ChoiceItem) choices_layout.getChildAt(i).getTag())
						.setIschecked(false);
			}
			((ImageView) choices_layout.getChildAt(i).findViewById(R.id.yes_no))
					.setImageResource(getResources().getColor(
							R.color.transparent));
		}

	}

	/**
	 * Submits the current page: collects checked ids in row order, grades them through init_sure
	 * and stores the result in answerslist.
	 */
	public void sure(View v) {
		JSONObject current_que = ((Holder) views.get(
				ques_pager.getCurrentItem()).getTag()).ques;
		LinearLayout choices_layout = (LinearLayout) views.get(
				ques_pager.getCurrentItem()).findViewById(R.id.choices_layout);
		try {
			// 我的答案
			myanswerid = "";
			correct_answerid = "";
			correct_answer = "";
			// Assumes one row per answer in the same order as add_ques added them.
			for (int i = 0; i < current_que.getJSONArray("answers").length(); i++) {

				if (((ChoiceItem) choices_layout.getChildAt(i).getTag())
						.isIschecked()) {
					myanswerid += ((ChoiceItem) choices_layout.getChildAt(i)
							.getTag()).getId() + ",";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Nothing checked means nothing is graded; the alert is shown instead.
		if (myanswerid.length() == 0) {
			alertDialog.show();
		} else {
			// Must run before the MyAnswer is built, because init_sure fills correct_answerid.
			init_sure();
			try {
				MyAnswer myAnswer = new MyAnswer(
						queid_list[ques_pager.getCurrentItem()], myanswerid,
						correct_answerid, current_que.getInt("examType"));

				// Replaces the placeholder add_ques created at this index; resubmitting overwrites
				// the earlier result.
				answerslist.set(ques_pager.getCurrentItem(), myAnswer);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Runs after init_sure, so the explanation views it has just shown end up hidden on
			// the page current_index points to.
			views.get(current_index).findViewById(R.id.comment_pannel)
					.setVisibility(View.GONE);
			views.get(current_index).findViewById(R.id.why_title)
					.setVisibility(View.GONE);
			views.get(current_index).findViewById(R.id.why)
					.setVisibility(View.GONE);
			// Marks the question done for the grid and do_back.
			havedo[ques_pager.getCurrentItem()] = true;
		}

	}

	/**
	 * Reveals the correct answer on the current page, fills correct_answerid and correct_answer,
	 * and schedules an automatic move to the next page.
	 */
	private void init_sure() {
		Message m = new Message();
		m.what = 3;
		m.obj = views.get(ques_pager.getCurrentItem()).findViewById(
				R.id.submit_btn);
		views.get(ques_pager.getCurrentItem()).findViewById(R.id.submit_btn)
				.setClickable(false);
		// Two seconds later message 3 advances the pager and re-enables the submit button;
		// show_next_que cancels it when the user moves on first.
		sHandler.sendMessageDelayed(m, 2000);

		LinearLayout choices_layout = (LinearLayout) views.get(
				ques_pager.getCurrentItem()).findViewById(R.id.choices_layout);

		// Correct rows get a green mark and add their id and letter; wrong rows that the user
		// checked get an orange mark.
		for (int i = 0; i < choices_layout.getChildCount(); i++) {
			if (((ChoiceItem) choices_layout.getChildAt(i).getTag())
					.getIsAnswer().equals("1")) {
				choices_layout.getChildAt(i).findViewById(R.id.choice_num)
						.setBackgroundResource(R.drawable.green_round);
				((ImageView) choices_layout.getChildAt(i).findViewById(
						R.id.yes_no)).setImageResource(R.drawable.pic_yes);

				correct_answerid += ((ChoiceItem) choices_layout.getChildAt(i)
						.getTag()).getId() + ",";
				correct_answer += nums[i];
			} else {
				choices_layout.getChildAt(i).findViewById(R.id.choice_num)
						.setBackgroundResource(R.drawable.round);
				// Leading and trailing commas make the match whole-id: with myanswerid "112," and
				// id 12, ",112," does not contain ",12,".
				if (("," + myanswerid)
						.contains("," + ((ChoiceItem) choices_layout.getChildAt(i)
								.getTag()).getId()
								+ ",")) {
					choices_layout.getChildAt(i).findViewById(R.id.choice_num)
							.setBackgroundResource(R.drawable.orange_round);
					((ImageView) choices_layout.getChildAt(i).findViewById(
							R.id.yes_no)).setImageResource(R.drawable.pic_no);
				}
			}
		}

		TextView answer_text = (TextView) views.get(
				ques_pager.getCurrentItem()).findViewById(R.id.answer_text);
		// Both strings follow row order, so only an exact set matches, e.g. correct "7,9," against
		// chosen "7," shows the red text with letters BD.
		if (myanswerid.equals(correct_answerid)) {
			answer_text.setText("[恭喜回答正确]");
			answer_text.setTextColor(getResources().getColor(R.color.green));
		} else {
			answer_text.setText("[错误.正确答案:" + correct_answer + "]");
			answer_text.setTextColor(getResources().getColor(R.color.red));
		}

		views.get(ques_pager.getCurrentItem()).findViewById(R.id.answer_pannel)
				.setVisibility(View.VISIBLE);
		views.get(ques_pager.getCurrentItem()).findViewById(R.id.answer_text)
				.setVisibility(View.VISIBLE);
		views.get(ques_pager.getCurrentItem()).findViewById(R.id.why)
				.setVisibility(View.VISIBLE);
		views.get(ques_pager.getCurrentItem()).findViewById(R.id.why_title)
				.setVisibility(View.VISIBLE);
		// Enables the next button after any submission.
		next_que_btn.setTextColor(getResources().getColor(R.color.blue));
		next_que_btn.setBackgroundResource(R.drawable.btn_blue_line);
		next_que_btn.setClickable(true);
		// On the last question the next button becomes the submit button that triggers getResult.
		if (ques_pager.getCurrentItem() == queid_list.length - 1) {
			next_que_btn.setText("提交");
		}
	}

	// 上一题
	public void show_pre_que(View v) {
		// The previous button is made unclickable on page 0 by onPageSelected.
		ques_pager.setCurrentItem(ques_pager.getCurrentItem() - 1);
	}

	// 下一题
	public void show_next_que(View v) {
		// Decided by the button label, which onPageSelected and init_sure set to "提交" on the last
		// question.
		if (!((TextView) v).getText().equals("提交")) {
			sHandler.removeMessages(3);
			views.get(ques_pager.getCurrentItem()).findViewById(R.id.submit_btn)
					.setClickable(true);
			ques_pager.setCurrentItem(ques_pager.getCurrentItem() + 1);
		} else {
			isComplete = true;
			getResult();
		}
	}

	/**
	 * Runs on the main thread: 1 is a countdown tick, 2 is timeout, 3 is auto-advance after
	 * grading, 4 builds the next page.
	 */
	Handler sHandler = new Handler() {
		public void handleMessage(Message m) {
			// The tick stops rescheduling once the exam is complete or the time view is gone.
			if (m.what == 1) {
				// 考试倒计时
				if (!isComplete && findViewById(R.id.moni_time) != null) {
					// moni_time drops by 1000 per tick, e.g. 2,700,000 shows "45:00"; after
					// "00:00" is shown the value turns negative and the next tick raises a
					// timeout.
					if (moni_time >= 0) {
						((TextView) findViewById(R.id.moni_time))
								.setText(dateformat(moni_time));
						moni_time -= 1000;
						sHandler.sendEmptyMessageDelayed(1, 1000);
					} else {
						sHandler.sendEmptyMessage(2);
					}
				}
			} else if (m.what == 2) {
				// 考试时间到
				if (timeoutDialog == null && SimulationActivity.this != null) {
					// The null check on timeoutDialog keeps a second timeout from opening another
					// dialog; confirming it closes the exam.
					timeoutDialog = new MyAlertDialog(
							SimulationActivity.this, "考试时间到，请下次把握好考试时间！",
							"确定", new OnClickListener() {
								@Override
								public void onClick(View v) {
									timeoutDialog.dismiss();
									finish();
								}
							});
					timeoutDialog.show();
				}
			} else if (m.what == 3) {
				// Advances only while a built page follows; on the last built page nothing happens
				// and the submit button stays unclickable.
				if (ques_pager != null
						&& ques_pager.getCurrentItem() < process - 1) {
					ques_pager.setCurrentItem(ques_pager.getCurrentItem() + 1,
							true);
					((Button) m.obj).setClickable(true);
				}
			} else if (m.what == 4) {
				// Re-posts itself every 10 ms until onDestroy removes it; add_ques returns at once
				// after the last page.
				add_ques();
				sHandler.sendEmptyMessageDelayed(4, 10);
			}
		};
	};
	String remain_time = "00:00:00";
	int current_index = 0;

	/**
	 * Formats milliseconds as "HH:MM:SS" and returns it from index 3, so 2,700,000 gives
	 * "00:45:00" and then "45:00".
	 */
	public String dateformat(long time) {
		StringBuffer sb = new StringBuffer();

		String hr = "00";
		String min = "00";
		String sec = "00";

		if (time > 0) {
			long hour = time / (60 * 60 * 1000);
			hr = zeroFill(hour);

			long minute = (time % (60 * 60 * 1000)) / (60 * 1000);
			min = zeroFill(minute);

			long second = ((time % (60 * 60 * 1000)) % (60 * 1000)) / 1000;
			sec = zeroFill(second);
		}

		sb.append(hr);
		sb.append(":");
		sb.append(min);
		sb.append(":");
		sb.append(sec);

		return sb.toString().substring(3);
	}

	/**
	 * Two-digit field: values of zero or less give "00", 7 gives "07", 45 gives "45".
	 */
	private String zeroFill(long time) {
		if (time <= 0) {
			return "00";
		} else {
			return String.valueOf(time < 10 ? "0" + time : time);
		}
	}

	/**
	 * Adds the per-type score of every entry whose chosen ids equal its correct ids; placeholders
	 * never match, so unanswered questions add 0.
	 */
	private int getMyScore() {
		int score = 0;
		for (int i = 0; i < answerslist.size(); i++) {
			int tempScore = 0;
			if (answerslist.get(i).type == 0) {
				tempScore = radioScore;
			} else if (answerslist.get(i).type == 1) {
				tempScore = checkboxScore;
			} else {
				tempScore = decideScore;
			}
			// Exact string comparison; with radioScore 2, three correct single-choice answers give
			// 6.
			if (answerslist.get(i).myanswer
					.equals(answerslist.get(i).correctanswer)) {
				score += tempScore;
			}
		}
		return score;
	}

	/**
	 * Views and helpers assigned in onCreate and used by the comment and number-grid handlers.
	 */
	EditText comment_content;
	RelativeLayout comment_layout;
	InputMethodManager imm;
	RelativeLayout number_layout;
	GridView numbergrid;
	GAdapter gadapter;

	/**
	 * Answer-sheet grid with one numbered checkbox per question, checked when havedo marks it
	 * submitted.
	 */
	class GAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return queid_list.length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a cell only when there is no recycled one; the text and checked state are
			// set again on every call.
			if (convertView == null) {

				convertView = LayoutInflater.from(SimulationActivity.this)
						.inflate(R.layout.item_grid_num, null);
			}
			CheckBox num_boxText = (CheckBox) convertView
					.findViewById(R.id.num_text_box);
			num_boxText.setText(position + 1 + "");

			if (havedo[position]) {
				num_boxText.setChecked(true);
			} else {
				num_boxText.setChecked(false);
			}
			return convertView;
		}

	}

	/**
	 * Pager adapter over the shared views list; pages are never recreated, only attached and
	 * detached.
	 */
	class MyAdapter extends PagerAdapter {
		List<View> mList;

		public MyAdapter(List<View> mlist) {
			super();
			mList = mlist;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returns the view itself as the key, which is why isViewFromObject compares by
			// identity.
			container.addView(mList.get(position));
			return mList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Detaches the page but keeps it in mList, so its answer state survives swipes.
			container.removeView(mList.get(position));
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	/**
	 * Pull-up is enabled by getComments, and each pull loads the next comment page of the page now
	 * shown.
	 */
	OnRefreshListener<ScrollView> refreshListener = new OnRefreshListener<ScrollView>() {
		public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
			// 刷新数据
			getComments(current_index);
		}
	};

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * Updates the counter, type label, current_index and the navigation buttons for the new page.
	 */
	@Override
	public void onPageSelected(int position) {
		((TextView) findViewById(R.id.test_count)).setText(position + 1 + "/"
				+ queid_list.length);

		// current_index is read by do_comment, sure and the refresh listener.
		current_index = position;
		JSONObject current_que = ((Holder) views.get(current_index).getTag()).ques;
		try {
			if (current_que.getInt("examType") == 0) {
				((TextView) findViewById(R.id.moni_ques_type)).setText("单选题：");
			} else if (current_que.getInt("examType") == 1) {
				((TextView) findViewById(R.id.moni_ques_type)).setText("多选题：");
			} else {
				((TextView) findViewById(R.id.moni_ques_type)).setText("判断题：");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The previous button is disabled and greyed only on the first page.
		if (position == 0) {
			pre_que_btn.setClickable(false);
			pre_que_btn.setTextColor(getResources()
					.getColor(R.color.lightGrey));
			pre_que_btn.setBackgroundResource(R.drawable.btn_grey_line);
		} else {
			pre_que_btn.setClickable(true);
			pre_que_btn.setTextColor(getResources().getColor(R.color.blue));
			pre_que_btn.setBackgroundResource(R.drawable.btn_blue_line);
		}

		if (position == queid_list.length - 1) {
			next_que_btn.setText("提交");
		} else {
			next_que_btn.setText("下一题");
		}

		// Once every page exists and the last page's answer panel is visible, meaning the last
		// question was graded, the submit button is enabled.
		if (views.size() == queid_list.length) {

			if (views.get(queid_list.length - 1)
					.findViewById(R.id.answer_pannel).getVisibility() == View.VISIBLE) {
				next_que_btn.setClickable(true);
				next_que_btn.setTextColor(getResources().getColor(R.color.blue));
				next_que_btn.setBackgroundResource(R.drawable.btn_blue_line);
			}
		}
	}

	/**
	 * Click handler for the counter and the number-grid overlay; other ids are ignored.
	 */
	public void do_click(View v) {
		switch (v.getId()) {
		case R.id.test_count: {
			// Opens the grid, shows one less than the number of built pages over the total, and
			// refreshes the cells so checked states follow havedo.
			findViewById(R.id.number_layout).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.number_count)).setText((views.size() - 1)
					+ "/" + queid_list.length);
			gadapter.notifyDataSetChanged();
		}
			break;
		case R.id.number_layout:
		case R.id.number_close: {
			findViewById(R.id.number_layout).setVisibility(View.GONE);
		}
			break;

		default:
			break;
		}
	}
}
