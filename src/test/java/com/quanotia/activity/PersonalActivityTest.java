/*
 * Tests the personal centre, the friend page and the information screen against ServerRule's
 * server; a test may edit rule.server data before it opens a screen. The local waitFor advances
 * the main looper 50 ms on every poll, so messages the screens post with a delay also run. pullUp
 * imitates a finger dragging past the end of a PullToRefreshScrollView to load the next page.
 * Tests read the screens' fields, personal_one for question rows and personal_two for comment
 * rows, instead of looking those views up.
 */
package com.quanotia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.milelio.jsjp.R;
import com.quanotia.application.ApplicationContext;
import com.quanotia.media.MPlayerActivity;
import com.quanotia.testing.ServerRule;
import com.quanotia.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PersonalActivityTest {
	/**
	 * Public so that JUnit applies it; each test logs in through it.
	 */
	@Rule
	public ServerRule rule = new ServerRule();

	/** The personal centre as IndexActivity.show_person opens it, for xueyuan01, once its lists arrived. */
	private PersonalActivity open() throws Exception {
		// The login comes first so that the screen's requests carry xueyuan01's session. The
		// explicit intent carries no extras.
		rule.login("xueyuan01", "123456");
		PersonalActivity a = Robolectric.buildActivity(PersonalActivity.class,
				new Intent(ApplicationContext.mContext, PersonalActivity.class)).setup().get();
		// Both lists fill from server replies. Without this wait a test would read empty layouts.
		waitFor(() -> a.personal_one.getChildCount() > 0 && a.personal_two.getChildCount() > 0);
		return a;
	}

	/** Waits as ServerRule.waitFor does, letting the screens' delayed messages (50 ms) come due too. */
	private static void waitFor(BooleanSupplier condition) {
		ServerRule.waitFor(() -> {
			// Each poll first lets 50 ms of looper time pass, so messages posted with that delay
			// come due before the condition is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		});
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static Intent next(Activity a, Class<?> expected) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Pulls the page's list up past its end, as a finger does. */
	private static void pullUp(PullToRefreshScrollView page) {
		// Scrolls by the height of the scroll view's only child, so the drag starts at the end of
		// the content.
		page.getRefreshableView().scrollTo(0, page.getRefreshableView().getChildAt(0).getHeight());
		long t = SystemClock.uptimeMillis();
		// The finger goes down mid-height at x 100, moves up by 50, 60 and then 1200 pixels, and
		// lifts at the last point. All events share one timestamp t.
		int y = page.getHeight() / 2;
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, y }, { MotionEvent.ACTION_MOVE, y - 50 },
				{ MotionEvent.ACTION_MOVE, y - 60 }, { MotionEvent.ACTION_MOVE, y - 1200 }, { MotionEvent.ACTION_UP, y - 1200 } }) {
			// MotionEvent.obtain takes down time, event time, action, x, y and meta state.
			page.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		}
	}

	@Test
	public void headerAndHistoryOpenTheCourseAndInformation() throws Exception {
		PersonalActivity a = open();
		// The history panel shows only after the history list arrives, which can be later than the
		// two lists open waits for.
		waitFor(() -> a.findViewById(R.id.history_pannel).getVisibility() == View.VISIBLE);
		assertEquals("张三", text(a, R.id.username));
		assertEquals("顺达驾驶培训学校", text(a, R.id.UserSchool));
		assertEquals("当前课程:科目一 道路交通安全法规", text(a, R.id.persentCourse));
		assertEquals("0学时", text(a, R.id.presentSchedule));
		assertEquals("120学时", text(a, R.id.goalSchedule));
		((ViewGroup) a.findViewById(R.id.history_pannel)).getChildAt(0).performClick();
		// Clicking the panel's first child shows the history list, which holds two courses for
		// this learner.
		assertEquals(View.VISIBLE, a.findViewById(R.id.history_scroll).getVisibility());
		LinearLayout history = a.findViewById(R.id.history_course_layout);
		assertEquals(2, history.getChildCount());
		// The second history course, P2, opens the player with the same extras as the home
		// screen's class button.
		history.getChildAt(1).findViewById(R.id.class_btn).performClick();
		Intent course = next(a, MPlayerActivity.class);
		assertEquals("P2", course.getStringExtra("personPlanId"));
		assertEquals(1, course.getIntExtra("isFace", 0));

		((View) a.findViewById(R.id.person_img).getParent()).performClick();
		// The head image's parent is the clickable view. InformationActivity is built from the
		// intent it started and then loads its fields from the server.
		InformationActivity info = Robolectric.buildActivity(InformationActivity.class, next(a, InformationActivity.class)).setup().get();
		waitFor(() -> text(info, R.id.userName).length() > 0);
		assertEquals("张三", text(info, R.id.userName));
		assertEquals("顺达驾驶培训学校", text(info, R.id.userSchool));
		assertEquals("广东 广州市", text(info, R.id.userRegion));
		assertEquals("13800000101", text(info, R.id.telNum));
		// The opened courses are joined with "、".
		assertEquals("科目一 道路交通安全法规、继续教育 安全驾驶", text(info, R.id.userDredgeCourse));
	}

	@Test
	public void menuOpensSettingsAndQuestionCentre() throws Exception {
		rule.login("xueyuan01", "123456");
		PersonalActivity a = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		// The more button shows the right-hand menu. Choosing an entry hides it again, so it is
		// reopened before the second choice.
		a.findViewById(R.id.person_more).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.llt_personal_right).getVisibility());
		((ViewGroup) a.findViewById(R.id.llt_personal_right)).getChildAt(0).performClick();
		next(a, SettingActivity.class);
		assertEquals(View.GONE, a.findViewById(R.id.llt_personal_right).getVisibility());
		a.findViewById(R.id.person_more).performClick();
		((ViewGroup) a.findViewById(R.id.llt_personal_right)).getChildAt(1).performClick();
		next(a, QuestionActivity.class);
	}

	@Test
	public void myQuestionsArePagedFilteredAndOpenTheirDetails() throws Exception {
		JSONArray questions = rule.server.data.getJSONArray("questions");
		// Ten more questions by the learner, T0 to T9, are timed so they sort after the two
		// existing entries. That makes twelve in all, so a first page of ten leaves two for a
		// pull.
		for (int i = 0; i < 10; i++) {
			questions.put(new JSONObject("{userId:'101',typeId:'2',subTypeId:'1',img:[],focusUserIds:[],reportUserIds:[]}")
					.put("questionId", "T" + i).put("content", "问题" + i).put("time", "2026-10-1" + i + " 08:00"));
		}
		PersonalActivity a = open();
		// Only ten rows show while the count label reports all twelve.
		assertEquals(10, a.personal_one.getChildCount());
		assertEquals("全部问题（12）", text(a, R.id.count));
		View mine = a.personal_one.getChildAt(0);
		assertEquals("我的提问", text(mine, R.id.questionTypeName));
		// The newest entry, Q2, comes first, its time split into the month and day shown.
		assertEquals("11月", text(mine, R.id.month));
		assertEquals("22", text(mine, R.id.day));
		mine.findViewById(R.id.questionName).performClick();
		assertEquals("Q2", next(a, ProblemDetailsActivity.class).getStringExtra("questionId"));
		assertEquals("李四关注了我的提问", text(a.personal_one.getChildAt(1), R.id.questionTypeName));

		// The first pull adds the last two rows, ending with 问题0, the oldest added question. A
		// second pull finds nothing more and only shows a toast.
		pullUp(a.myques_scrollview);
		waitFor(() -> a.personal_one.getChildCount() == 12);
		assertEquals("问题0", text(a.personal_one.getChildAt(11), R.id.questionName));
		pullUp(a.myques_scrollview);
		waitFor(() -> "已是最后一页".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, a.personal_one.getChildCount());

		a.findViewById(R.id.select_ques).performClick();
		((ViewGroup) a.findViewById(R.id.ques_group)).findViewWithTag("2").performClick();
		// The filter tagged "2" (its count label reads 我关注的提问) has no entries for this learner, so
		// the list empties and no_ques shows.
		waitFor(() -> a.no_ques.getVisibility() == View.VISIBLE);
		assertEquals("暂无问题", a.no_ques.getText().toString());
		assertEquals("我关注的提问（0）", text(a, R.id.count));
		assertEquals(0, a.personal_one.getChildCount());
	}

	@Test
	public void myCommentsAreFilteredAndARepliersHeadOpensTheirPage() throws Exception {
		// Adds reply 2 by user 102 to the learner's comment 1 on Q1. An HTML tag is put into Q1's
		// content to check that the row shows the text without markup.
		rule.server.data.getJSONArray("replies").put(new JSONObject("{id:'2',refType:'1',refId:'Q1',revertId:'1',"
				+ "content:'谢谢提醒',img:[],userId:'102',time:'2026-11-21 08:00'}"));
		rule.server.where("questions", "questionId", "Q1").getJSONObject(0).put("content", "夜间会车应当怎样<b>使用</b>灯光？");
		PersonalActivity a = open();
		// Opening the comment tab shows the comment filter and a count of two.
		a.findViewById(R.id.exer_comment).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.select_comment).getVisibility());
		assertEquals("全部评论（2）", text(a, R.id.commentCount));
		View mine = a.personal_two.getChildAt(1);
		assertEquals("我的评论", text(mine, R.id.commentType));
		assertEquals("应当在距对面来车150米以外改用近光灯。", text(mine, R.id.questionName));
		assertEquals("夜间会车应当怎样使用灯光？", text(mine, R.id.message));

		a.findViewById(R.id.select_comment).performClick();
		((ViewGroup) a.findViewById(R.id.comment_group)).findViewWithTag("6").performClick();
		// Filter tag "6" keeps only replies to the learner's comments. Its one row names 李四 and
		// quotes the learner's comment.
		waitFor(() -> a.personal_two.getChildCount() == 1);
		assertEquals("他人回复我的评论（1）", text(a, R.id.commentCount));
		View reply = a.personal_two.getChildAt(0);
		assertEquals("李四回复了我的评论", text(reply, R.id.commentType));
		assertEquals("应当在距对面来车150米以外改用近光灯。", text(reply, R.id.message));
		// The replier's head opens FriendActivity with the replier's user id, 102.
		reply.findViewById(R.id.userImage).performClick();
		assertEquals("102", next(a, FriendActivity.class).getStringExtra("userId"));
	}

	@Test
	public void aFollowersHeadOpensTheirPageWithQuestionsPhotosAndEmptyComments() throws Exception {
		PersonalActivity a = open();
		// Row 1 of the questions is another learner's 关注 entry, and that learner's head opens
		// their page.
		a.personal_one.getChildAt(1).findViewById(R.id.userImage).performClick();
		FriendActivity f = Robolectric.buildActivity(FriendActivity.class, next(a, FriendActivity.class)).setup().get();
		waitFor(() -> text(f, R.id.username).length() > 0 && f.personal_one.getChildCount() > 0);
		assertEquals("李四", text(f, R.id.username));
		assertEquals("通衢驾驶培训学校", text(f, R.id.UserSchool));
		assertEquals("他关注的提问", text(f.personal_one.getChildAt(0), R.id.questionTypeName));
		View asked = f.personal_one.getChildAt(f.personal_one.getChildCount() - 1); // his oldest question, with a photo
		assertEquals("他的提问", text(asked, R.id.questionTypeName));
		assertEquals("夜间会车应当怎样使用灯光？", text(asked, R.id.questionName));
		((ViewGroup) asked.findViewById(R.id.images)).getChildAt(0).performClick();
		// Tapping the first thumbnail opens PhotoActivity with the photo's full URL built on
		// serverIP.
		Intent photo = next(f, PhotoActivity.class);
		assertEquals(Arrays.asList(HttpUtils.serverIP + "/files/photo1.png"), photo.getStringArrayListExtra("urls"));
		// This learner has no comments, so the comment tab shows its empty text.
		f.findViewById(R.id.exer_comment).performClick();
		assertEquals(View.VISIBLE, f.no_comment.getVisibility());
		assertEquals("暂无评论", f.no_comment.getText().toString());
	}

	@Test
	public void aLearnersPageLoadsTheNextPageOfTheirCommentsOnAPullUp() throws Exception {
		JSONArray replies = rule.server.data.getJSONArray("replies");
		// Eleven comments by user 102 on Q1, one more than a page of ten, so one pull must load
		// exactly one row. The i % 10 keeps the time string well formed at i = 10, which then
		// shares C0's time.
		for (int i = 0; i < 11; i++) {
			replies.put(new JSONObject("{refType:'1',refId:'Q1',revertId:'',img:[],userId:'102'}").put("id", "C" + i)
					.put("content", "评论" + i).put("time", "2026-10-1" + (i % 10) + " 08:00"));
		}
		rule.login("xueyuan01", "123456");
		// Opened directly with userId 102, the extra a head click passes.
		FriendActivity f = Robolectric.buildActivity(FriendActivity.class,
				new Intent(ApplicationContext.mContext, FriendActivity.class).putExtra("userId", "102")).setup().get();
		f.findViewById(R.id.exer_comment).performClick();
		// Comments load only once their tab is opened, and the first page holds ten.
		waitFor(() -> f.personal_two.getChildCount() == 10);
		pullUp(f.mycomment_scrollview);
		waitFor(() -> f.personal_two.getChildCount() == 11);
	}

	@Test
	public void noHistoryAndUnknownLearnerAreReported() throws Exception {
		// An empty plan list leaves the learner with no current or past course.
		rule.server.data.put("plans", new JSONArray());
		PersonalActivity a = open();
		// The empty history is reported by a toast and by the no_history text, and the history
		// panel stays hidden.
		waitFor(() -> "暂无历史课程".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("暂无历史课程", a.no_history.getText().toString());
		assertEquals("当前课程:暂无", text(a, R.id.persentCourse));
		assertEquals(View.GONE, a.findViewById(R.id.history_pannel).getVisibility());

		FriendActivity f = Robolectric.buildActivity(FriendActivity.class,
				new Intent(ApplicationContext.mContext, FriendActivity.class).putExtra("userId", "999")).setup().get();
		// User 999 is absent from the server data, so the page reports it in no_ques and in a
		// toast.
		waitFor(() -> f.no_ques.getVisibility() == View.VISIBLE);
		assertEquals("该学员不存在", f.no_ques.getText().toString());
		assertEquals("该学员不存在", ShadowToast.getTextOfLatestToast());
	}
}
