/*
 * Runs a practice session over questions read from a local JSON file, showing one question per
 * ViewPager page and, once a question is answered, the server's comments on it. init keeps only
 * the questions whose catypeId matches the intent extra, and for type 3 it draws a random subset
 * of at most 100. add_question then adds pages one at a time: a new page appears only after sure
 * confirms the current one, so `process` counts the pages unlocked so far. Each page view carries
 * its Holder as a tag, and init_ques_item fills the page from that Holder the first time the
 * adapter instantiates it. The shared `position` field names the selected page, and every click
 * handler, video callback and comment request reads it. Comment requests pass their JSON through
 * StringUtils.encryptDES with the key stored in preferences; a "result" of "1000" counts as
 * success and 1002 triggers logout.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.milelio.jsjp.R;
import com.quanotia.application.ApplicationContext;
import com.quanotia.custom.MyAlertDialog;
import com.quanotia.custom.ResponseHandler;
import com.quanotia.domain.ChoiceItem;
import com.quanotia.media.DensityUtil;
import com.quanotia.media.MPlayerActivity;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StorageUtils;
import com.quanotia.utils.StringUtils;
import com.quanotia.utils.WindowUtils;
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

/**
 * Acts as the pager's page-change listener and as the media listener for every page's VideoView,
 * so each callback works on the page at `position`.
 */
