/*
 * Walks the login flow across LoginActivity, LoginTypeActivity, ProvinceActivity and CityActivity.
 * It also checks refusals and the forced return to login when the same account signs in from
 * another client. The choices made on the picker screens live in LoginActivity's static fields,
 * which outlive a test, so forgetChoices blanks them before each one. Helpers read list rows
 * through the adapter, read dialog texts, and chain into the next screen by building it from the
 * intent the previous one started, so extras pass as they would on a device.
 */
package com.quanotia.activity;

import static com.quanotia.testing.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.milelio.jsjp.R;
import com.quanotia.testing.ServerRule;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Must be public for JUnit to apply it; it supplies the server, its data and its sessions.
	 */
	@Rule public ServerRule rule = new ServerRule();

	@Before
	public void forgetChoices() {
		// All four fields are static, so a choice made in one test would otherwise reach the next.
		// Blanking them lets the refusal test start with no type and no area.
		LoginActivity.usertype = LoginActivity.typename = LoginActivity.areaName = LoginActivity.areaId = "";
	}

	/** The rows (TextViews) that a list's adapter shows, the nested rows of item_headch included. */
	private static List<TextView> rows(ListView list) {
		List<TextView> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes every row fresh. Any row that is not a TextView is treated
			// as a group row whose child_layout holds only TextViews; anything else fails the
			// cast.
			View row = adapter.getView(i, null, list);
			if (row instanceof TextView) {
				rows.add((TextView) row);
			} else {
				ViewGroup children = row.findViewById(R.id.child_layout);
				for (int j = 0; j < children.getChildCount(); j++) rows.add((TextView) children.getChildAt(j));
			}
		}
		return rows;
	}

	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<>();
		for (TextView row : rows(list)) texts.add(row.getText().toString());
		return texts;
	}

	private static void click(List<TextView> rows, String text) {
		// Every row with that exact text is clicked, not only the first. A text no row has clicks
		// nothing and does not fail.
		for (TextView row : rows) if (row.getText().toString().equals(text)) row.performClick();
	}

	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(R.id.content)).getText().toString();
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The test fails if another class was started, and throws if nothing was started, because
		// intent is then null.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void typeProvinceCityAccountAndPasswordLeadToTheHomeScreen() {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		login.get().findViewById(R.id.train_type).performClick();
		LoginTypeActivity type = next(login.get(), LoginTypeActivity.class);
		type.findViewById(R.id.btn_jspx).performClick();
		// The type chooser finishes itself after the choice. The login screen shows the new type
		// only after pause and resume, which is why the controller is cycled.
		assertTrue(type.isFinishing());
		login.pause().resume();
		assertEquals("驾培初学", ((TextView) login.get().findViewById(R.id.train_type)).getText().toString());

		login.get().findViewById(R.id.userRegion).performClick();
		ProvinceActivity province = next(login.get(), ProvinceActivity.class);
		ListView provinces = province.findViewById(R.id.listview);
		// The province list comes from the server; all four rows must be present before filtering
		// starts.
		waitFor(() -> texts(provinces).size() == 4);
		((EditText) province.findViewById(R.id.key_text)).setText("广");
		// The key filter matches both a Chinese character and a Latin letter. Emptying it brings
		// the full list back, which is needed before 广东 can be clicked.
		assertEquals(List.of("广东"), texts(provinces));
		((EditText) province.findViewById(R.id.key_text)).setText("h");
		assertEquals(List.of("湖南"), texts(provinces));
		((EditText) province.findViewById(R.id.key_text)).setText("");
		click(rows(provinces), "广东");
		province.findViewById(R.id.btn_sure).performClick();
		// Confirming the province starts the city screen asynchronously. peek waits without taking
		// the intent, which next then consumes.
		waitFor(() -> shadowOf(province).peekNextStartedActivity() != null);

		CityActivity city = next(province, CityActivity.class);
		ListView cities = city.findViewById(R.id.listview);
		waitFor(() -> texts(cities).size() == 2);
		assertEquals(List.of("广州市", "深圳市"), texts(cities));
		click(rows(cities), "深圳市");
		city.findViewById(R.id.btn_sure).performClick();
		// The city screen starts LoginActivity again. The login screen shows "province/city" after
		// it resumes.
		assertEquals(LoginActivity.class.getName(), shadowOf(city).getNextStartedActivity().getComponent().getClassName());
		login.pause().resume();
		assertEquals("广东/深圳市", ((TextView) login.get().findViewById(R.id.userRegion)).getText().toString());

		submit(login.get());
		assertEquals(IndexActivity.class.getName(), shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
		// A successful login stores the learner's id and name in the jsjp_info preferences.
		assertEquals("101", login.get().getSharedPreferences("jsjp_info", Context.MODE_PRIVATE).getString("userId", null));
		assertEquals("张三", login.get().getSharedPreferences("jsjp_info", Context.MODE_PRIVATE).getString("userName", null));
	}

	@Test
	public void enterprisesAndSafeEducationAreListedByType() throws Exception {
		rule.login("xueyuan01", "123456");
		// Each pair is a user type and the first entry its list must show. For nt and aq the city
		// screen lists enterprises and relabels its button 选择企业.
		String[][] cases = { { "nt", "顺达运输公司" }, { "aq", "安行危险品运输公司" } };
		for (String[] c : cases) {
			LoginActivity.usertype = c[0];
			// These are the extras the province screen would pass: the province name and its dept
			// code.
			Intent intent = new Intent().putExtra("province", "广东").putExtra("dept", "44");
			CityActivity city = Robolectric.buildActivity(CityActivity.class, intent).setup().get();
			ListView list = city.findViewById(R.id.listview);
			waitFor(() -> texts(list).size() > 0);
			assertEquals(c[1], texts(list).get(0));
			assertEquals("选择企业", ((TextView) city.findViewById(R.id.btn_city)).getText().toString());
		}
	}

	@Test
	public void missingChoicesEmptyFieldsAndAWrongPasswordAreRefused() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View button = login.findViewById(R.id.submit_btn);
		// Each press hits the next check in order (type, area, account, password), and the dialog
		// names the first one missing. The fields are therefore filled in one at a time.
		button.performClick();
		assertEquals("请选择学习类型", dialogText());
		LoginActivity.usertype = "cx";
		button.performClick();
		assertEquals("请选择所在地区", dialogText());
		LoginActivity.areaId = "4403";
		button.performClick();
		assertEquals("账号不能为空", dialogText());
		((EditText) login.findViewById(R.id.userName)).setText("xueyuan01");
		button.performClick();
		assertEquals("密码不能为空", dialogText());

		rule.login("xueyuan02", "654321"); // a session with its key, as the province screen leaves it
		((EditText) login.findViewById(R.id.password)).setText("wrong1");
		// The wrong password reaches the server; the refusal comes back asynchronously, and no
		// screen may be started.
		button.performClick();
		waitFor(() -> dialogText().equals("账号或密码错误"));
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	/** Logs the account in from another client: plain HTTP with its own cookie and key, as another phone would. */
	private static void loginElsewhere(String account, String password) throws Exception {
		// The authenticate call returns a session cookie and, under "internal", an encrypted
		// session key. The key is decrypted with the DES key string passed to decryptDES.
		HttpURLConnection auth = (HttpURLConnection) new URL(HttpUtils.baseurl + "/apps/appAuthenticateAction.do").openConnection();
		// Only the name=value part before the first ";" is sent back as the cookie.
		String cookie = auth.getHeaderField("Set-Cookie").split(";")[0];
		String key = StringUtils.decryptDES(new JSONObject(new String(auth.getInputStream().readAllBytes(), "UTF-8")).getString("internal"), "DES_KEY_PLACEHOLDER");
		String internal = new JSONObject().put("account", account).put("password", password).toString();
		// The credentials travel as JSON encrypted with the session key under "internal", with a
		// ts field, and are posted form-encoded as data=.
		String data = new JSONObject().put("internal", StringUtils.encryptDES(internal, key)).put("ts", "1").toString();
		HttpURLConnection login = (HttpURLConnection) new URL(HttpUtils.baseurl + "/app/userLogin.do").openConnection();
		login.setRequestProperty("Cookie", cookie);
		login.setDoOutput(true);
		login.getOutputStream().write(("data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
		// Any result other than 1000 fails the helper before the app is exercised.
		assertEquals(1000, new JSONObject(new String(login.getInputStream().readAllBytes(), "UTF-8")).getInt("result"));
	}

	/**
	 * Fills xueyuan01 / 123456, submits, and waits for a started screen. The type and area must
	 * already be chosen, or a refusal dialog appears and the wait never ends.
	 */
	private static void submit(LoginActivity login) {
		((EditText) login.findViewById(R.id.userName)).setText("xueyuan01");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.submit_btn).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
	}

	@Test
	public void aLoginOnAnotherClientSendsTheAppBackToLogin() throws Exception {
		rule.authenticate(); // the province screen's session and key
		// Type and area are set directly instead of through the pickers; these values pass the
		// submit checks.
		LoginActivity.usertype = "cx";
		LoginActivity.areaId = "4403";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		submit(login);
		IndexActivity index = next(login, IndexActivity.class);

		// After the same account signs in from another client, the app's next request, for the
		// more-courses list, must send it back to login.
		loginElsewhere("xueyuan01", "123456");
		ClassActivity more = Robolectric.buildActivity(ClassActivity.class, IndexActivityTest.click(index, "更多课程")).setup().get();
		waitFor(() -> shadowOf(more).peekNextStartedActivity() != null);
		LoginActivity again = next(more, LoginActivity.class);
		assertTrue(more.isFinishing());
		SharedPreferences prefs = again.getSharedPreferences("jsjp_info", Context.MODE_PRIVATE);
		// The forced return to login removes userId, userName and userIcon from the preferences.
		for (String gone : new String[] { "userId", "userName", "userIcon" }) assertEquals(null, prefs.getString(gone, null));

		// Logging in again from the new login screen stores the id once more.
		submit(again);
		assertEquals(IndexActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertEquals("101", prefs.getString("userId", null));
	}
}
