/*
 * Drives the home screen under Robolectric against the server that ServerRule provides. Each test
 * logs a learner in through the rule, builds IndexActivity, waits for the server-fed plan and
 * category lists to fill, then clicks buttons and checks the Intent each click starts. The static
 * click and screen helpers are shared with other tests, so their contracts matter. click reads the
 * next started screen from the shadow's queue. screen reduces a component to its bare class name
 * so tests compare screens without packages.
 */
package com.quanotia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milelio.jsjp.R;
import com.milelio.jsjp.wxapi.WXEntryActivity;
import com.quanotia.media.MPlayerActivity;
import com.quanotia.testing.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {
	@Rule
	public ServerRule rule = new ServerRule();

	/** Clicks the view showing the text and returns the screen that the click started. */
	static Intent click(Activity activity, String text) {
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case, so
		// a label that also appears inside a longer one may be found first. Only the first match
		// is clicked, and a text that is not shown makes get(0) throw.
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so each click's
		// result is read once, and it is null when the click started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * For views with no text or with a text that is not unique, such as the head image or a button
	 * inside one list row.
	 */
	static Intent click(Activity activity, View view) {
		view.performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	static String screen(Intent intent) {
		// The greedy .* eats up to the last dot, so ".activity.LoadTestActivity" or a full class
		// name both become "LoadTestActivity".
		return intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
	}

	@Test
	public void homeShowsTheLearnersPlansAndCategoriesAndItsButtonsOpenTheirScreens() throws Exception {
		// The login comes before the activity is built so that the home screen's requests carry
		// this learner's session.
		rule.login("xueyuan01", "123456");
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
		LinearLayout plans = home.findViewById(R.id.mycourse_layout), catypes = home.findViewById(R.id.exercise_course);
		// The lists fill from asynchronous server replies, and the static IndexActivity.version is
		// set by the home screen's bank check. The test waits for two rows in each list and
		// version "1" before asserting anything.
		ServerRule.waitFor(() -> plans.getChildCount() == 2 && catypes.getChildCount() == 2 && IndexActivity.version.equals("1"));
		assertEquals("张三", ((TextView) home.findViewById(R.id.username)).getText().toString());
		// Index 1 is the second plan row; its texts come from the rule's server data for
		// xueyuan01.
		assertEquals("继续教育 安全驾驶", ((TextView) plans.getChildAt(1).findViewById(R.id.className)).getText().toString());
		assertEquals("当前学时：30学时", ((TextView) plans.getChildAt(1).findViewById(R.id.studyHour)).getText().toString());
		assertEquals("科目四", ((TextView) catypes.getChildAt(1).findViewById(R.id.catype_name)).getText().toString());

		// The class button of plan P2 opens the player with that plan's id and its faceTime and
		// isFace values.
		Intent video = click(home, plans.getChildAt(1).findViewById(R.id.class_btn));
		assertEquals(MPlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("P2", video.getStringExtra("personPlanId"));
		assertEquals(2, video.getIntExtra("faceTime", 0));
		assertEquals(1, video.getIntExtra("isFace", 0));
		// The shunxu button of the second category goes through LoadTestActivity with catypeId 4
		// and type 4, while suiji of the first category gives type 3.
		Intent exercise = click(home, catypes.getChildAt(1).findViewById(R.id.shunxu));
		assertEquals("LoadTestActivity", screen(exercise));
		assertEquals(4, exercise.getIntExtra("catypeId", 0));
		assertEquals(4, exercise.getIntExtra("type", 0));
		assertEquals(3, click(home, catypes.getChildAt(0).findViewById(R.id.suiji)).getIntExtra("type", 0));
		// Tapping the category name itself opens ExerciseActivity directly, not through the
		// loader.
		assertEquals("ExerciseActivity", screen(click(home, catypes.getChildAt(0).findViewById(R.id.catype_name))));
		assertEquals("QuestionActivity", screen(click(home, "我要提问")));
		assertEquals("学车贴士", click(home, "学车贴士").getStringExtra("title"));
		assertEquals("1", click(home, "课程交流").getStringExtra("typeId"));
		Intent other = click(home, "其他问题");
		assertEquals("ExchangeActivity", screen(other));
		assertEquals("2", other.getStringExtra("typeId"));
		assertEquals("QuestionActivity", screen(click(home, "更多问答")));
		assertEquals("ClassActivity", screen(click(home, "更多课程")));
		assertEquals("SettingActivity", screen(click(home, "设置")));
		// The head image has no text, so the view overload of click is used.
		assertEquals("PersonalActivity", screen(click(home, home.findViewById(R.id.index_head))));
		ViewPager ads = home.findViewById(R.id.ad_images);
		// Ad images arrive after the lists, so a second wait covers the pager holding one page
		// with a loaded drawable. Its click then opens the ad link as the intent's data.
		ServerRule.waitFor(() -> ads.getChildCount() == 1 && ((ImageView) ads.getChildAt(0)).getDrawable() != null);
		assertEquals("http://www.example.com/jsjp", click(home, ads.getChildAt(0)).getDataString());
	}

	@Test
	public void callAndExitDialogs() throws Exception {
		rule.login("xueyuan01", "123456");
		ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class).setup();
		IndexActivity home = controller.get();
		// Tapping 在线练习 must hide the category list; whatever the click started is not checked
		// here.
		click(home, "在线练习");
		assertEquals(View.GONE, home.findViewById(R.id.exercise_course).getVisibility());
		click(home, "客服");
		// getLatestDialog returns the dialog shown most recently, so it is read right after the
		// click that opened it.
		Dialog call = ShadowDialog.getLatestDialog();
		assertEquals("客服电话：400-0000-000", ((TextView) call.findViewById(R.id.content)).getText().toString());
		// Confirming dials the number shown with its dashes removed.
		Intent dial = click(home, call.findViewById(R.id.sure_btn));
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
		// Back on the home screen asks for confirmation in a dialog instead of finishing at once.
		home.onBackPressed();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals("退出安驾汇", ((TextView) exit.findViewById(R.id.content)).getText().toString());
		exit.findViewById(R.id.sure_btn).performClick();
		assertTrue(home.isFinishing());
		// The controller is driven through pause, stop and destroy before the handler is checked
		// for pending message 1.
		controller.pause().stop().destroy();
		assertFalse(home.lHandler.hasMessages(1)); // the ad rotation stops with the screen
	}

	@Test
	public void moreCoursesListsThePlansAndOpensThemAsHomeDoes() throws Exception {
		// A second account whose single plan the more-courses screen lists.
		rule.login("xueyuan02", "654321");
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// ClassActivity is built from the intent that the home screen's 更多课程 click started, so it
		// gets the same extras a user would.
		ClassActivity more = Robolectric.buildActivity(ClassActivity.class, click(home, "更多课程")).setup().get();
		LinearLayout plans = more.findViewById(R.id.mycourse_layout);
		ServerRule.waitFor(() -> plans.getChildCount() == 1);
		assertEquals("目标学时：90学时", ((TextView) plans.getChildAt(0).findViewById(R.id.targetHour)).getText().toString());
		// Here the video image, not a class button, opens the player, and the intent also carries
		// the plan's name and notes.
		Intent video = click(more, plans.getChildAt(0).findViewById(R.id.videoimg));
		assertEquals(MPlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("P3", video.getStringExtra("personPlanId"));
		assertEquals("科目四 安全文明驾驶", video.getStringExtra("planName"));
		assertEquals("安全文明驾驶常识", video.getStringExtra("notes"));
	}

	@Test
	public void weChatCallbackScreenOpensAndCloses() {
		// Built with no extras, the WeChat callback screen is already finishing once setup
		// returns.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
	}
}