public class ExerciseActivity extends Activity implements ViewPager.OnPageChangeListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	/**
	 * Letter labels for choice rows by index; a question can show at most four answers, because
	 * nums[i] is read for every answer.
	 */
	String[] nums = new String[] { "A", "B", "C", "D" };
	String[] typesStrings = new String[] { "单选", "多选", "判断" };
	Myadapter adapter;
	JSONArray all_questions;
	JSONArray type_ques;
	/**
	 * testpaperId and examIdList stay at these defaults unless startPaper's request succeeds.
	 */
	String testpaperId = "";
	JSONArray examIdList = new JSONArray();
	ViewPager ques_layout;
	/**
	 * Index of the page now selected; onPageSelected reads it as the page being left before it
	 * overwrites it.
	 */
	int position = 0;
	/**
	 * This same list instance is handed to Myadapter, so appending to it and calling
	 * notifyDataSetChanged adds a page.
	 */
	List<View> views = new ArrayList<View>();
	Button pre_que_btn, next_que_btn;
	MyAlertDialog alertDialog, remindDialog, checkDialog;
	/**
	 * Stays -1 when the intent has no extras; only questions whose catypeId equals this value are
	 * kept.
	 */
	int catypeId = -1;
	/**
	 * Number of pages created so far; page process - 1 is the last one the user can reach.
	 */
	int process = 0;
	/**
	 * Questions chosen for this session, in page order; its size is the total shown in the
	 * counter.
	 */
	List<Holder> holders = new ArrayList<Holder>();
	RelativeLayout comment_layout;
	EditText comment_content;
	InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init runs before the extras are checked, so the question pages exist whether or not a
		// test paper request is started.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		ques_layout = (ViewPager) findViewById(R.id.ques_layout);

		init();
		// A "score" extra starts a test-paper request using the "score" and "count" extras; a
		// "ware" extra only sets the static MPlayerActivity.fromActivity field.
		if (getIntent().getExtras() != null
				&& (getIntent().getExtras().getString("score") != null)) {
			startPaper(getIntent().getExtras().getString("score"),
					getIntent().getExtras().getString("count"));
		} else if (getIntent().getExtras() != null
				&& (getIntent().getExtras().getString("ware") != null)) {
			MPlayerActivity.fromActivity = "ExerciseActivity2";
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds the session from the file "/jsjp/temp" under storage. A missing file, a read error or
	 * malformed JSON each end the activity.
	 */
	public void init() {
		comment_layout = (RelativeLayout) findViewById(R.id.comment_layout);
		comment_content = (EditText) findViewById(R.id.comment_content);
		pre_que_btn = (Button) findViewById(R.id.pre_que);
		next_que_btn = (Button) findViewById(R.id.next_que);
		alertDialog = new MyAlertDialog(ExerciseActivity.this, R.style.mydialog,
				"还没选择选项！");
		File file = new File(StorageUtils.getStorageFile() + "/jsjp/temp");
		try {
			FileInputStream fin = new FileInputStream(file);
			// available() is used as the file length, and the whole file is read into one buffer
			// with a single read call.
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			String content = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
			// strip a leading UTF-8 byte order mark
			if (content.startsWith("\ufeff")) {
				content = content.substring(1);
			}
			// The file must be a JSON object with an "exams" array whose entries each have an
			// integer catypeId.
			JSONObject json = new JSONObject(content);
			all_questions = json.getJSONArray("exams");
			// Bundle.getInt returns 0 when the key is absent, so extras without a catypeId keep
			// only the questions whose catypeId is 0.
			if (getIntent().getExtras() != null) {
				catypeId = getIntent().getExtras().getInt("catypeId");
			}
			for (int i = 0; i < all_questions.length(); i++) {
				if (all_questions.getJSONObject(i).getInt("catypeId") == catypeId) {
					holders.add(new Holder(all_questions.getJSONObject(i)));
				}
			}
			// type 3: random selection of at most 100 questions
			if (getIntent().getIntExtra("type", 1) == 3) {
				// Draws without replacement. With 250 matching questions, 100 random ones are kept
				// in random order; with 40, all 40 are kept but shuffled.
				List<Holder> temp_holders = new ArrayList<Holder>();
				while (holders.size() > 0 && temp_holders.size() < 100) {
					int index = (int) (Math.random() * holders.size());
					temp_holders.add(holders.get(index));
					holders.remove(index);
				}
				holders = temp_holders;
			}
			// Only the first page is added here; later pages are added by sure.
			adapter = new Myadapter(views);
			ques_layout.setAdapter(adapter);
			ques_layout.setOnPageChangeListener(this);
			add_question();
			// With no matching question, a toast is shown and the activity finishes, but the
			// counter below is still set, to "1/0".
			if (holders.size() == 0) {
				Toast.makeText(ExerciseActivity.this, "该练习下暂无习题", Toast.LENGTH_LONG).show();
				this.finish();
			}
			((TextView) findViewById(R.id.counts)).setText(1 + "/" + holders.size());
		} catch (FileNotFoundException e) {
			Log.i("题库", "没有找到题库文件");
			Toast.makeText(ExerciseActivity.this, "没有找到题库文件", Toast.LENGTH_LONG).show();
			this.finish();
		} catch (IOException e) {
			Log.i("题库", e.getMessage());
			this.finish();
		} catch (JSONException e) {
			Log.i("题库", e.getMessage());
			this.finish();
		}
	}

	/**
	 * Adds the page for holders[process], if any remain, and tags it with its Holder.
	 * Pull-to-refresh stays disabled until getComments has loaded a non-empty page of comments.
	 */
	private void add_question() {
		if (process < holders.size()) {
			View item = getLayoutInflater()
					.inflate(R.layout.item_question, null);
			item.setTag(holders.get(process));
			((PullToRefreshScrollView) item).setMode(PullToRefreshBase.Mode.DISABLED);
			((PullToRefreshScrollView) item)
					.setOnRefreshListener(refreshListener);
			views.add(item);
			adapter.notifyDataSetChanged();
			process++;
		}
	}

	/**
	 * Fills a page from its Holder's JSON. The isShowed guard matters because destroyItem only
	 * detaches the view and keeps its children, so a later instantiateItem would otherwise add the
	 * choice rows a second time.
	 */
	private void init_ques_item(View pager) {
		if (((Holder) pager.getTag()).isShowed) {
			return;
		}
		LinearLayout choices_layout = (LinearLayout) pager
				.findViewById(R.id.choices_layout);
		try {
			((TextView) pager.findViewById(R.id.que_title)).setText(((Holder) pager
					.getTag()).ques.getString("content"));
			// examType 0 is single choice, 1 is multiple choice, and any other value is treated as
			// true/false.
			if (((Holder) pager.getTag()).ques.getInt("examType") == 0) {
				((TextView) pager.findViewById(R.id.question_type)).setText("单选题：");
			} else if (((Holder) pager.getTag()).ques.getInt("examType") == 1) {
				((TextView) pager.findViewById(R.id.question_type)).setText("多选题：");
			} else {
				((TextView) pager.findViewById(R.id.question_type)).setText("判断题：");
			}
			// contentType 1 shows the "img" URL in que_img; contentType 2 shows the video area,
			// whose listeners are this activity.
			if (((Holder) pager.getTag()).ques.getInt("contentType") == 1) {
				pager.findViewById(R.id.que_img).setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(
						((Holder) pager.getTag()).ques.getString("img"),
						(ImageView) pager.findViewById(R.id.que_img),
						ApplicationContext.options);
			} else if (((Holder) pager.getTag()).ques.getInt("contentType") == 2) {
				pager.findViewById(R.id.que_video).setVisibility(View.VISIBLE);
				((VideoView) pager.findViewById(R.id.videoview))
						.setOnCompletionListener(this);
				((VideoView) pager.findViewById(R.id.videoview))
						.setOnPreparedListener(this);
				((VideoView) pager.findViewById(R.id.videoview))
						.setOnErrorListener(this);
			}
			// Adds one choice row per answer. Each row's tag is a ChoiceItem holding the answer's
			// isAnswer flag and id, which do_select and sure read back later.
			for (int i = 0; i < ((Holder) pager.getTag()).ques.getJSONArray("answers")
					.length(); i++) {
				View view = getLayoutInflater().inflate(R.layout.item_choice,
						null);
				JSONArray answers = ((Holder) pager.getTag()).ques
						.getJSONArray("answers");
				((TextView) view.findViewById(R.id.choice_content)).setText(answers
						.getJSONObject(i).getString("optionDesc"));
				((TextView) view.findViewById(R.id.choice_num)).setText(nums[i]);
				ChoiceItem choiceItem = new ChoiceItem(answers.getJSONObject(i)
						.getString("isAnswer"), answers.getJSONObject(i).getString("id"));
				view.setTag(choiceItem);
				// Builds both forms of the correct answer in row order. For example, if the rows
				// with ids 11 and 13 are correct at B and D, answerString becomes "BD" and
				// correct_answer becomes "11,13,".
				if (answers.getJSONObject(i).getInt("isAnswer") == 1) {
					((Holder) pager.getTag()).answerString += nums[i];
					((Holder) pager.getTag()).correct_answer += choiceItem.getId()
							+ ",";
				}
				choices_layout.addView(view);
			}
			((Holder) pager.getTag()).isShowed = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void do_back(View v) {
		this.finish();
	}

	/**
	 * Click handler for a choice row, where v is the row whose tag is its ChoiceItem. It assumes
	 * the row belongs to the page at `position`.
	 */
	public void do_select(View v) {
		try {
			// A multiple-choice click toggles just this row; any other type first clears every row
			// with init_choice, so only one row stays checked.
			if (((Holder) views.get(position).getTag()).ques.getInt("examType") == 1) {
				if (((ChoiceItem) v.getTag()).isIschecked()) {
					((View) v.findViewById(R.id.choice_num))
							.setBackgroundResource(R.drawable.round);
				} else {
					((View) v.findViewById(R.id.choice_num))
							.setBackgroundResource(R.drawable.green_round);
				}
				((ChoiceItem) v.getTag())
						.setIschecked(!((ChoiceItem) v.getTag()).isIschecked());
			} else {
				init_choice();
				((View) v.findViewById(R.id.choice_num))
						.setBackgroundResource(R.drawable.green_round);
				((ChoiceItem) v.getTag()).setIschecked(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the input panel. The button text decides the mode: "发表评论" starts a new comment and
	 * tags the submit button "1"; a reply tags it "2" and stores the target comment's JSON on
	 * comment_content for do_comment.
	 */
	public void show_comment_pannel(View v) {
		try {
			comment_content.setText("");
			comment_content.requestFocus();
			if (((Button) v).getText().equals("发表评论")) {
				comment_content.setHint("我也要发表评论：");
				findViewById(R.id.submit_comment).setTag("1");
			} else {
				// Both branches set the same hint text.
				if (((JSONObject) v.getTag()).isNull("replyId")) {
					comment_content.setHint("回复【" + ((JSONObject) v.getTag()).get("userName")
							+ "】：");
				} else {
					comment_content.setHint("回复【" + ((JSONObject) v.getTag()).get("userName")
							+ "】：");
				}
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
	 * Hides the panel and the soft keyboard; v is not used, so callers may pass null.
	 */
	public void hide_comment_pannel(View v) {
		findViewById(R.id.comment_layout).setVisibility(View.GONE);
		imm.hideSoftInputFromWindow(comment_content.getWindowToken(), 0);
	}

	/**
	 * Returns an empty string when the input is acceptable, otherwise a message prefixed with
	 * type. Checks run in order: empty, then any space, then more than 150 characters.
	 */
	private String check(String type) {
		String result = "";
		if (comment_content.getText().toString().length() == 0) {
			result = type + "内容不能为空";
		} else {
			if (comment_content.getText().toString().contains(" ")) {
				result = type + "内容不能包含空格";
			} else {
				if (comment_content.getText().toString().length() > 150) {
					result = type + "内容不能超过150个字符";
				}
			}
		}
		return result;
	}

	/**
	 * Posts a new comment or a reply for the question at `position`; v is the submit button, whose
	 * tag "1" or "2" was set by show_comment_pannel.
	 */
	public void do_comment(final View v) {
		RequestParams params = new RequestParams();
		JSONObject internal = new JSONObject();
		JSONObject data = new JSONObject();
		JSONObject json = ((Holder) views.get(position).getTag()).ques;
		// The page index is captured now, so the reload after the response goes to the page
		// commented on even if the user swipes away.
		final int comment_position = position;
		if (v.getTag().toString().equals("1")) {
			try {
				// When validation fails, a dialog shows the message and the method returns before
				// any request is sent, leaving the panel open.
				if (check("评论").length() != 0) {
					remindDialog = new MyAlertDialog(ExerciseActivity.this, check("评论"),
							"确定", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									remindDialog.dismiss();
									remindDialog = null;
								}
							});
					remindDialog.show();
					return;
				}
				internal.put("refId", json.getString("id"));
				internal.put("refType", "2");
				// An empty revertId marks a top-level comment on the question.
				internal.put("revertId", "");
				internal.put("commendText", comment_content.getText().toString());
				internal.put("img", "[]");
				Log.i("request", internal.toString());
				// The encryption key comes from the "key" preference; the request is built the
				// same way as in getComments.
				String src = StringUtils.encryptDES(internal.toString(), getSharedPreferences(
						"jsjp_info", MODE_PRIVATE).getString("key", null));
				data.put("internal", src);
				data.put("ts", "1413791674");
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				if (check("回复").length() != 0) {
					remindDialog = new MyAlertDialog(ExerciseActivity.this, check("回复"),
							"确定", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									remindDialog.dismiss();
									remindDialog = null;
								}
							});
					remindDialog.show();
					return;
				}
				// A reply targets the comment's replyId when present, and its commentId otherwise.
				if (((JSONObject) comment_content.getTag()).isNull("replyId")) {
					internal.put("revertId",
							((JSONObject) comment_content.getTag()).get("commentId"));
				} else {
					internal.put("revertId",
							((JSONObject) comment_content.getTag()).get("replyId"));
				}
				internal.put("refType", "2");
				internal.put("refId", json.getString("id"));
				internal.put("commendText", comment_content.getText().toString());
				internal.put("img", "[]");
				Log.i("request", internal.toString());
				String src = StringUtils.encryptDES(internal.toString(), getSharedPreferences(
						"jsjp_info", MODE_PRIVATE).getString("key", null));
				data.put("internal", src);
				data.put("ts", "1413791674");
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		params.put("data", data.toString());
		Log.i("request", data.toString());
		HttpUtils.post(this, HttpUtils.baseurl + "/app/revertInfo.do", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						try {
							JSONObject internal = new JSONObject(StringUtils.decryptDES(
									response.getString("internal"), getSharedPreferences(
											"jsjp_info", MODE_PRIVATE).getString("key", null)));
							Log.i("测试---2.1.15学员对问题和习题评论、回复的接口",
									internal.toString());
							// On success, comments are reloaded from page 1: pageNum is reset, the
							// list is cleared, and getComments fetches the first page again.
							if (response.getString("result").equals("1000")) {
								if (v.getTag().toString().equals("1")) {
									Toast.makeText(ExerciseActivity.this, "评论成功", 2000)
											.show();
								} else {
									Toast.makeText(ExerciseActivity.this, "回复成功", 2000)
											.show();
								}
								((Holder) views.get(comment_position).getTag()).pageNum = 1;
								LinearLayout user_comments = (LinearLayout) views.get(comment_position)
										.findViewById(R.id.user_comments);
								user_comments.removeAllViews();
								getComments(comment_position);
							} else {
								// Result 1002 logs the user out; any other code shows the
								// decrypted errorMessage in a dialog.
								if (response.getInt("result") == 1002) {
									LoginActivity.loginOut(ExerciseActivity.this);
								} else {
									checkDialog = new MyAlertDialog(ExerciseActivity.this,
											R.style.mydialog, internal.getString("errorMessage"));
									checkDialog.show();
									Log.i("2.1.15学员对问题和习题评论、回复的接口",
											internal.getString("errorMessage"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						Toast.makeText(ExerciseActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG)
								.show();
					}

				});
		// The panel closes as soon as the request is sent, without waiting for the response.
		hide_comment_pannel(null);
	}

	/**
	 * v's tag holds a user id. The user's own id opens PersonalActivity; any other id opens
	 * FriendActivity with that id.
	 */
	public void show_friend(View v) {
		Intent intent;
		if (v.getTag().toString().equals(
				getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("userId",
						null))) {
			intent = new Intent(ExerciseActivity.this, PersonalActivity.class);
		} else {
			intent = new Intent(ExerciseActivity.this, FriendActivity.class);
			intent.putExtra("userId", v.getTag().toString());
		}
		startActivity(intent);
	}

	/**
	 * Loads page pageNum of comments for the question on page `position` and appends them to that
	 * page's user_comments. The parameter shadows the field, so the response is applied to the
	 * page requested even after a swipe.
	 */
	public void getComments(final int position) {
		RequestParams params = new RequestParams();
		JSONObject internal = new JSONObject();
		JSONObject data = new JSONObject();
		final JSONObject ques = ((Holder) views.get(position).getTag()).ques;
		try {
			internal.put("examId", ques.getString("id"));
			internal.put("pageNum", ((Holder) views.get(position).getTag()).pageNum);
			Log.i("request", internal.toString());
			String src = StringUtils.encryptDES(internal.toString(), getSharedPreferences(
					"jsjp_info", MODE_PRIVATE).getString("key", null));
			data.put("internal", src);
			data.put("ts", "1413791674");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", data.toString());
		HttpUtils.post(this, HttpUtils.baseurl + "/app/revertInfoForExamQuery.do", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							JSONObject internal = new JSONObject(StringUtils.decryptDES(
									response.getString("internal"), getSharedPreferences(
											"jsjp_info", MODE_PRIVATE).getString("key", null)));
							Log.i("测试---2.1.16问题回复浏览接口", internal.toString());
							// The response's "internal" field is decrypted with the same
							// preference key, and commentList is read from it.
							JSONArray commentList = internal.optJSONArray("commentList");
							if (response.getString("result").equals("1000")) {
								LinearLayout user_comments = (LinearLayout) views.get(position)
										.findViewById(R.id.user_comments);
								for (int i = 0; i < commentList.length(); i++) {
									View item_exercise_comment = getLayoutInflater().inflate(
											R.layout.item_exercise_comment, null);
									// A reply row also shows a "回复【name】:" line with the
									// replied-to content; its avatar and avatar tag use the
									// replyUser fields, while an ordinary row uses userImg and
									// userId.
									if (!commentList.getJSONObject(i).isNull("replyUserName")) {
										item_exercise_comment.findViewById(R.id.replyUserName)
												.setVisibility(View.VISIBLE);
										((TextView) item_exercise_comment
												.findViewById(R.id.replyUserName))
												.setText("回复【"
														+ commentList.getJSONObject(i).getString(
																"replyUserName")
														+ "】:"
														+ commentList.getJSONObject(i).getString(
																"replyContent"));
										((TextView) item_exercise_comment
												.findViewById(R.id.content))
												.setText(commentList.getJSONObject(i).getString(
														"content"));
										((TextView) item_exercise_comment.findViewById(R.id.time))
												.setText(commentList.getJSONObject(i).getString(
														"time"));
										((TextView) item_exercise_comment
												.findViewById(R.id.comment_username))
												.setText(commentList.getJSONObject(i).getString(
														"userName"));
										ImageLoader.getInstance().displayImage(
												HttpUtils.serverIP
														+ commentList.getJSONObject(i).getString(
																"replyUserImg"),
												(ImageView) item_exercise_comment
														.findViewById(R.id.comment_head),
												ApplicationContext.options);
										item_exercise_comment.findViewById(R.id.comment_head)
												.setTag(
														commentList.getJSONObject(i).getString(
																"replyUserId"));
									} else {
										((TextView) item_exercise_comment
												.findViewById(R.id.content))
												.setText(commentList.getJSONObject(i).getString(
														"content"));
										((TextView) item_exercise_comment.findViewById(R.id.time))
												.setText(commentList.getJSONObject(i).getString(
														"time"));
										((TextView) item_exercise_comment
												.findViewById(R.id.comment_username))
												.setText(commentList.getJSONObject(i).getString(
														"userName"));
										ImageLoader.getInstance().displayImage(
												HttpUtils.serverIP
														+ commentList.getJSONObject(i).getString(
																"userImg"),
												(ImageView) item_exercise_comment
														.findViewById(R.id.comment_head),
												ApplicationContext.options);
										item_exercise_comment.findViewById(R.id.comment_head)
												.setTag(
														commentList.getJSONObject(i).getString(
																"userId"));
									}
									// The reply button carries the whole comment JSON, which
									// show_comment_pannel and do_comment read.
									item_exercise_comment.findViewById(R.id.replyBtn).setTag(
											commentList.getJSONObject(i));
									user_comments.addView(item_exercise_comment);
								}
								// A non-empty page advances pageNum and enables pulling from the
								// end to load more. An empty page after the first one shows a "no
								// more comments" toast.
								if (commentList.length() > 0) {
									((Holder) views.get(position).getTag()).pageNum++;
									((PullToRefreshScrollView) views.get(position))
											.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
								} else {
									if (((Holder) views.get(position).getTag()).pageNum != 1) {
										Toast.makeText(ExerciseActivity.this, "加载完成没有更多评论",
												2000).show();
									}
								}
								// This runs after the increment above. A first page with 3
								// comments leaves pageNum at 2, so no_remind is hidden; only an
								// empty first page leaves it at 1 and shows no_remind.
								if (((Holder) views.get(position).getTag()).pageNum == 1
										&& commentList.length() == 0) {
									((View) views.get(position).findViewById(R.id.no_remind))
											.setVisibility(View.VISIBLE);
								} else {
									views.get(position).findViewById(R.id.no_remind)
											.setVisibility(View.GONE);
								}
								((PullToRefreshScrollView) views.get(position))
										.onRefreshComplete();
							} else {
								if (response.getInt("result") == 1002) {
									LoginActivity.loginOut(ExerciseActivity.this);
								} else {
									Log.i("测试---2.1.16问题回复浏览接口",
											internal.getString("errorMessage"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						((PullToRefreshScrollView) views.get(position)).onRefreshComplete();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						// On network failure, pull-from-end is enabled so the user can retry by
						// pulling.
						Toast.makeText(ExerciseActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG)
								.show();
						((PullToRefreshScrollView) views.get(position))
								.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						((PullToRefreshScrollView) views.get(position)).onRefreshComplete();
					}
				});
	}

	/**
	 * Clears the checked mark on every row of the current page and resets myanswer to empty.
	 */
	private void init_choice() {
		Holder holder = (Holder) views.get(position).getTag();
		LinearLayout choices_layout = (LinearLayout) views.get(position)
				.findViewById(R.id.choices_layout);
		try {
			for (int i = 0; i < holder.ques.getJSONArray("answers").length(); i++) {
				((View) choices_layout.getChildAt(i).findViewById(R.id.choice_num))
						.setBackgroundResource(R.drawable.round);
				((ChoiceItem) choices_layout.getChildAt(i).getTag()).setIschecked(false);
				holder.myanswer = "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Confirms the answer on the current page. It collects the ids of checked rows into myanswer
	 * as "id," entries in row order, and an empty selection only shows alertDialog. Otherwise it
	 * loads comments, marks the rows, locks them, reveals the answer area and unlocks the next
	 * page.
	 */
	public void sure(View v) {
		try {
			Holder holder = (Holder) views.get(position).getTag();
			LinearLayout choices_layout = (LinearLayout) views.get(position)
					.findViewById(R.id.choices_layout);
			for (int i = 0; i < holder.ques.getJSONArray("answers").length(); i++) {
				if (((ChoiceItem) choices_layout.getChildAt(i).getTag()).isIschecked()) {
					holder.myanswer += ((ChoiceItem) choices_layout.getChildAt(i).getTag())
							.getId() + ",";
				}
			}
			if (holder.myanswer.equals("")) {
				alertDialog.show();
				return;
			}
			getComments(position);

			// Correct rows get the green mark and the yes icon; wrong rows the user chose get the
			// orange mark and the no icon.
			for (int i = 0; i < holder.ques.getJSONArray("answers").length(); i++) {
				if (((ChoiceItem) choices_layout.getChildAt(i).getTag()).getIsAnswer()
						.equals("1")) {
					((View) choices_layout.getChildAt(i).findViewById(R.id.choice_num))
							.setBackgroundResource(R.drawable.green_round);
					((ImageView) choices_layout.getChildAt(i).findViewById(R.id.yes_no))
							.setImageResource(R.drawable.pic_yes);
				} else {
					((View) choices_layout.getChildAt(i).findViewById(R.id.choice_num))
							.setBackgroundResource(R.drawable.round);
					// Wrapping both sides in commas makes only whole ids match. With myanswer
					// "11,13,", id 1 checks for ",1," in ",11,13," and is not matched.
					if (("," + holder.myanswer).contains("," + ((ChoiceItem) choices_layout.getChildAt(i)
							.getTag()).getId() + ",")) {
						((View) choices_layout.getChildAt(i).findViewById(R.id.choice_num))
								.setBackgroundResource(R.drawable.orange_round);
						((ImageView) choices_layout.getChildAt(i).findViewById(R.id.yes_no))
								.setImageResource(R.drawable.pic_no);
					}
				}
				choices_layout.getChildAt(i).setClickable(false);
			}
			// Both strings list ids in row order, so they are equal only when the chosen set
			// matches exactly. With correct "11,13,", choosing only row B gives "11," and shows
			// "正确答案：BD".
			if (!holder.correct_answer.equals(holder.myanswer)) {
				((TextView) views.get(position).findViewById(R.id.answer)).setText("正确答案："
						+ holder.answerString);
			}
			views.get(position).findViewById(R.id.replys).setVisibility(View.VISIBLE);
			views.get(position).findViewById(R.id.answer).setVisibility(View.VISIBLE);
			// Called after marking, so process has usually just grown and the next button turns
			// blue unless this was the last question.
			add_question();
			if (position == process - 1) {
				next_que_btn.setTextColor(getResources().getColor(R.color.lightGrey));
				next_que_btn.setBackgroundResource(R.drawable.btn_grey_line);
			} else {
				next_que_btn.setTextColor(getResources().getColor(R.color.blue));
				next_que_btn.setBackgroundResource(R.drawable.btn_blue_line);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Hides the confirm button so the same page cannot be submitted twice.
		v.setVisibility(View.GONE);
	}

	public void show_pre_que(View v) {
		if (position > 0) {
			ques_layout.setCurrentItem(position - 1);
		}
	}

	/**
	 * setCurrentItem clamps to the pages that exist, so the user cannot move past page process -
	 * 1.
	 */
	public void show_next_que(View v) {
		if (position < holders.size()) {
			ques_layout.setCurrentItem(position + 1);
		}
	}

	/**
	 * Requests a test paper with the given score and count. Unlike the comment calls, this sends
	 * internal as a plain JSON object, not an encrypted string. On success it stores testpaperId
	 * and examIdList.
	 */
	private void startPaper(String examScore, String examCount) {
		RequestParams params = new RequestParams();
		JSONObject internal = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			internal.put("examScore", examScore);
			internal.put("examCount", examCount);
			data.put("internal", internal);
			data.put("ts", "1413791674");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		params.put("data", data.toString());
		HttpUtils.post(this, HttpUtils.baseurl + "/app/startTestPaper.do", params,
				new ResponseHandler(ExerciseActivity.this) {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							if (response.getString("result").equals("1000")) {
								Log.i("测试---2.1.9获取考试试题接口", response.toString());
								testpaperId = response.getJSONObject("internal")
										.getString("testpaperId");
								examIdList = response.getJSONObject("internal")
										.getJSONArray("examIdList");
							} else {
								if (response.getInt("result") == 1002) {
									LoginActivity.loginOut(ExerciseActivity.this);
								} else {
									Log.i("2.1.9获取考试试题接口",
											response.getJSONObject("internal").getString(
													"errorMessage"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						Toast.makeText(ExerciseActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG)
								.show();
					}
				});
	}

	/**
	 * Serves the pages from the shared views list. Views are created by add_question and only
	 * attached and detached here, so a page keeps its answers and comments when it leaves the
	 * screen.
	 */
	class Myadapter extends PagerAdapter {
		public List<View> mListViews;

		public Myadapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mListViews.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(mListViews.get(arg1), 0);
			init_ques_item(mListViews.get(arg1));
			return mListViews.get(arg1);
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
			// Returning null means the pager saves no state of its own.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * Pauses the video and resets the play and retry buttons on the page being left, before
	 * position changes to the new page.
	 */
	@Override
	public void onPageSelected(int arg0) {
		((VideoView) views.get(position).findViewById(R.id.videoview)).pause();
		views.get(position).findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
		views.get(position).findViewById(R.id.retry_btn).setVisibility(View.GONE);
		position = arg0;
		((TextView) findViewById(R.id.counts)).setText((arg0 + 1) + "/"
				+ holders.size());
		// The previous button turns grey on the first page. The next button turns grey on page
		// process - 1, the last page unlocked.
		if (position == 0) {
			pre_que_btn.setTextColor(getResources().getColor(R.color.lightGrey));
			pre_que_btn.setBackgroundResource(R.drawable.btn_grey_line);
		} else {
			pre_que_btn.setTextColor(getResources().getColor(R.color.blue));
			pre_que_btn.setBackgroundResource(R.drawable.btn_blue_line);
		}
		if (position == process - 1) {
			next_que_btn.setTextColor(getResources().getColor(R.color.lightGrey));
			next_que_btn.setBackgroundResource(R.drawable.btn_grey_line);
		} else {
			next_que_btn.setTextColor(getResources().getColor(R.color.blue));
			next_que_btn.setBackgroundResource(R.drawable.btn_blue_line);
		}
	}

	/**
	 * After playback ends, the play button reappears with the replay image.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		((View) views.get(position).findViewById(R.id.play_btn))
				.setBackgroundResource(R.drawable.pic_replay);
		views.get(position).findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the video to 170 dp high and the full window width, then starts it, so playback begins
	 * as soon as loading finishes.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) ((VideoView) views
				.get(position).findViewById(R.id.videoview)).getLayoutParams();
		lParams.height = DensityUtil.dip2px(ExerciseActivity.this, 170.0F);
		lParams.width = WindowUtils.getWidth();
		((VideoView) views.get(position).findViewById(R.id.videoview))
				.setLayoutParams(lParams);
		((VideoView) views.get(position).findViewById(R.id.videoview)).start();
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion;
	 * the retry button becomes visible.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(this, "无法加载此视频", 2000).show();
		((View) views.get(position).findViewById(R.id.retry_btn)).setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * Reloads the current question's "embed" path, and playback resumes through onPrepared or
	 * fails again through onError.
	 */
	public void retry(View v) {
		v.setVisibility(View.GONE);
		try {
			String path = ((Holder) views.get(position).getTag()).ques.getString("embed");
			((VideoView) views.get(position).findViewById(R.id.videoview))
					.setVideoPath(path.length() == 0 ? "error" : path);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A click on play_btn loads the video the first time and then toggles play and pause. A click
	 * on video_control only shows or hides play_btn, and does nothing while the retry button is
	 * visible.
	 */
	public void play_pause_video(View v) {
		if (v.getId() == R.id.play_btn) {
			// duration -1 means no video has been loaded yet
			if (((VideoView) views.get(position).findViewById(R.id.videoview))
					.getDuration() == -1) {
				try {
					String path = ((Holder) views.get(position).getTag()).ques
							.getString("embed");
					((VideoView) views.get(position).findViewById(R.id.videoview))
							.setVideoPath(path.length() == 0 ? "error" : path);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The button is hidden while loading; onPrepared then starts playback.
				views.get(position).findViewById(R.id.play_btn).setVisibility(View.GONE);
			} else if (((VideoView) views.get(position).findViewById(R.id.videoview))
					.isPlaying()) {
				((VideoView) views.get(position).findViewById(R.id.videoview)).pause();
			} else {
				((VideoView) views.get(position).findViewById(R.id.videoview)).start();

				((View) views.get(position).findViewById(R.id.play_btn))
						.setBackgroundResource(R.drawable.pic_play);
				views.get(position).findViewById(R.id.play_btn).setVisibility(View.GONE);
			}
		} else {
			// Taps on the video area are ignored while the retry button is visible.
			if (v.getId() == R.id.video_control
					&& views.get(position).findViewById(R.id.retry_btn).getVisibility() != View.VISIBLE) {
				if (views.get(position).findViewById(R.id.play_btn).getVisibility() == View.VISIBLE) {
					views.get(position).findViewById(R.id.play_btn).setVisibility(View.GONE);
				} else {
					views.get(position).findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * State for one question's page, kept as that page's view tag.
	 */
	class Holder {
		JSONObject ques;
		/**
		 * Ids the user chose, each followed by a comma, built in sure and cleared by init_choice.
		 */
		String myanswer = "";
		/**
		 * correct_answer holds the correct ids in the same "id," form, and answerString holds
		 * their letters; both are filled by init_ques_item.
		 */
		String correct_answer = "";
		String answerString = "";
		/**
		 * Set once the page has been filled, so that init_ques_item runs only once per page.
		 */
		boolean isShowed = false;
		/**
		 * Next comment page to request; it starts at 1 and do_comment resets it to 1.
		 */
		int pageNum = 1;

		public Holder(JSONObject ques) {
			this.ques = ques;
		}
	}

	/**
	 * Pulling up from the end of a page loads that page's next comment page for the current
	 * position.
	 */
	PullToRefreshBase.OnRefreshListener<ScrollView> refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
			getComments(position);
		}
	};

	/**
	 * A message with what == 1 jumps to the last unlocked page.
	 */
	Handler eHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				ques_layout.setCurrentItem(process - 1);
			}
		}
	};
}
