/*
 * Exercises question-bank practice against ServerRule's server: sequential and random practice,
 * question comments, the mock exam and a scored exercise. Each test starts logged in as xueyuan01
 * with IndexActivity.version set. It reaches the exercise screens through the home screen's
 * show_exercise or show_simulation, called with a Button that category builds with an id and a
 * Catype tag. load drives a loader screen through the download prompt and returns the intent it
 * starts. find and text, also used by other tests, search the view tree by label or id.
 */
package com.quanotia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.milelio.jsjp.R;
import com.quanotia.application.ApplicationContext;
import com.quanotia.domain.Catype;
import com.quanotia.testing.ServerRule;
import com.quanotia.utils.StorageUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
	/**
	 * Public so that JUnit applies it; it supplies the server data and the sessions.
	 */
	@Rule
	public ServerRule rule = new ServerRule();

	@Before
	public void logIn() throws Exception {
		// JUnit runs rules around @Before methods, so the server is ready when this login runs.
		rule.login("xueyuan01", "123456");
		IndexActivity.version = "2"; // the bank version that the home screen's check found
	}

	@Test
	public void sequentialPracticeChecksAnswersAndPlaysTheVideoQuestion() {
		ExerciseActivity ex = practice(R.id.shunxu);
		// Downloading the bank through the loader writes jsjp/temp under the storage directory.
		assertTrue(new File(StorageUtils.getStorageFile(), "jsjp/temp").isFile());
		assertEquals("1/5", text(ex, R.id.counts));
		View page = ex.views.get(0);
		// Pressing 确定 with nothing picked shows an alert instead of checking; it is dismissed
		// before the real answer.
		answer(page);
		assertTrue(ex.alertDialog.isShowing());
		ex.alertDialog.dismiss();
		// Option 1 is wrong for the first question, so the page shows the right answer, A.
		answer(page, 1);
		assertEquals("正确答案：A", text(page, R.id.answer));
		// no_remind turns visible asynchronously after an answer, so the test waits before moving
		// on.
		ServerRule.waitFor(() -> page.findViewById(R.id.no_remind).getVisibility() == View.VISIBLE);
		// Right picks for questions 2 to 4: one option, then options 0 and 2 together, then one
		// option.
		for (int[] picks : new int[][] { { 0 }, { 0, 2 }, { 0 } }) {
			find(ex, "下一题").performClick();
			answer(ex.views.get(ex.position), picks);
			assertEquals("回答正确", text(ex.views.get(ex.position), R.id.answer));
		}
		// Question 4 carries an image.
		assertEquals(View.VISIBLE, ex.views.get(3).findViewById(R.id.que_img).getVisibility());
		find(ex, "下一题").performClick();
		assertEquals("5/5", text(ex, R.id.counts));
		View video = ex.views.get(4);
		assertEquals(View.VISIBLE, video.findViewById(R.id.que_video).getVisibility());
		shadowOf((VideoView) video.findViewById(R.id.videoview)).setDuration(-1); // no video loaded yet
		// Pressing play then sets the path built from the server's URL and the question's video
		// file.
		video.findViewById(R.id.play_btn).performClick();
		assertEquals(rule.server.url() + "/files/exam5.mp4",
				shadowOf((VideoView) video.findViewById(R.id.videoview)).getVideoPath());
	}

	@Test
	public void randomPracticeOfTheCategoryNeedsNoSecondDownload() throws Exception {
		practice(R.id.shunxu);
		// Built without setup, so onCreate does not run and only the handler method is called.
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).get();
		home.show_exercise(category(home, R.id.suiji, 1));
		LoadTestActivity loader = Robolectric.buildActivity(LoadTestActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		Intent intent = shadowOf(loader).getNextStartedActivity(); // the stored bank has the current version
		// Type 3 is the same extra the home suiji button gave in IndexActivityTest.
		assertEquals(3, intent.getIntExtra("type", 0));
		ExerciseActivity ex = Robolectric.buildActivity(ExerciseActivity.class, intent).setup().get();
		TreeSet<Integer> ids = new TreeSet<>();
		// The order is not checked: the TreeSet sorts the ids, and all five must be present.
		for (ExerciseActivity.Holder holder : ex.holders) ids.add(holder.ques.getInt("id"));
		assertEquals("[1, 2, 3, 4, 5]", ids.toString());
	}

	@Test
	public void commentsOfAQuestionArePostedRepliedAndPaged() throws Exception {
		ExerciseActivity ex = practice(R.id.shunxu);
		View page = ex.views.get(0);
		answer(page, 0);
		ServerRule.waitFor(() -> page.findViewById(R.id.no_remind).getVisibility() == View.VISIBLE);
		// 发表评论 opens the comment box, and submitting it empty is refused with a dialog.
		find(page, "发表评论").performClick();
		ex.findViewById(R.id.submit_comment).performClick();
		assertEquals("评论内容不能为空", dialogText());
		ViewGroup comments = page.findViewById(R.id.user_comments);
		ex.comment_content.setText("先看后视镜");
		ex.findViewById(R.id.submit_comment).performClick();
		ServerRule.waitFor(() -> comments.getChildCount() == 1);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// The reply button puts the author's name into the hint, and the posted reply shows the
		// quoted comment.
		comments.getChildAt(0).findViewById(R.id.replyBtn).performClick();
		assertEquals("回复【张三】：", ex.comment_content.getHint().toString());
		ex.comment_content.setText("同意");
		ex.findViewById(R.id.submit_comment).performClick();
		ServerRule.waitFor(() -> comments.getChildCount() == 2);
		assertEquals("回复【张三】:先看后视镜", text(comments.getChildAt(1), R.id.replyUserName));
		((PullToRefreshScrollView) page).getRefreshableView().scrollTo(0, 10000); // to the end, then pull up for more
		// Each pair is an action and a y value: 0 is DOWN, 2 is MOVE and 1 is UP, dragging up past
		// the end for a next page that has none.
		for (int[] touch : new int[][] { { 0, 300 }, { 2, 280 }, { 2, 200 }, { 2, -500 }, { 1, -500 } }) {
			page.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 100, touch[1], 0));
		}
		ServerRule.waitFor(() -> "加载完成没有更多评论".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, comments.getChildCount());

		rule.authenticate(); // a new session that has no learner: the comment query answers 1002
		// The next question's comment query now fails, which makes the screen finish and start
		// LoginActivity.
		find(ex, "下一题").performClick();
		answer(ex.views.get(ex.position), 0);
		ServerRule.waitFor(ex::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(ex).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mockExamCountsDownAndTellsPassFromFail() {
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).get();
		// Category 4 has no mock exam; a toast reports it and no screen is started.
		home.show_simulation(category(home, R.id.moni, 4));
		ServerRule.waitFor(() -> "暂无模拟考试".equals(ShadowToast.getTextOfLatestToast()));
		home.show_simulation(category(home, R.id.moni, 1));
		ServerRule.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent intent = load(LoadTestActivity.class, shadowOf(home).getNextStartedActivity());
		SimulationActivity sim = Robolectric.buildActivity(SimulationActivity.class, intent).setup().get();
		// One second of looper time moves the countdown to 44:59, one second under 45 minutes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("44:59", text(sim, R.id.moni_time));
		// The right picks for the five questions. Each answer is followed by the next button, and
		// the last press ends the exam with full marks.
		int[][] right = { { 0 }, { 0 }, { 0, 2 }, { 0 }, { 1 } };
		for (int i = 0; i < right.length; i++) {
			answer(sim.views.get(i), right[i]);
			sim.next_que_btn.performClick();
		}
		assertEquals("恭喜，您本次模拟考试得分100，通过模拟测验。 ", dialogText());

		// A second run from the same intent: the first answer is wrong, the grid jumps to the last
		// question, and submitting scores 0.
		SimulationActivity failed = Robolectric.buildActivity(SimulationActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Pressing 确定 with no pick shows the alert, as in practice mode.
		answer(failed.views.get(0));
		assertTrue(failed.alertDialog.isShowing());
		answer(failed.views.get(0), 1);
		failed.findViewById(R.id.test_count).performClick();
		assertEquals(View.VISIBLE, failed.number_layout.getVisibility());
		// performItemClick takes the view, position and id; position 4 is the fifth question,
		// where the next button reads 提交.
		failed.numbergrid.performItemClick(null, 4, 4);
		assertEquals(View.GONE, failed.number_layout.getVisibility());
		assertEquals("提交", failed.next_que_btn.getText().toString());
		failed.next_que_btn.performClick();
		assertEquals("很遗憾，您本次模拟考试得分0（ 90分以上通过），未通过模拟测验，请继续努力。",
				dialogText());
	}

	@Test
	public void exerciseWithAScoreStartsATestPaperOnTheServer() throws Exception {
		// The score and count extras make ExerciseActivity create a test paper on the server with
		// three exam ids. The first stored paper must carry its id and owner 101.
		Intent intent = new Intent(ApplicationContext.mContext, ExerciseActivity.class).putExtra("catypeId", 1)
				.putExtra("score", "100").putExtra("count", "3");
		ExerciseActivity ex = Robolectric.buildActivity(ExerciseActivity.class, intent).setup().get();
		ServerRule.waitFor(() -> ex.examIdList.length() == 3);
		JSONArray papers = rule.server.data.getJSONArray("testpapers");
		assertEquals(ex.testpaperId, papers.getJSONObject(0).getString("testpaperId"));
		assertEquals("101", papers.getJSONObject(0).getString("userId"));
	}

	/** Presses a category's button (shunxu, suiji) on the home screen and passes through the bank loader. */
	private ExerciseActivity practice(int button) {
		// Only created, not set up, so the home screen's own requests do not run before the
		// handler is called.
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).get();
		home.show_exercise(category(home, button, 1));
		Intent intent = load(LoadTestActivity.class, shadowOf(home).getNextStartedActivity());
		assertEquals(ExerciseActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ExerciseActivity.class, intent).setup().get();
	}

	private static Button category(Activity home, int id, int catypeId) {
		// A fresh Button with the category button's id and a Catype tag, the two things passed to
		// the home screen's handlers.
		Button button = new Button(home);
		button.setId(id);
		button.setTag(new Catype("科目" + catypeId, catypeId));
		return button;
	}

	/** A loader screen with no bank yet: it asks for the download, reminds of mobile data, then goes on. */
	static Intent load(Class<? extends Activity> loader, Intent intent) {
		Activity activity = Robolectric.buildActivity(loader, intent).setup().get();
		// With no bank stored yet, the loader must wait for the user instead of starting a screen.
		assertNull(shadowOf(activity).peekNextStartedActivity());
		find(activity, "下载题库").performClick();
		// The orange_dialog mobile-data prompt must show before 继续下载 is pressed.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.orange_dialog).getVisibility());
		find(activity, "继续下载").performClick();
		// The download runs asynchronously; afterwards the loader finishes and starts the practice
		// screen.
		ServerRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	static String dialogText() {
		// Reads the content text of the dialog shown most recently.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString();
	}

	/** Picks the options of a question (by index) and presses its 确定. */
	static void answer(View page, int... picks) {
		// Picks are child indices in choices_layout, clicked in order. With no picks only 确定 is
		// pressed.
		for (int pick : picks) ((ViewGroup) page.findViewById(R.id.choices_layout)).getChildAt(pick).performClick();
		find(page, "确定").performClick();
	}

	static View find(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	static View find(View view, String text) {
		// A depth-first search for an exact full-text match, unlike findViewsWithText. It returns
		// the first match in tree order, or null.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	static String text(Activity activity, int id) {
		// Looks up from the window's decor view, so views outside the content layout are found
		// too.
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
