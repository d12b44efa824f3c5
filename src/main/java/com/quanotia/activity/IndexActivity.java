/*
 * Builds the main screen after login: the user's header, their course plans, the exercise
 * categories, an advertisement carousel, and buttons that open other screens. onCreate starts a
 * DRMServer and stores its port in ApplicationContext, then init() wires the dialogs and fires the
 * network requests that fill the page. Every request follows one scheme: a JSON body is encrypted
 * with StringUtils.encryptDES under the "key" stored in the "jsjp_info" preferences. It goes out
 * as the "data" parameter, and the reply's "internal" field is decrypted with the same key while
 * its top-level "result" code chooses the branch. Static flags set elsewhere tell onResume what to
 * reload, and a Handler loop advances the carousel.
 */
package com.quanotia.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bokecc.sdk.mobile.drm.DRMServer;
import com.milelio.jsjp.R;
import com.quanotia.adapter.AdPageAdapter;
import com.quanotia.application.ApplicationContext;
import com.quanotia.custom.MyDialog;
import com.quanotia.custom.ResponseHandler;
import com.quanotia.domain.Catype;
import com.quanotia.domain.CoursePlan;
import com.quanotia.media.MPlayerActivity;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StorageUtils;
import com.quanotia.utils.StringUtils;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends Activity implements View.OnClickListener {
	private DRMServer drmServer;
	private ApplicationContext app;
	LinearLayout mycourse_layout, exercise_course;
	MyAdapter myAdapter;
	MyDialog exitdDialog, callDialog;
	/**
	 * Exam bank version reported by the server. init() resets it to empty, checkExamVersion fills
	 * it from the reply, and getExams writes it into preferences after a successful download.
	 */
	public static String version = "";
	/**
	 * 广告轮播
	 */
	ViewPager ad_iamges;
	/**
	 * The carousel adapter wraps this same list, so views appended here appear only after
	 * adAdapter.notifyDataSetChanged().
	 */
	List<ImageView> imgs = new ArrayList<ImageView>();
	AdPageAdapter adAdapter = new AdPageAdapter(imgs);

	// 标记是否修改头像
	public static boolean isChange = false;
	/**
	 * Set elsewhere when the current course changes; onResume reloads only the plan list when it
	 * is true and then clears it, so one change triggers one reload.
	 */
	public static boolean course_changed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);
		course_changed = false;
		// The server is started before its port is read, and that port is stored in
		// ApplicationContext so other screens can reach it; onDestroy stops it.
		drmServer = new DRMServer();
		drmServer.start();
		app = (ApplicationContext) getApplication();
		app.setDrmServerPort(drmServer.getPort());
		init();

	}

	@Override
	public void onBackPressed() {
		// Back does not leave directly; the exit dialog's confirm button finishes the login screen
		// (if one is held) and this activity.
		exitdDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Calls frush_classinfo, which refreshes only the course plans and leaves the exercise
		// categories as they are.
		if (course_changed) {// 当前课程变化了
			Log.i("frush_classinfo", "frush_classinfo");
			frush_classinfo();
			course_changed = false;
		}

		// init() sets this flag, so the first onResume after onCreate also fills the user name and
		// avatar. Later it is set when the avatar is changed. The avatar URL is serverIP followed
		// by the stored "userIcon" path.
		if (isChange) {// 修改了头像
			((TextView) findViewById(R.id.username)).setText(getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("userName", ""));
			ImageLoader
					.getInstance()
					.displayImage(
							HttpUtils.serverIP
									+ getSharedPreferences("jsjp_info", MODE_PRIVATE)
											.getString("userIcon", "aa"),
							(ImageView) findViewById(R.id.index_head),
							ApplicationContext.options);
			isChange = false;
		}
	}

	@Override
	protected void onDestroy() {
		if (drmServer != null) {
			drmServer.stop();
		}
		// Stops the carousel loop; without this, handleMessage would keep posting a new message
		// every 4 seconds after the screen is gone.
		lHandler.removeMessages(1);
		super.onDestroy();
	}

	private void init() {
		// Confirming exit finishes ApplicationContext.loginActivity when it is not null, dismisses
		// the dialog and then finishes this screen.
		exitdDialog = new MyDialog(this, "退出安驾汇", "退出", "取消",
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (null != ApplicationContext.loginActivity) {
							ApplicationContext.loginActivity.finish();
						}
						exitdDialog.dismiss();
						finish();
					}
				});
		version = "";
		isChange = true;
		mycourse_layout = (LinearLayout) findViewById(R.id.mycourse_layout);
		exercise_course = (LinearLayout) findViewById(R.id.exercise_course);
		myAdapter = new MyAdapter(mycourse_layout, exercise_course);
		// The call dialog gets this activity as its click listener, so its confirm button ends up
		// in onClick under the R.id.sure_btn branch.
		callDialog = new MyDialog(this, R.style.mydialog, "客服电话：400-0000-000",
				this, "呼叫");
		// These requests run asynchronously and in parallel. The carousel adapter is attached
		// before getAdImage can add images, and the first message starts the rotation loop right
		// away.
		get_classinfo();
		checkExamVersion();
		ad_iamges = (ViewPager) findViewById(R.id.ad_images);
		ad_iamges.setAdapter(adAdapter);
		getAdImage();
		lHandler.sendEmptyMessage(1);
	}

	/**
	 * Loads the home page data: the user's course plans go to MyAdapter.fresh_view and the
	 * exercise categories to fresh_exercise.
	 */
	private void get_classinfo() {// 首页
		RequestParams params = new RequestParams();
		JSONObject js = new JSONObject();
		JSONObject internal = new JSONObject();
		try {
			internal.put("userId", getSharedPreferences("jsjp_info", MODE_PRIVATE)
					.getString("userId", null));
			// If encryption throws, the exception is only printed and the request still goes out
			// without an "internal" field.
			String data = StringUtils.encryptDES(internal.toString(),
					getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
			js.put("internal", data);
			// Every request in this class sends the same fixed "ts" string.
			js.put("ts", "1413791674");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", js.toString());
		HttpUtils.post(IndexActivity.this, HttpUtils.baseurl
				+ "/app/homePage.do", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				JSONObject js;
				try {
					// The reply is decrypted before the result code is checked, so a decryption or
					// parse failure ends in the catch blocks and no result branch runs, including
					// the 1002 logout.
					js = new JSONObject(StringUtils.decryptDES(response
							.getString("internal"),
							getSharedPreferences("jsjp_info", MODE_PRIVATE).getString(
									"key", null)));
					// Result 1000 is treated as success, 1002 logs the user out through
					// LoginActivity.loginOut, and any other code is only logged.
					if (response.getInt("result") == 1000) {
						JSONArray classinfo = js.getJSONArray("plan");
						JSONArray exciseinfo = js.getJSONArray("cattype");
						Log.i("------首页接口", js.toString());
						for (int i = 0; i < headers.length; i++) {
							Log.i("header", headers[i].toString());
						}
						myAdapter.fresh_view(classinfo);
						myAdapter.fresh_exercise(exciseinfo);
					} else {
						if (response.getInt("result") == 1002) {
							LoginActivity.loginOut(IndexActivity.this);
						} else {
							Log.i("首页信息获取接口错误！", js.toString());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(IndexActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * Same request as get_classinfo, but on success only the plan list is rebuilt; used from
	 * onResume when course_changed is set.
	 */
	private void frush_classinfo() {// 首页
		RequestParams params = new RequestParams();
		JSONObject js = new JSONObject();
		JSONObject internal = new JSONObject();
		try {
			internal.put("userId", getSharedPreferences("jsjp_info", MODE_PRIVATE)
					.getString("userId", null));
			String data = StringUtils.encryptDES(internal.toString(),
					getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
			js.put("internal", data);
			js.put("ts", "1413791674");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", js.toString());
		HttpUtils.post(IndexActivity.this, HttpUtils.baseurl
				+ "/app/homePage.do", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				JSONObject js;
				try {
					js = new JSONObject(StringUtils.decryptDES(response
							.getString("internal"),
							getSharedPreferences("jsjp_info", MODE_PRIVATE).getString(
									"key", null)));
					if (response.getInt("result") == 1000) {
						JSONArray classinfo = js.getJSONArray("plan");
						Log.i("------首页接口", js.toString());
						myAdapter.fresh_view(classinfo);
					} else {
						if (response.getInt("result") == 1002) {
							LoginActivity.loginOut(IndexActivity.this);
						} else {
							Log.i("首页信息获取接口错误！", js.toString());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(IndexActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	public void show_person(View view) {
		Intent intent = new Intent(this, PersonalActivity.class);
		startActivity(intent);
	}

	public void show_setting(View view) {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}

	/**
	 * The clicked view's tag must be the CoursePlan that MyAdapter.fresh_view attached; its fields
	 * are copied into extras for MPlayerActivity.
	 */
	public void show_video(View view) {// 视频播放
		Intent intent = new Intent(this, MPlayerActivity.class);
		intent.putExtra("videoTitle",
				((CoursePlan) view.getTag()).getLastChapterName());
		intent.putExtra("courseName",
				((CoursePlan) view.getTag()).getLastCourseName());// 最后课程名称
		intent.putExtra("personPlanId", ((CoursePlan) view.getTag()).getPlanId());// 课程id
		intent.putExtra("notes", ((CoursePlan) view.getTag()).getNote());
		intent.putExtra("planName", ((CoursePlan) view.getTag()).getPlanName());// 课程名称
		intent.putExtra("chapterId", ((CoursePlan) view.getTag()).getChapterId());// 章节id
		intent.putExtra("faceTime", ((CoursePlan) view.getTag()).getFaceTime());// 面授时间
		intent.putExtra("isFace", ((CoursePlan) view.getTag()).getIsFace());// 是否有面授
		intent.putExtra("lastPlanCode", ((CoursePlan) view.getTag()).getLastPlanCode());
		startActivity(intent);
	}

	public void show_class_more(View view) {// 课程更多
		Intent intent = new Intent(this, ClassActivity.class);
		startActivity(intent);
	}

	public void show_question(View view) {// 问答跳转
		// The tag must be a numeric string, or Integer.valueOf throws. 0 opens the question list,
		// 1 opens tips, and 2 and 3 open the exchange screen with typeId "1" and "2". Cases 1–3
		// cast the view to Button to pass its text as the title. Other numbers do nothing.
		switch (Integer.valueOf(view.getTag().toString())) {
		case 0:
			Intent intent = new Intent(this, QuestionActivity.class);
			startActivity(intent);
			break;
		case 1:
			intent = new Intent(this, TipsActivity.class);
			intent.putExtra("title", ((Button) view).getText());
			startActivity(intent);
			break;
		case 2:
			intent = new Intent(this, ExchangeActivity.class);
			intent.putExtra("title", ((Button) view).getText());
			intent.putExtra("typeId", "1");
			startActivity(intent);
			break;
		case 3:
			intent = new Intent(this, ExchangeActivity.class);
			intent.putExtra("title", ((Button) view).getText());
			intent.putExtra("typeId", "2");
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	public void show_more_question(View view) {// 更多问答跳转
		Intent intent = new Intent(this, QuestionActivity.class);
		startActivity(intent);
	}

	public void show_exercise(View view) {// 练习
		Intent intent = new Intent(this, LoadTestActivity.class);
		intent.putExtra("catypeId", ((Catype) view.getTag()).getCatypeId());
		// Sequential practice sends type 4 and random practice type 3; any other view id starts
		// LoadTestActivity with no "type" extra.
		switch (view.getId()) {
		case R.id.shunxu:
			intent.putExtra("type", 4);
			break;

		case R.id.suiji:
			intent.putExtra("type", 3);
			break;
		default:
			break;
		}
		startActivity(intent);
	}

	/**
	 * Mock exam: the category id from the clicked view's Catype tag is sent to the server. On
	 * result 1000 the decrypted reply is handed unchanged to LoadTestActivity with type 5.
	 */
	public void show_simulation(View view) {// 模拟考试
		RequestParams params = new RequestParams();
		JSONObject js = new JSONObject();
		JSONObject internal = new JSONObject();
		try {
			internal.put("catType", ((Catype) view.getTag()).getCatypeId());
			Log.i("request", internal.toString());
			String data = StringUtils.encryptDES(internal.toString(),
					getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
			js.put("internal", data);
			js.put("ts", "1413791674");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("data", js.toString());
		HttpUtils.post(this, HttpUtils.baseurl + "/app/getTestPaperInfo.do",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							String res = StringUtils
									.decryptDES(response.getString("internal"),
											getSharedPreferences("jsjp_info", MODE_PRIVATE)
													.getString("key", null));
							Log.i("2.1.33获取模拟考试信息接口", res);
							if (response.getInt("result") == 1000) {
								Intent intent = new Intent(IndexActivity.this,
										LoadTestActivity.class);
								intent.putExtra("internal", res);
								intent.putExtra("type", 5);
								startActivity(intent);
							} else {
								if (response.getInt("result") == 1002) {
									LoginActivity.loginOut(IndexActivity.this);
								} else {
									Log.i("获取模拟考试信息接口", res);
									Toast.makeText(IndexActivity.this,
											"暂无模拟考试", 2000).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(IndexActivity.this, HttpUtils.net_error,
								Toast.LENGTH_LONG).show();
					}
				});
	}

	public void show_exercise_course(View view) {// 练习课程
		Intent intent = new Intent(this, ExerciseActivity.class);
		intent.putExtra("catypeId", ((Catype) view.getTag()).getCatypeId());
		startActivity(intent);
	}

	public void do_call(View view) {// 呼叫
		callDialog.show();
	}

	/**
	 * Only VISIBLE becomes GONE; GONE or INVISIBLE both become VISIBLE.
	 */
	public void show_hide_exercises(View view) {// 显示/隐藏练习列表
		exercise_course
				.setVisibility(exercise_course.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
	}

	/**
	 * Unlike the other requests, this one sends no parameters, and it reads the result code as a
	 * string.
	 */
	private void checkExamVersion() {// 2.1.12 load题库版本号
		HttpUtils.post(this, HttpUtils.baseurl + "/app/loadExamVerson.do",
				null, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							JSONObject js = new JSONObject(StringUtils
									.decryptDES(response.getString("internal"),
											getSharedPreferences("jsjp_info", MODE_PRIVATE)
													.getString("key", null)));
							if (response.getString("result").equals("1000")) {
								Log.i("测试---2.1.12题库版本号接口", js.toString());
								// The server's field is spelled "verson", and this version value
								// is what getExams later persists.
								version = js.getString("verson");
							} else {
								Log.i("2.1.12题库版本号接口",
										js.getString("errorMessage"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(IndexActivity.this, HttpUtils.net_error,
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * On success this only logs the decrypted reply; it does not pass a URL on to getExams.
	 */
	private void getExamUrl() {// 2.1.13 load题库地址
		HttpUtils.post(this, HttpUtils.baseurl + "/app/loadExam.do", null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							JSONObject js = new JSONObject(StringUtils
									.decryptDES(response.getString("internal"),
											getSharedPreferences("jsjp_info", MODE_PRIVATE)
													.getString("key", null)));
							if (response.getString("result").equals("1000")) {
								Log.i("测试---2.1.13题库下载接口", js.toString());
							} else {
								Log.i("2.1.13题库下载接口",
										js.getString("errorMessage"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(IndexActivity.this, HttpUtils.net_error,
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Downloads into temp under the directory from StorageUtils.getStorageFile(). Only on success
	 * is the version from checkExamVersion stored under "version" in preferences. A failure just
	 * shows a toast and leaves the stored version unchanged.
	 */
	private void getExams(String url) {// 下载
		HttpUtils.get(this, url, new FileAsyncHttpResponseHandler(new File(
				StorageUtils.getStorageFile(),
				"/jsjp/temp")) {

			@Override
			public void onFailure(int arg0, Header[] arg1, Throwable arg2,
					File arg3) {
				Toast.makeText(IndexActivity.this, "下载题库失败！", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				getSharedPreferences("jsjp_info", MODE_PRIVATE).edit()
						.putString("version", version).commit();
			}

		});

	}

	private void getAdImage() {// 获取广告图片
		RequestParams params = new RequestParams();
		JSONObject js = new JSONObject();
		JSONObject internal = new JSONObject();
		try {
			// Here the inner object is placed unencrypted in the body, although the reply's
			// "internal" is still decrypted with the stored key.
			js.put("internal", internal);
			js.put("ts", "1413791674");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("data", js.toString());
		Log.i("获取广告图片", js.toString());
		HttpUtils.post(this, HttpUtils.baseurl + "/app/loginPageAdvert.do",
				params, new ResponseHandler(this) {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							JSONObject js = new JSONObject(StringUtils
									.decryptDES(response.getString("internal"),
											getSharedPreferences("jsjp_info", MODE_PRIVATE)
													.getString("key", null)));
							Log.i("获取广告图片", js.toString());
							if (response.getString("result").equals("1000")) {
								// The loop body runs once, so each successful reply adds one
								// image. That image always shows the bundled pic_index.png, and
								// only its click target comes from the server.
								for (int j = 0; j < 1; j++) {
									ImageView img = new ImageView(
											IndexActivity.this);
									img.setScaleType(ImageView.ScaleType.CENTER_CROP);
									ImageLoader
											.getInstance()
											.displayImage("assets://pic_index.png",
													img);
									// The tag holds the click URL that onClick opens: "adUrl" when
									// it is non-empty, otherwise a fixed default address.
									img.setTag(js.getString("adUrl").length() > 0 ? js
											.getString("adUrl")
											: "http://www.ad-default.example");
									img.setOnClickListener(IndexActivity.this);
									imgs.add(img);
								}
								adAdapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e("myerror", "json数据出错！");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(IndexActivity.this, HttpUtils.net_error,
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Turns the JSON arrays from the home page reply into rows inside the two layouts it was
	 * given, and keeps the last arrays it received.
	 */
	class MyAdapter {
		LinearLayout courses_layout;
		LinearLayout exercise_course;
		JSONArray classinfo, cattype;

		public MyAdapter(LinearLayout courses_layout,
				LinearLayout exercise_course) {
			this.courses_layout = courses_layout;
			this.exercise_course = exercise_course;
		}

		/**
		 * Rebuilds the course list from scratch on each call, so repeated refreshes do not
		 * duplicate rows.
		 */
		public void fresh_view(JSONArray classinfo) {
			this.classinfo = classinfo;
			this.courses_layout.removeAllViews();
			JSONObject classin;
			for (int i = 0; i < classinfo.length(); i++) {
				View course_item = getLayoutInflater().inflate(
						R.layout.item_mycourse, null);
				try {
					classin = classinfo.getJSONObject(i);
					String personPlanId = classin.getString("personPlanId");
					TextView className = (TextView) course_item
							.findViewById(R.id.className);
					className.setText(classin.getString("planName"));
					((TextView) course_item.findViewById(R.id.studyHour))
							.setText(Html
									.fromHtml("当前学时：<font color='#ff7902'>"
											+ classin.getString("nowStudyTime")
											+ "学时</font>"));
					((TextView) course_item.findViewById(R.id.targetHour))
							.setText(Html
									.fromHtml("目标学时：<font color='#ff7902'>"
											+ classin
													.getString("targetStudyTime")
											+ "学时</font>"));
					ImageView viedoimg = (ImageView) course_item
							.findViewById(R.id.videoimg);
					ImageLoader.getInstance().displayImage(
							HttpUtils.serverIP
									+ classin.getString("showImage"), viedoimg,
							ApplicationContext.options);
					CoursePlan plan = new CoursePlan();
					plan.setPlanId(personPlanId);
					plan.setNote(classin.getString("notes"));
					plan.setLastChapterName(classin
							.getString("lastChapterName"));
					plan.setLastCourseName(classin.getString("lastCourseName"));
					plan.setPlanName(classin.getString("planName"));
					// Each plan entry must carry all the keys read here, as ints or strings; a
					// missing key throws JSONException and stops filling this row.
					plan.setChapterId(classin.getInt("lastChapterId"));
					plan.setIsFace(classin.getInt("isFace"));
					plan.setFaceTime(classin.getInt("faceTime"));
					plan.setLastPlanCode(classin.getInt("lastPlanCode"));
					// The same CoursePlan is set on the title, the image and the button, so
					// show_video gets the same data whichever of them is clicked.
					className.setTag(plan);
					viedoimg.setTag(plan);
					course_item.findViewById(R.id.class_btn).setTag(plan);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("MycourseAdapter", "json数据出错");
				}
				// Called outside the try, so a row whose JSON failed part way is still added,
				// partly filled.
				this.courses_layout.addView(course_item);
			}
		}

		/**
		 * Each category row tags its name and its three buttons with one Catype, which
		 * show_exercise and show_simulation read back.
		 */
		public void fresh_exercise(JSONArray cattype) {
			this.cattype = cattype;
			this.exercise_course.removeAllViews();
			for (int i = 0; i < cattype.length(); i++) {
				View view = getLayoutInflater().inflate(
						R.layout.item_catype, null);
				try {
					Catype catype = new Catype(cattype.getJSONObject(i)
							.getString("catypeName"), cattype.getJSONObject(i)
							.getInt("catypeId"));
					((TextView) view.findViewById(R.id.catype_name))
							.setText(catype.getCatypeName());
					((TextView) view.findViewById(R.id.catype_name))
							.setTag(catype);
					view.findViewById(R.id.shunxu).setTag(catype);
					view.findViewById(R.id.suiji).setTag(catype);
					view.findViewById(R.id.moni).setTag(catype);
					// Inside the try, so unlike the course list, a category whose JSON fails is
					// left out entirely.
					exercise_course.addView(view);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void onClick(View v) {// 跳转
		// The call dialog's confirm button dials the service number and closes the dialog; clicks
		// from any other view, such as carousel images, open their tag as a URI.
		if (v.getId() == R.id.sure_btn) {
			Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
			startActivity(it);
			callDialog.dismiss();
		} else {
			// Views without a tag are ignored. A tagged view is opened with ACTION_VIEW on its
			// tag's string.
			if (v.getTag() != null) {
				Uri uri = Uri.parse(v.getTag().toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		}
	}

	// 广告图片每4秒轮播一次
	Handler lHandler = new Handler() {
		// Only message 1 is handled. The page advances only when there are at least two images.
		// The modulo wraps around: with 3 images, from index 2 it goes to (2+1)%3 = 0.
		public void handleMessage(final android.os.Message msg) {
			if (msg.what == 1) {
				if (imgs.size() > 1 && ad_iamges != null)
					ad_iamges.setCurrentItem((ad_iamges.getCurrentItem() + 1)
							% imgs.size());
			}
			// Reposts itself on every message, so once init() sends the first one the loop runs
			// until onDestroy removes pending messages.
			lHandler.sendEmptyMessageDelayed(1, 4000);
		};
	};
}
