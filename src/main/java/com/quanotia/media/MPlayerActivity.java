/*
 * Plays a learning plan's course tree node by node. onCreate fetches the tree through post. next
 * then picks the following node by sn, and play either streams its video through LiandiMedia or
 * opens a chapter test. When the current node's video ends, or a passed test is reported,
 * checkPlanNode records progress and its reply calls next again; when no node with a ware is left,
 * startTestPaper fetches the formal exam. Other screens report back through the statics
 * fromActivity, testResut and isShowFace, which onResume reads.
 */
package com.quanotia.media;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.milelio.jsjp.R;
import com.quanotia.activity.CatalogueMoreActivity;
import com.quanotia.activity.IndexActivity;
import com.quanotia.activity.LoginActivity;
import com.quanotia.activity.MediaLoadTestActivity;
import com.quanotia.activity.MyCameraActivity;
import com.quanotia.custom.ResponseHandler;
import com.quanotia.domain.Node;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MPlayerActivity extends Activity {
	/** 课程目录（节点含 id, pId, name, sn） */
	public static JSONArray current_logue = new JSONArray();
	/** 正在学习的节点的sn */
	public static int current_sn = 0;
	/** 返回本页面的来源，onResume读取后清空 */
	public static String fromActivity = "";
	/**
	 * Score of the chapter test last taken; onResume shows it in the retake toast while testing is
	 * still set, and the exam tests show the test screen writing it.
	 */
	public static int testResut = 0;
	/**
	 * Whether the face check is still due. onCreate sets it, so every opening of the player asks
	 * for a check, and goOn opens the camera screen instead of playing while it holds.
	 */
	public static boolean isShowFace = false;
	/** 视频是否在等待加载，由LiandiMedia设置 */
	public boolean waitLoading = true;

	/**
	 * Player for the video nodes; its cache-complete and completion callbacks, set in onCreate,
	 * drive goOn and the progress step.
	 */
	LiandiMedia media;
	LinearLayout catalogue;
	/** 正在播放的节点 */
	JSONObject node;
	/**
	 * Plan id from the launching intent, sent with courseTree, to the camera screen and with the
	 * exam paper request.
	 */
	String personPlanId;
	/** 章节测试已打开，返回时没有通过 */
	boolean testing = false;

	/**
	 * Callback for post, given the decrypted internal string of a result 1000 reply; anything it
	 * throws is caught and printed by post, so a failing step ends the chain there.
	 */
	interface Reply {
		void ok(String internal) throws Exception;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mediaplay);
		personPlanId = getIntent().getStringExtra("personPlanId");
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("planName"));
		((TextView) findViewById(R.id.brief_text)).setText(getIntent().getStringExtra("notes"));
		catalogue = (LinearLayout) findViewById(R.id.catalauge_layout);
		// Set before any video loads, so the first ready video makes goOn open the camera screen
		// rather than play.
		isShowFace = true;
		media = new LiandiMedia(this, (SurfaceView) findViewById(R.id.videoview), (SeekBar) findViewById(R.id.slideBar));
		media.setDuration((TextView) findViewById(R.id.all_distance));
		media.setCurrentposition((TextView) findViewById(R.id.current_distance));
		// Runs once the video is ready; goOn then either asks for the face check or starts
		// playback.
		media.setCacheCompleteListener(new LiandiMedia.CacheCompleteListener() {
			@Override
			public void complete(MediaPlayer mp) {
				goOn();
			}
		});
		media.setCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					// Only the node being learned counts. When it ends, progress "1" is recorded
					// and the reply moves on through next; a replayed earlier node has a smaller
					// sn, so its end just returns to the current node without recording anything.
					if (node.getInt("sn") == current_sn) {
						checkPlanNode("1");
					} else {// 重播结束，回到正在学习的节点
						play(find("sn", current_sn));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		post("courseTree", new Reply() {
			@Override
			public void ok(String internal) throws Exception {
				// Kept in the static field so that find, next and draw all read the same tree.
				current_logue = new JSONArray(internal);
				JSONObject start = find("id", getIntent().getIntExtra("chapterId", 0));
				// One less than the start node's sn, because next looks for the smallest sn
				// strictly greater. For example, a start node with sn 3 gives 2, and next plays sn
				// 3 if it has a ware, else the next one that does. When no node has that id, the
				// value is 0 and the first node with a ware plays.
				current_sn = start == null ? 0 : start.getInt("sn") - 1;
				next();
			}
		}, "personPlanId", personPlanId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Copied and cleared first so each report is handled by one resume only; a later resume,
		// such as one on coming back from the camera, falls through to the other branches.
		String from = fromActivity;
		fromActivity = "";
		// Branches are tried in order and the first match wins. A passed chapter test records the
		// node and moves on, and a passed exam records the plan as done. A replay report plays the
		// node whose id follows the prefix, so "CatalogueMoreActivity:replay2" plays id 2.
		if (from.equals("TestActivity:true")) {
			checkPlanNode("1");
		} else if (from.equals("ExamActivity:true")) {
			checkPlanNode("2");
		} else if (from.startsWith("CatalogueMoreActivity:replay")) {
			play(find("id", from.substring("CatalogueMoreActivity:replay".length())));
		} else if (testing) {
			// play opened a chapter test and no pass came back, so the learner is asked to retake
			// it; play_pause reopens it.
			Toast.makeText(this, "测试未通过（" + testResut + "分），请重新测试", Toast.LENGTH_LONG).show();
		} else if (!isShowFace) {
			// After the face check has passed, a resume continues playback through goOn.
			goOn();
		}
		// Reset on every resume; play sets it again each time it opens a test.
		testing = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (media.isPlaying()) {
			media.pausePlayer();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		media.stop();
	}

	/** 人脸验证之前打开拍照页面，验证过后继续播放 */
	void goOn() {
		// While the check is due, every call opens the camera screen again with the plan id.
		if (isShowFace) {
			Intent intent = new Intent(this, MyCameraActivity.class);
			intent.putExtra("personPlanId", personPlanId);
			startActivity(intent);
		} else if (!waitLoading && !media.isPlaying()) {
			// Starts only a loaded video that is not already running; a resume that comes before
			// the video is ready leaves the start to the cache-complete callback.
			try {
				media.startPlayer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void play_pause(View v) {
		if (media.isPlaying()) {
			media.pausePlayer();
		} else if (node != null && node.optString("ware").startsWith("test|")) {// 重新测试
			// The current node is a chapter test, so play opens it again and sets testing.
			play(node);
		} else {
			goOn();
		}
	}

	/** 下一个节点，没有了就开始正式考试 */
	void next() throws JSONException {
		// Linear scan for the node with the smallest sn above current_sn among those with a
		// non-empty ware. A node missing ware or sn throws JSONException to the caller.
		JSONObject n = null;
		for (int i = 0; i < current_logue.length(); i++) {
			JSONObject o = current_logue.getJSONObject(i);
			if (o.getString("ware").length() > 0 && o.getInt("sn") > current_sn && (n == null || o.getInt("sn") < n.getInt("sn"))) {
				n = o;
			}
		}
		// Nothing is left to learn, so the formal exam follows.
		if (n == null) {
			startTestPaper();
			return;
		}
		// current_sn moves before draw so that the catalogue marks the new node as being learned
		// and the earlier ones as learned.
		current_sn = n.getInt("sn");
		draw();
		play(n);
	}

	/** 视频用LiandiMedia播放，"test|题目id"打开章节测试 */
	void play(JSONObject n) {
		try {
			// node is set first, so checkPlanNode and play_pause see the new node even when it
			// opens a test instead of a video.
			node = n;
			((TextView) findViewById(R.id.courseName)).setText(n.getString("name"));
			String ware = n.getString("ware");
			// A ware starting with "test|" carries the question ids, for example "test|1,2,3"; the
			// loader gets the whole string with type 2, the chapter test.
			if (ware.startsWith("test|")) {
				testing = true;
				Intent intent = new Intent(this, MediaLoadTestActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("ware", ware);
				intent.putExtra("test_title", n.getString("name"));
				startActivity(intent);
			} else {
				// The player clears this once the new video is ready, and goOn waits for that
				// before starting.
				waitLoading = true;
				// ware is a path appended to serverIP, for example "/files/video1.mp4".
				media.play(HttpUtils.serverIP + ware);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	JSONObject find(String field, Object value) {
		// Returns the first node whose field equals value when both are compared as text, or null.
		// Comparing string forms lets an int id match the string id cut from a replay report.
		for (int i = 0; i < current_logue.length(); i++) {
			JSONObject o = current_logue.optJSONObject(i);
			if (String.valueOf(o.opt(field)).equals(String.valueOf(value))) {
				return o;
			}
		}
		return null;
	}

	/** 用课程树画目录：一级、二级（点击打开CatalogueMoreActivity）、三级（已学可重播） */
	void draw() throws JSONException {
		// The catalogue is rebuilt from scratch each time next changes the node being learned.
		catalogue.removeAllViews();
		List<Node> nodes = new ArrayList<Node>();
		for (int i = 0; i < current_logue.length(); i++) {
			Node n = new Node();
			n.id = current_logue.getJSONObject(i).getInt("id");
			n.pId = current_logue.getJSONObject(i).getInt("pId");
			n.name = current_logue.getJSONObject(i).getString("name");
			n.sn = current_logue.getJSONObject(i).getInt("sn");
			nodes.add(n);
		}
		// Each node is added to every node whose id equals its pId; this pass is quadratic in the
		// tree size.
		for (Node n : nodes) {
			for (Node p : nodes) {
				if (p.id == n.pId) {
					p.childs.add(n);
				}
			}
		}
		// Only roots with pId 0 are drawn. add then walks the children depth first, so rows follow
		// the tree in preorder.
		for (Node n : nodes) {
			if (n.pId == 0) {
				add(n, 0);
			}
		}
	}

	private void add(Node n, int level) {
		// level picks one of three layouts, so the tree may be at most three levels deep; a deeper
		// node would index past the array.
		View v = getLayoutInflater().inflate(new int[] { R.layout.first_catalogue, R.layout.second_catalogue,
				R.layout.third_catalogue }[level], null);
		((TextView) v.findViewById(R.id.name)).setText(n.name);
		// The tag lets show_catalogue read the node's id from the clicked row.
		v.setTag(n);
		// With current_sn 2, a third-level row with sn 1 gets the replay button, tagged for
		// show_catalogue_more; sn 2 shows the play button, and sn 3 shows neither.
		if (level == 2 && current_sn > n.sn) {// 学习了
			v.findViewById(R.id.third_catalogue_btn).setTag(n);
			v.findViewById(R.id.third_catalogue_btn).setVisibility(View.VISIBLE);
		} else if (level == 2 && current_sn == n.sn) {// 正在学习
			v.findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
		}
		catalogue.addView(v);
		for (Node c : n.childs) {
			add(c, level + 1);
		}
	}

	public void show_catalogue(View v) {
		Intent intent = new Intent(this, CatalogueMoreActivity.class);
		// The clicked view must carry the Node tag that add sets on each row.
		intent.putExtra("id", ((Node) v.getTag()).id);
		startActivity(intent);
	}

	/** 重播已学的节点 */
	public void show_catalogue_more(View v) {
		// The replayed node's sn is below current_sn, so the completion listener returns to the
		// current node when it ends.
		play(find("id", ((Node) v.getTag()).id));
	}

	public void do_back(View v) {
		finish();
	}

	/** 2.1.5 记录学习进度：isModify "1" 学完当前节点，"2" 正式考试完成 */
	void checkPlanNode(final String isModify) {
		// node must be set before this call, since its id is sent as chapterId. Server refusals,
		// such as an unfinished course, come back as a toast from post.
		post("checkPlanNode", new Reply() {
			@Override
			public void ok(String internal) throws Exception {
				// Flags the home screen's plan list as changed; the tests show the new study hours
				// there after a resume.
				IndexActivity.course_changed = true;
				// Only "1" moves on; "2" ends the plan, so nothing plays after it.
				if (isModify.equals("1")) {
					next();
				} else {
					Toast.makeText(MPlayerActivity.this, "恭喜您完成了本计划的学习", Toast.LENGTH_LONG).show();
				}
			}
		}, "isModify", isModify, "chapterId", node.optString("id"));
	}

	/** 2.1.9 正式考试试卷，然后下载题库进入考试 */
	void startTestPaper() {
		// Unlike post, this sends the internal object as plain JSON, not DES-encrypted, next to
		// the same fixed ts field.
		RequestParams params = new RequestParams();
		try {
			params.put("data", new JSONObject().put("internal", new JSONObject().put("personPlanId", personPlanId))
					.put("ts", "1413791674").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtils.post(this, HttpUtils.baseurl + "/app/startTestPaper.do", params, new ResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// 1000 is success and 1002 logs the user out; any other result is only logged.
					if (response.getInt("result") == 1000) {
						JSONObject internal = response.getJSONObject("internal");
						// type 1 tells the loader this is the formal exam. The exam time, paper id
						// and question ids come from the reply, and the person id from the stored
						// user id.
						Intent intent = new Intent(MPlayerActivity.this, MediaLoadTestActivity.class);
						intent.putExtra("type", 1);
						intent.putExtra("personId", getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("userId", null));
						intent.putExtra("testTime", internal.getString("testTime"));
						intent.putExtra("testpaperId", internal.getString("testpaperId"));
						intent.putExtra("personPlanId", personPlanId);
						intent.putExtra("examIdList", internal.getJSONArray("examIdList").toString());
						startActivity(intent);
					} else if (response.getInt("result") == 1002) {
						LoginActivity.loginOut(MPlayerActivity.this);
					} else {
						Log.i("2.1.9获取考试试题接口", response.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(MPlayerActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** 加密发送字段（名, 值, 名, 值...），成功时把解密的internal交给reply */
	void post(final String name, final Reply reply, String... fields) {
		// If building the data throws, the error is printed and the request still goes out without
		// a data field.
		RequestParams params = new RequestParams();
		try {
			JSONObject in = new JSONObject();
			// fields come as name, value pairs, so ("isModify", "1", "chapterId", "4") gives
			// {"isModify":"1","chapterId":"4"}.
			for (int i = 0; i < fields.length; i += 2) {
				in.put(fields[i], fields[i + 1]);
			}
			// The DES key saved in jsjp_info is used in both directions, so it must be the same
			// when the reply arrives.
			String key = getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null);
			params.put("data", new JSONObject().put("internal", StringUtils.encryptDES(in.toString(), key))
					.put("ts", "1413791674").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpUtils.post(this, HttpUtils.baseurl + "/app/" + name + ".do", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// internal is decrypted before the result is checked, because both the success
					// payload and a failure's errorMessage come encrypted.
					String internal = StringUtils.decryptDES(response.getString("internal"),
							getSharedPreferences("jsjp_info", MODE_PRIVATE).getString("key", null));
					// 1000 hands the payload to reply and 1002 logs the user out. Any other code
					// shows the server's errorMessage, as when the plan belongs to another
					// learner.
					if (response.getInt("result") == 1000) {
						Log.i("测试---" + name, internal);
						reply.ok(internal);
					} else if (response.getInt("result") == 1002) {
						LoginActivity.loginOut(MPlayerActivity.this);
					} else {
						Toast.makeText(MPlayerActivity.this, new JSONObject(internal).getString("errorMessage"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(MPlayerActivity.this, HttpUtils.net_error, Toast.LENGTH_LONG).show();
			}
		});
	}
}
