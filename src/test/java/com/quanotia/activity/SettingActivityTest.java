/*
 * Checks the settings screen and the password, feedback and version screens it opens, against the
 * server that ServerRule starts. Screens are reached by clicking labelled views through
 * IndexActivityTest's click, whose returned intent builds the next activity; screen names the
 * class an intent targets. Input errors are checked as the text of the latest dialog, and refusals
 * from the server as toasts. Only the tests that go through open log in.
 */
package com.quanotia.activity;

import static com.quanotia.activity.IndexActivityTest.click;
import static com.quanotia.activity.IndexActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.milelio.jsjp.R;
import com.quanotia.testing.ServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	@Rule
	public ServerRule rule = new ServerRule();

	/** Logs in, opens the settings from the home screen and from there the screen behind the entry. */
	private <T extends Activity> T open(Class<T> type, String entry) throws Exception {
		rule.login("xueyuan01", "123456");
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, click(home, "设置")).setup().get();
		return Robolectric.buildActivity(type, click(setting, entry)).setup().get();
	}

	private static String alert() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void settingsOpenTheirScreensAndAskBeforeLoggingOut() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("ModifyPassActivity", screen(click(setting, "修改密码")));
		assertEquals("FeedbackActivity", screen(click(setting, "意见反馈")));
		assertEquals("VersionActivity", screen(click(setting, "版本更新")));
		// Logging out only asks first. Confirming closes the dialog, opens the login screen,
		// finishes settings and removes userId from the jsjp_info prefs.
		click(setting, "退出登录");
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("是否退出登录", alert());
		assertEquals(Gravity.CENTER, ((TextView) ask.findViewById(R.id.content)).getGravity());
		ask.findViewById(R.id.sure_btn).performClick();
		assertFalse(ask.isShowing());
		assertEquals("LoginActivity", screen(shadowOf(setting).getNextStartedActivity()));
		assertTrue(setting.isFinishing());
		assertEquals(null, setting.getSharedPreferences("jsjp_info", Context.MODE_PRIVATE).getString("userId", null));
	}

	@Test
	public void changingThePasswordChecksItsInputAndTheOldPassword() throws Exception {
		ModifyPassActivity modify = open(ModifyPassActivity.class, "修改密码");
		// The checks run in order: an empty old password first, then a new password of 6 to 20
		// characters ("abc" has 3), then a mismatched confirmation. Each input is corrected in
		// turn so that the next check is reached.
		click(modify, "确认修改");
		assertEquals("原密码不能为空", alert());
		type(modify, R.id.oldPassWord, "123456");
		type(modify, R.id.newPassWord, "abc");
		click(modify, "确认修改");
		assertEquals("新密码由6-20位字符组成", alert());
		type(modify, R.id.newPassWord, "abcdef");
		type(modify, R.id.ensure_pass, "abcdeg");
		click(modify, "确认修改");
		assertEquals("两次密码不同，请重新确认", alert());
		// A wrong old password passes every local check and reaches the server, which refuses it
		// with a toast and leaves the screen open.
		type(modify, R.id.oldPassWord, "654321");
		type(modify, R.id.ensure_pass, "abcdef");
		click(modify, "确认修改");
		ServerRule.waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(modify.isFinishing());
	}

	@Test
	public void changedPasswordWorksAtTheNextLogin() throws Exception {
		ModifyPassActivity modify = open(ModifyPassActivity.class, "修改密码");
		type(modify, R.id.oldPassWord, "123456");
		// "abc_123" has 7 characters, inside the 6 to 20 range.
		type(modify, R.id.newPassWord, "abc_123");
		type(modify, R.id.ensure_pass, "abc_123");
		click(modify, "确认修改");
		ServerRule.waitFor(modify::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// login asserts result 1000, so this step fails unless the server kept the new password.
		rule.login("xueyuan01", "abc_123");
	}

	@Test
	public void feedbackChecksItsInputAndReachesTheServer() throws Exception {
		FeedbackActivity feedback = open(FeedbackActivity.class, "意见反馈");
		click(feedback, "提交");
		assertEquals("请输入内容后再发表", alert());
		type(feedback, R.id.userMessage, "视频偶尔卡顿");
		// Seven digits are rejected, and the eleven digits set next pass.
		type(feedback, R.id.userTel, "1380013");
		click(feedback, "提交");
		assertEquals("请输入11位手机号", alert());
		type(feedback, R.id.userTel, "13800138000");
		click(feedback, "提交");
		ServerRule.waitFor(feedback::isFinishing);
		assertEquals("意见反馈提交成功", ShadowToast.getTextOfLatestToast());
		// The server stores the message with the logged-in learner's id, 101, beside the message
		// and phone number.
		JSONObject kept = rule.server.data.getJSONArray("feedback").getJSONObject(0);
		assertEquals("101 视频偶尔卡顿 13800138000", kept.getString("userId") + " " + kept.getString("userMessage") + " " + kept.getString("userTel"));
	}

	@Test
	public void newerVersionOffersTheUpdateAndItsDownloadEndsInTheInstaller() throws Exception {
		VersionActivity version = open(VersionActivity.class, "版本更新");
		assertEquals("版本号：V1.0.0", ((TextView) version.findViewById(R.id.versionText)).getText().toString());
		// The update dialog appears only after the server reports a version. Confirming downloads
		// the file and then starts an ACTION_VIEW intent with the package MIME type on the saved
		// path.
		ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog update = ShadowDialog.getLatestDialog();
		update.findViewById(R.id.sure_btn).performClick();
		ServerRule.waitFor(() -> !update.isShowing());
		Intent install = shadowOf(version).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getDataString().endsWith("/jsjp/jsjp.apk"));
	}
}
