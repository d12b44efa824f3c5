/*
 * Drives MPlayerActivity under Robolectric against the test server that ServerRule runs. The tests
 * cover the course tree, progress records, catalogue replay, the chapter test and formal exam, the
 * face check and a refused plan. Each test opens the player through open, usually passes the face
 * check with faceChecked, then moves the main looper's clock with idleFor so that the shadow
 * player plays. The player's statics outlive a test, and plan() reads what the player recorded on
 * the server.
 */
package com.quanotia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milelio.jsjp.R;
import com.quanotia.application.ApplicationContext;
import com.quanotia.media.MPlayerActivity;
import com.quanotia.testing.ServerRule;
import com.quanotia.utils.HttpUtils;

import org.json.JSONObject;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CoursePlayerTest {
	@Rule
	public ServerRule rule = new ServerRule();

	ActivityController<MPlayerActivity> controller;
	MPlayerActivity player;

	/** The plan P1 as the home screen's show_video opens it, its videos 5 s long. */
	private void open(String planId, int chapterId) throws Exception {
		MPlayerActivity.fromActivity = ""; // no screen has reported back to a player yet
		rule.login("xueyuan01", "123456");
		for (String video : new String[] { "/files/video1.mp4", "/files/video2.mp4" }) {
			// Registers each video URL with a 5000 ms duration and no preparation delay, so the
			// shadow player can prepare it and the player shows 00:00:05.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HttpUtils.serverIP + video), new ShadowMediaPlayer.MediaInfo(5000, 0));
		}
		Intent intent = new Intent(ApplicationContext.mContext, MPlayerActivity.class).putExtra("videoTitle", "")
				.putExtra("courseName", "").putExtra("personPlanId", planId).putExtra("notes", "交通法规与安全驾驶的基础课程")
				.putExtra("planName", "科目一 道路交通安全法规").putExtra("chapterId", chapterId).putExtra("faceTime", 0)
				.putExtra("isFace", 0).putExtra("lastPlanCode", 0);
		// setup runs create, start and resume, so the courseTree request has been sent by the time
		// open returns.
		controller = Robolectric.buildActivity(MPlayerActivity.class, intent).setup();
		player = controller.get();
	}

	/** The first video is ready and waits for the face check; a good check lets it play. */
	private void faceChecked() {
		// Once the video is ready, goOn runs with isShowFace still set and opens the camera screen
		// instead of playing.
		ServerRule.waitFor(() -> !player.waitLoading);
		assertEquals(MyCameraActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		// Does what a passed check does; the resume then reaches goOn, which starts the loaded
		// video.
		MPlayerActivity.isShowFace = false;
		controller.pause().resume();
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private JSONObject plan() {
		// The first plan in the server's data, where checkPlanNode's records show up.
		return rule.server.data.optJSONArray("plans").optJSONObject(0);
	}

	/** Plays on for the given milliseconds of the clock. */
	private void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void opensTheTreeAndPlaysTheFirstNode() throws Exception {
		// chapterId 0 matches no node, so current_sn starts at 0 and next picks sn 1.
		open("P1", 0);
		faceChecked();
		assertEquals(5, MPlayerActivity.current_logue.length());
		assertEquals(1, MPlayerActivity.current_sn);
		assertEquals("第一节 申领条件", text(R.id.courseName));
		assertEquals("交通法规与安全驾驶的基础课程", text(R.id.brief_text));
		assertEquals("00:00:05", text(R.id.all_distance));
		LinearLayout catalogue = (LinearLayout) player.findViewById(R.id.catalauge_layout);
		assertEquals(5, catalogue.getChildCount());
		// Row 2 is the third-level node with sn 1, the one being learned, so its play button
		// shows.
		assertEquals(View.VISIBLE, catalogue.getChildAt(2).findViewById(R.id.play_btn).getVisibility());
		// 2.1 s of clock plays two whole seconds of the video.
		idleFor(2100);
		assertEquals("00:00:02", text(R.id.current_distance));
	}

	@Test
	public void videoEndRecordsProgressAndMovesOn() throws Exception {
		open("P1", 0);
		// The home screen is opened as well, to check that it shows the recorded progress.
		ActivityController<IndexActivity> home = Robolectric.buildActivity(IndexActivity.class).setup();
		LinearLayout plans = home.get().findViewById(R.id.mycourse_layout);
		ServerRule.waitFor(() -> plans.getChildCount() == 2);
		faceChecked();
		// Just past the 5 s video, so the completion listener records sn 1 and the reply moves on
		// to sn 2.
		idleFor(5100);
		ServerRule.waitFor(() -> MPlayerActivity.current_sn == 2 && !player.waitLoading);
		assertEquals("第二节 考试内容", text(R.id.courseName));
		// After the record, the server's plan holds 40 study hours, lastChapterId 4 and the course
		// name.
		assertEquals(40, plan().optInt("nowStudyTime"));
		assertEquals(4, plan().optInt("lastChapterId"));
		assertEquals("道路交通安全法律法规", plan().getString("lastCourseName"));
		// After the resume the home screen shows the new hours.
		home.pause().resume();
		ServerRule.waitFor(() -> ((TextView) plans.getChildAt(0).findViewById(R.id.studyHour)).getText().toString().equals("当前学时：40学时"));
	}

	@Test
	public void catalogueReplaysALearnedNode() throws Exception {
		// Chapter id 4 is the node with sn 2, so sn 1 is already learned and has a replay button.
		open("P1", 4);
		faceChecked();
		LinearLayout catalogue = (LinearLayout) player.findViewById(R.id.catalauge_layout);
		// Row 1 is a second-level row; its click opens the sub-catalogue for node id 2.
		catalogue.getChildAt(1).performClick();
		Intent more = shadowOf(player).getNextStartedActivity();
		assertEquals(2, more.getIntExtra("id", 0));
		CatalogueMoreActivity moreActivity = Robolectric.buildActivity(CatalogueMoreActivity.class, more).setup().get();
		LinearLayout rows = (LinearLayout) moreActivity.findViewById(R.id.catalogue_more_layout);
		assertEquals(3, rows.getChildCount());
		assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.play_btn).getVisibility());
		// The learned node's replay button closes the sub-catalogue, and the player's next resume
		// plays that node.
		rows.getChildAt(0).findViewById(R.id.third_catalogue_btn).performClick();
		assertTrue(moreActivity.isFinishing());

		controller.pause().resume();
		ServerRule.waitFor(() -> !player.waitLoading);
		assertEquals("第一节 申领条件", text(R.id.courseName));
		// The replay ends with its sn below current_sn, so the player returns to sn 2 without
		// recording, and the study time stays 0.
		idleFor(5100);
		ServerRule.waitFor(() -> !player.waitLoading);
		assertEquals("第二节 考试内容", text(R.id.courseName));
		assertEquals(2, MPlayerActivity.current_sn);
		assertEquals(0, plan().optInt("nowStudyTime"));
	}

	@Test
	public void chapterTestFailsThenPasses() throws Exception {
		// The plan is set as if both videos were learned (80 hours).
		plan().put("lastChapterId", 5).put("nowStudyTime", 80);
		open("P1", 5);
		// chapterId 5 gives current_sn 2, and next lands on sn 3, whose ware opens the chapter
		// test.
		ServerRule.waitFor(() -> MPlayerActivity.current_sn == 3);
		Intent test = shadowOf(player).getNextStartedActivity();
		assertEquals(MediaLoadTestActivity.class.getName(), test.getComponent().getClassName());
		assertEquals(2, test.getIntExtra("type", 0));
		assertEquals("test|1,2,3", test.getStringExtra("ware"));
		assertEquals("第一章 章节测试", test.getStringExtra("test_title"));

		// A failing score, as the test screen would leave it; the resume finds testing set and no
		// pass report.
		MPlayerActivity.testResut = 33;
		controller.pause().resume();
		assertEquals("测试未通过（33分），请重新测试", ShadowToast.getTextOfLatestToast());
		// With a test node and nothing playing, play_pause reopens the test.
		player.play_pause(null);
		assertEquals(MediaLoadTestActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

		// A pass report: the resume records the node, which brings the server's total to 120
		// hours.
		MPlayerActivity.fromActivity = "TestActivity:true";
		controller.pause().resume();
		ServerRule.waitFor(() -> plan().optInt("nowStudyTime") == 120);
		// onResume cleared the report, so it is handled only once.
		assertEquals("", MPlayerActivity.fromActivity);

		// the chapter test was the last node: the formal exam's paper comes next
		ServerRule.waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
		Intent exam = shadowOf(player).getNextStartedActivity();
		assertEquals(MediaLoadTestActivity.class.getName(), exam.getComponent().getClassName());
		assertEquals(1, exam.getIntExtra("type", 0));
		// The extras come from the server's startTestPaper reply: 30 minutes, five question ids
		// and the paper id it stored, with the stored user id as personId.
		assertEquals("30", exam.getStringExtra("testTime"));
		assertEquals("P1", exam.getStringExtra("personPlanId"));
		assertEquals("101", exam.getStringExtra("personId"));
		assertEquals(5, new JSONArray(exam.getStringExtra("examIdList")).length());
		assertEquals(exam.getStringExtra("testpaperId"), rule.server.data.getJSONArray("testpapers").getJSONObject(0).getString("testpaperId"));
	}

	@Test
	public void formalExamMarksThePlanDone() throws Exception {
		plan().put("lastChapterId", 5).put("nowStudyTime", 80);
		open("P1", 5);
		ServerRule.waitFor(() -> MPlayerActivity.current_sn == 3);
		// A finished exam is reported while only 80 hours are recorded, so the server refuses with
		// its errorMessage and the plan stays unfinished.
		MPlayerActivity.fromActivity = "ExamActivity:true";
		controller.pause().resume();
		ServerRule.waitFor(() -> "课程尚未学完".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, plan().optInt("lastPlanCode"));

		// With 120 hours, the same report sets lastPlanCode to 1.
		plan().put("nowStudyTime", 120);
		MPlayerActivity.fromActivity = "ExamActivity:true";
		controller.pause().resume();
		ServerRule.waitFor(() -> plan().optInt("lastPlanCode") == 1);
	}

	/** Takes the photo as take_photo does, then waits for the retry that a failure offers. */
	private static void retryOffered(MyCameraActivity camera, byte[] photo) {
		// Mirrors take_photo: the retry dialog closes and the progress dialog shows before the
		// JPEG callback runs.
		camera.retryDialog.dismiss();
		camera.progressDialog.show();
		camera.jpeg.onPictureTaken(photo, null);
		// A failure hides the progress dialog and offers the retry dialog again.
		ServerRule.waitFor(() -> camera.retryDialog.isShowing());
		assertTrue(!camera.progressDialog.isShowing());
	}

	@Test
	public void faceCheckFailsOnAnEmptyPhotoAndPassesOnAPhoto() throws Exception {
		open("P1", 0);
		// The loaded video has opened the camera screen, which carries the plan id.
		ServerRule.waitFor(() -> !player.waitLoading);
		Intent face = shadowOf(player).getNextStartedActivity();
		assertEquals("P1", face.getStringExtra("personPlanId"));
		MyCameraActivity camera = Robolectric.buildActivity(MyCameraActivity.class, face).setup().get();

		new File(camera.filePath).getParentFile().mkdirs();
		// An empty photo file makes faceVerify show the notice and a dialog, and isShowFace stays
		// set.
		new FileOutputStream(camera.filePath).close();
		camera.faceVerify();
		ServerRule.waitFor(() -> "没有拍到照片，请重新拍照".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(MPlayerActivity.isShowFace);

		// a photo that cannot be written, then a session that the server no longer knows: each offers a retry
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		new File(camera.filePath).mkdirs(); // a folder stands where the photo goes
		retryOffered(camera, photo.toByteArray());
		new File(camera.filePath).delete();
		// The next attempt finds that the server no longer has the session.
		ServerRule.dropSession();
		retryOffered(camera, photo.toByteArray());

		// After a new login the photo is accepted: the camera screen finishes and clears
		// isShowFace.
		rule.login("xueyuan01", "123456");
		camera.jpeg.onPictureTaken(photo.toByteArray(), null);
		ServerRule.waitFor(() -> camera.isFinishing());
		assertTrue(!MPlayerActivity.isShowFace);
		assertTrue(camera.filePath.startsWith(camera.getFilesDir().getPath())); // the photo stays private
		assertTrue(!new File(camera.filePath).exists()); // and is gone once sent
		// Back in the player, the resume starts the loaded video, and one second of it plays.
		controller.pause().resume();
		idleFor(1100);
		assertEquals("00:00:01", text(R.id.current_distance));
	}

	@Test
	public void anotherLearnersPlanIsRefused() throws Exception {
		// P3 belongs to another learner, so courseTree's errorMessage shows as a toast; next never
		// runs and no node name appears.
		open("P3", 0);
		ServerRule.waitFor(() -> "没有此学习计划".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(R.id.courseName));
	}
}
