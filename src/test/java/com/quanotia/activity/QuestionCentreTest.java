/*
 * Drives the question centre screens end to end against the server that ServerRule starts, with a
 * learner logged in before each test. Each activity is built with Robolectric, and a screen
 * reached from another is followed by building it from the intent the previous one recorded.
 * Server replies arrive asynchronously, so assertions on them wait through waitFor, which runs the
 * main looper until a condition holds. The expected counts and texts come from the server's data.
 * Some steps depend on state that outlives one activity, such as ExchangeActivity.current_ques and
 * the JSON objects that views carry as tags.
 */
package com.quanotia.activity;

import static com.quanotia.testing.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.milelio.jsjp.R;
import com.quanotia.photo.photoview.HackyViewPager;
import com.quanotia.testing.ServerRule;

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

import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class QuestionCentreTest {
	@Rule
	public ServerRule rule = new ServerRule();

	@Before
	public void login() throws Exception {
		rule.login("xueyuan01", "123456");
	}

	/**
	 * getNextStartedActivity takes the oldest intent the activity has recorded. Each call
	 * therefore consumes one started screen, and checks must follow the order of the clicks.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the most recently shown dialog of any activity, so it has to run right after the
	 * action that opens the dialog.
	 */
	private static String dialogText() {
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.content);
	}

	/** What releasing a pull up does: the view's refresh listener runs. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void pullUp(View view) throws Exception {
		// A pull gesture can't be simulated, so the library's private listener field is read
		// directly. If that field were renamed, getDeclaredField would throw NoSuchFieldException.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener) listener.get(view)).onRefresh((PullToRefreshBase) view);
	}

	/**
	 * Builds the board screen with the same title and typeId extras a board click passes. It
	 * returns only once the list holds an item, so typeId must have questions on the server.
	 */
	private static ExchangeActivity exchange(String typeId) {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ExchangeActivity.class);
		ExchangeActivity exchange = Robolectric.buildActivity(ExchangeActivity.class,
				intent.putExtra("title", "课程交流").putExtra("typeId", typeId)).setup().get();
		waitFor(() -> exchange.adapter.getCount() > 0);
		return exchange;
	}

	@Test
	public void boardsLeadToTipsExchangeAndAsking() {
		QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class).setup().get();
		ViewGroup boards = (ViewGroup) question.findViewById(R.id.boardInfo_layout);
		// Child 0 opens the tips, child 1 is the course exchange board, and child 2 passes typeId
		// "2".
		waitFor(() -> boards.getChildCount() == 3);
		assertEquals("课程交流", text(boards.getChildAt(1), R.id.typeName));
		assertEquals("回答总数：1", text(boards.getChildAt(1), R.id.count));
		boards.getChildAt(0).performClick();
		assertEquals(TipsActivity.class.getName(), shadowOf(question).getNextStartedActivity().getComponent().getClassName());
		boards.getChildAt(2).performClick();
		assertEquals("2", shadowOf(question).getNextStartedActivity().getStringExtra("typeId"));
		question.ask_problem(null);
		QuesTypeActivity type = next(question, QuesTypeActivity.class);
		// Each question type's view is tagged with its typeId, and tag "2" is the type whose name
		// ProblemActivity then shows.
		type.getWindow().getDecorView().findViewWithTag("2").performClick();
		ProblemActivity problem = next(type, ProblemActivity.class);
		assertEquals("其他问题", text(problem.getWindow().getDecorView(), R.id.problem_type_text));
	}

	@Test
	public void tipsFocusReportReplyMoreAndCall() throws Exception {
		TipsActivity tips = Robolectric.buildActivity(TipsActivity.class).setup().get();
		ViewGroup list = (ViewGroup) tips.findViewById(R.id.tip_list);
		waitFor(() -> list.getChildCount() == 2);
		// The list's first child is the official tips block. The question item used below is the
		// first entry of the second child's tip_childs.
		View official = list.getChildAt(0), item = ((ViewGroup) list.getChildAt(1).findViewById(R.id.tip_childs)).getChildAt(0);
		assertEquals("[官方]学习帮助", text(official, R.id.tip_title));
		assertTrue(text(official, R.id.questionResult).contains("继续学习"));
		item.findViewById(R.id.focus).performClick();
		waitFor(() -> text(item, R.id.questionFocus).equals("已关注(1)"));
		item.findViewById(R.id.report).performClick();
		waitFor(() -> text(item, R.id.report_num).equals("已举报"));
		// The report is kept on the server, where the question's reportUserIds gain the logged-in
		// learner's id 101.
		assertTrue(rule.server.where("questions", "questionId", "Q4").getJSONObject(0).getJSONArray("reportUserIds").toString().contains("101"));

		item.findViewById(R.id.reply).performClick();
		ReplyActivity reply = next(tips, ReplyActivity.class);
		((EditText) reply.findViewById(R.id.reply_content)).setText("清理缓存后再试");
		reply.do_reply(null);
		waitFor(reply::isFinishing);
		// The reply count on the item in TipsActivity changes once ReplyActivity finishes, without
		// rebuilding the list.
		assertEquals("回复(1)", text(item, R.id.questionReply));

		official.findViewById(R.id.app_tips_more).performClick();
		Intent more = shadowOf(tips).getNextStartedActivity();
		assertEquals("01", more.getStringExtra("subTypeId"));
		assertEquals("学习帮助", more.getStringExtra("title"));
		pullUp(tips.findViewById(R.id.tip_scrollview));
		waitFor(() -> "加载完成没有更多问题".equals(ShadowToast.getTextOfLatestToast()));
		// With the session cookie cleared, the server no longer knows the session.
		ServerRule.dropSession();
		PullToRefreshScrollView scroll = tips.findViewById(R.id.tip_scrollview);
		scroll.setRefreshing(false); // a pull whose answer cannot be read still ends
		pullUp(scroll);
		waitFor(() -> !scroll.isRefreshing());

		// Calling first asks for confirmation, and only the sure button starts the dial intent.
		tips.do_call(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn).performClick();
		assertEquals(Uri.parse("tel:4001234567"), shadowOf(tips).getNextStartedActivity().getData());
	}

	@Test
	public void exchangeFocusPagingAndPhotos() throws Exception {
		ExchangeActivity exchange = exchange("1");
		// Board "1" holds two questions, and the first adapter position is the one with one
		// follower.
		assertEquals(2, exchange.adapter.getCount());
		View q2 = exchange.adapter.getView(0, null, null);
		assertEquals("关注(1)", text(q2, R.id.questionFocus));
		q2.findViewById(R.id.focus).performClick();
		// The focus button's tag is the question's JSON object, which the click handler updates in
		// place. Waiting on that object works even though getView with a null convertView builds a
		// fresh view each time.
		JSONObject json = (JSONObject) q2.findViewById(R.id.focus).getTag();
		waitFor(() -> json.optInt("questionFocus") == 2);
		assertEquals("已关注(2)", text(exchange.adapter.getView(0, null, null), R.id.questionFocus));
		// A second click toggles the focus back, so the count returns from 2 to 1 and isAttention
		// turns false.
		q2.findViewById(R.id.focus).performClick();
		waitFor(() -> json.optInt("questionFocus") == 1 && !json.optBoolean("isAttention"));

		pullUp(exchange.findViewById(R.id.list_exchange));
		// The same end of the list gives a different toast wording here than in TipsActivity.
		waitFor(() -> "没有更多问题".equals(ShadowToast.getTextOfLatestToast()));

		View q1 = exchange.adapter.getView(1, null, null);
		((ViewGroup) q1.findViewById(R.id.ques_imgs)).getChildAt(0).performClick();
		PhotoActivity photo = next(exchange, PhotoActivity.class);
		assertEquals(1, ((HackyViewPager) photo.findViewById(R.id.vphoto)).getAdapter().getCount());
		// Photo URLs are formed from the server's address and the file path.
		assertEquals(rule.server.url() + "/files/photo1.png", photo.urls.get(0));
	}

	@Test
	public void askQuestionWithPhotoShowsInExchange() throws Exception {
		// Built directly, not through exchange(), because board "2" starts empty and exchange()
		// would wait for an item forever.
		ActivityController<ExchangeActivity> controller = Robolectric.buildActivity(ExchangeActivity.class,
				new Intent().putExtra("title", "其他问题").putExtra("typeId", "2")).setup();
		ExchangeActivity exchange = controller.get();
		waitFor(() -> exchange.findViewById(R.id.no_ques).getVisibility() == View.VISIBLE);
		exchange.show_problem(null);
		ProblemActivity problem = next(exchange, ProblemActivity.class);
		problem.do_ask(null);
		assertEquals("问题内容不能为空", dialogText());
		EditText content = (EditText) problem.findViewById(R.id.problem_content);
		// A char array starts as all '\0', and replacing each one gives 201 characters, one over
		// the 200 limit.
		content.setText(new String(new char[201]).replace('\0', '问'));
		problem.do_ask(null);
		assertEquals("问题内容不能超过200个字符", dialogText());

		problem.findViewById(R.id.add_img_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.take_photo).performClick();
		// The camera is asked to save to EXTRA_OUTPUT. Writing three bytes there stands for the
		// saved picture before RESULT_OK is delivered.
		Intent camera = shadowOf(problem).getNextStartedActivityForResult().intent;
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			out.write(new byte[] { 1, 2, 3 });
		}
		shadowOf(problem).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(2, ((ViewGroup) problem.findViewById(R.id.photos_layout)).getChildCount());
		content.setText("考试预约在哪里办理？");
		problem.do_ask(null);
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && "问题发布成功".equals(dialogText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn).performClick();
		assertTrue(problem.isFinishing());

		// Pausing and resuming makes ExchangeActivity reload its list, so the new question becomes
		// the board's only item.
		controller.pause().resume();
		waitFor(() -> exchange.adapter.getCount() == 1);
		View asked = exchange.adapter.getView(0, null, null);
		assertEquals("考试预约在哪里办理？", text(asked, R.id.questionText));
		assertEquals(View.VISIBLE, asked.findViewById(R.id.ques_imgs).getVisibility());
	}

	@Test
	public void detailsShowRepliesAndReplyingCounts() {
		// The centre stays open so that its board count can be checked again after the reply.
		ActivityController<QuestionActivity> centre = Robolectric.buildActivity(QuestionActivity.class).setup();
		ViewGroup boards = (ViewGroup) centre.get().findViewById(R.id.boardInfo_layout);
		waitFor(() -> boards.getChildCount() == 3);
		ExchangeActivity exchange = exchange("1");
		exchange.adapter.getView(1, null, null).findViewById(R.id.questionText).performClick();
		ActivityController<ProblemDetailsActivity> controller = Robolectric.buildActivity(ProblemDetailsActivity.class,
				shadowOf(exchange).getNextStartedActivity()).setup();
		ProblemDetailsActivity details = controller.get();
		ViewGroup replys = (ViewGroup) details.findViewById(R.id.replys);
		waitFor(() -> replys.getChildCount() == 1);
		assertEquals("李四", text(details.getWindow().getDecorView(), R.id.detail_name));
		assertEquals("张三", text(replys.getChildAt(0), R.id.nickName));

		details.do_reply(null);
		ReplyActivity reply = next(details, ReplyActivity.class);
		reply.do_reply(null);
		assertEquals("回复内容不能为空", dialogText());
		((EditText) reply.findViewById(R.id.reply_content)).setText("谢谢");
		reply.do_reply(null);
		waitFor(reply::isFinishing);
		// current_ques is the question opened in the details screen, and a sent reply raises its
		// questionReply from 1 to 2.
		assertEquals(2, ExchangeActivity.current_ques.optInt("questionReply"));
		controller.pause().resume();
		waitFor(() -> replys.getChildCount() == 2);
		assertEquals("谢谢", text(replys.getChildAt(1), R.id.reply_content));
		// Resuming the centre reloads the board counts, so the course board's total goes from 1 to
		// 2.
		centre.pause().resume();
		waitFor(() -> text(boards.getChildAt(1), R.id.count).equals("回答总数：2"));
	}
}
