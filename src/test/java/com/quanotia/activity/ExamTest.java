/*
 * Checks the chapter test, the formal exam, the case of a missing question bank and the exam
 * timeout, using PracticeTest's helpers. load runs a bank loader and returns the intent it starts,
 * and answer picks the given options in a question view. find and text look up views, and
 * dialogText reads the latest dialog. Before each test the user logs in and fromActivity is
 * cleared, since the test screens report into that static.
 */
package com.quanotia.activity;

import static com.quanotia.activity.PracticeTest.answer;
import static com.quanotia.activity.PracticeTest.dialogText;
import static com.quanotia.activity.PracticeTest.find;
import static com.quanotia.activity.PracticeTest.load;
import static com.quanotia.activity.PracticeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.milelio.jsjp.R;
import com.quanotia.application.ApplicationContext;
import com.quanotia.media.MPlayerActivity;
import com.quanotia.testing.ServerRule;
import com.quanotia.utils.StorageUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExamTest {
	@Rule
	public ServerRule rule = new ServerRule();

	@Before
	public void logIn() throws Exception {
		rule.login("xueyuan01", "123456");
		IndexActivity.version = "2";
		// The player's report static survives between tests, so it starts empty here.
		MPlayerActivity.fromActivity = "";
	}

	@Test
	public void chapterTestOfAWareReportsItsPercentage() {
		// The extras that play passes for a chapter test node: type 2 with its test| ware.
		Intent intent = new Intent(ApplicationContext.mContext, MediaLoadTestActivity.class).putExtra("type", 2)
				.putExtra("ware", "test|1,2,3").putExtra("test_title", "第一章 章节测试");
		TestRemindActivity remind = Robolectric.buildActivity(TestRemindActivity.class, load(MediaLoadTestActivity.class, intent)).setup().get();
		assertEquals("第一章 章节测试", text(remind, R.id.test_title));
		find(remind, "开始测试").performClick();
		TestActivity test = Robolectric.buildActivity(TestActivity.class, shadowOf(remind).getNextStartedActivity()).setup().get();
		// Answering with no option picked brings up the alert dialog instead of moving on.
		answer(test.views.get(0));
		assertTrue(test.alertDialog.isShowing());
		test.alertDialog.dismiss();
		int[][] picks = { { 0 }, { 0 }, { 0 } }; // the third misses one of its two answers
		for (int i = 0; i < picks.length; i++) {
			answer(test.views.get(i), picks[i]);
			test.next_que_btn.performClick();
		}
		// The question that was partly missed shows its right answers, A and C.
		assertEquals("[错误.正确答案:AC]", text(test.views.get(2), R.id.answer_text));
		assertTrue(test.isFinishing());
		// Two right out of three gives 66, so the percentage is truncated rather than rounded to
		// 67.
		assertEquals(66, MPlayerActivity.testResut);
		// This is the report that the player's onResume reads to record the chapter.
		assertEquals("TestActivity:true", MPlayerActivity.fromActivity);
	}

	@Test
	public void formalExamSavesItsResultOnTheServer() throws Exception {
		// exam("30") gives a 30-minute clock, shown as 00:30:00.
		ActivityController<ExamActivity> controller = Robolectric.buildActivity(ExamActivity.class, load(MediaLoadTestActivity.class, exam("30"))).setup();
		ExamActivity exam = controller.get();
		assertEquals("00:30:00", text(exam, R.id.test_time));
		answer(exam.getWindow().getDecorView());
		assertTrue(exam.alertDialog.isShowing());
		exam.alertDialog.dismiss();
		answer(exam.getWindow().getDecorView(), 0);
		find(exam, "下一题").performClick();
		// examIdList holds two ids, so the exam has two questions.
		assertEquals("2/2", text(exam, R.id.test_count));
		answer(exam.getWindow().getDecorView(), 0);
		find(exam, "提交").performClick();
		ServerRule.waitFor(exam::isFinishing);
		assertEquals("考试结果已保存，得分100分", ShadowToast.getTextOfLatestToast());
		assertEquals("ExamActivity:true", MPlayerActivity.fromActivity);
		JSONArray results = rule.server.data.getJSONArray("testResults");
		JSONObject result = results.getJSONObject(results.length() - 1);
		// The server stores the paper id, the user id and the score of each submission.
		assertEquals("TP1 101 100", result.get("testpaperId") + " " + result.get("userId") + " " + result.get("score"));
		controller.pause().stop().destroy();
		assertFalse(exam.sHandler.hasMessages(1)); // the clock stops with the screen
	}

	@Test
	public void withoutTheBankTheTestScreensCloseWithANotice() {
		// With the bank folder gone, each screen below closes itself as it is created.
		new File(StorageUtils.getStorageFile(), "jsjp/temp").delete();
		Class<?>[] screens = { ExamActivity.class, TestActivity.class, SimulationActivity.class };
		// Each screen gets the extras it reads: the exam's, a chapter test's, and a simulation's
		// internal JSON with its question ids and scores.
		Intent[] extras = { exam("30"), new Intent().putExtra("type", 2).putExtra("ware", "test|1,2,3"), new Intent()
				.putExtra("internal", "{exam:['1','2'],score:100,checkboxScore:2,decideScore:2,radioScore:2,passscore:90,testTime:45}") };
		for (int i = 0; i < screens.length; i++) {
			// Reset so that each screen's notice is checked on its own.
			ShadowToast.reset();
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), extras[i]).setup().get();
			assertTrue(screen.isFinishing());
			assertEquals("没有找到题库文件", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void formalExamTimesOutAndItsCompleteButtonOpensTheCompletePage() {
		// A one-minute exam loaded through LoadTestActivity; the same intent opens two screens
		// below.
		Intent intent = load(LoadTestActivity.class, exam("1"));
		ExamActivity exam = Robolectric.buildActivity(ExamActivity.class, intent).setup().get();
		// 62 s passes the 60 s limit and brings up the time-out dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
		assertEquals("考试时间到，请下次把握好考试时间！", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn).performClick();
		assertTrue(exam.isFinishing());

		ExamActivity again = Robolectric.buildActivity(ExamActivity.class, intent).setup().get();
		// The complete button finishes the exam and opens CompleteAllActivity.
		find(again, "完成").performClick();
		assertTrue(again.isFinishing());
		CompleteAllActivity complete = Robolectric.buildActivity(CompleteAllActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
		find(complete, "返回").performClick();
		assertTrue(complete.isFinishing());
	}

	/** The formal exam's extras as the course player passes them to the bank loader. */
	private static Intent exam(String testTime) {
		// The two question ids make the exam count run 1/2, then 2/2.
		return new Intent().putExtra("type", 1).putExtra("personId", "101").putExtra("testTime", testTime)
				.putExtra("testpaperId", "TP1").putExtra("personPlanId", "P1").putExtra("examIdList", "[6,7]");
	}
}
