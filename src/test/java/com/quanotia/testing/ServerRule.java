package com.quanotia.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quanotia.application.ApplicationContext;
import com.quanotia.utils.HttpUtils;
import com.quanotia.utils.StringUtils;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Starts the stand-in server in-process on a free loopback port and points HttpUtils at it; with
 * -Djsjp.server=URL the tests use the server already running there instead.
 */
public class ServerRule extends ExternalResource {
	public StandInServer server;

	@Override
	protected void before() throws Throwable {
		String url = System.getProperty("jsjp.server");
		if (url == null) {
			// Port 0 takes a free port. The data path is relative to the working directory, so the
			// tests run from the folder that holds stubs/.
			server = new StandInServer(0, new File("stubs/server/data.json"));
			server.start();
			url = server.url();
		}
		HttpUtils.provinceurl = url;
		HttpUtils.serverIP = url;
		HttpUtils.baseurl = url + "/jpv2";
		// The app's client may still hold a cookie from an earlier test, so each test starts with
		// no session.
		dropSession();
	}

	/** The app's client forgets its session cookie: the server no longer knows the session, as after its restart. */
	public static void dropSession() {
		((CookieStore) HttpUtils.getClient().getHttpContext().getAttribute(ClientContext.COOKIE_STORE)).clear();
	}

	@Override
	protected void after() {
		// server stays null when -Djsjp.server is set, and that server is left running.
		if (server != null) server.stop();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Replies are handed to the main looper, so it is idled before every check. The sleep
			// gives the client's threads time to answer.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			// The deadline is tested after the condition, so a condition that comes true late
			// still passes on its last check.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The province's authentication, as ProvinceActivity does it: a session whose key goes to prefs jsjp_info. */
	public String authenticate() throws Exception {
		final Context context = ApplicationContext.mContext;
		final AtomicReference<JSONObject> reply = new AtomicReference<>();
		HttpUtils.get(context, HttpUtils.baseurl + "/apps/appAuthenticateAction.do", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				reply.set(response);
			}
		});
		waitFor(() -> reply.get() != null);
		// The answer's internal field decrypts to the session key, which login then uses for both
		// the request and the reply.
		String key = StringUtils.decryptDES(reply.get().getString("internal"), "DES_KEY_PLACEHOLDER");
		// commit writes before returning, so a screen built right after login already finds the
		// key.
		context.getSharedPreferences("jsjp_info", Context.MODE_PRIVATE).edit().putString("key", key).commit();
		return key;
	}

	/**
	 * Logs a learner in through the app's own client, as the login screens do: the province's
	 * authentication, then userLogin; the prefs jsjp_info get key, userId, userName and userIcon.
	 */
	public void login(String account, String password) throws Exception {
		final Context context = ApplicationContext.mContext;
		final AtomicReference<JSONObject> reply = new AtomicReference<>();
		String key = authenticate();
		RequestParams params = new RequestParams();
		String internal = new JSONObject().put("account", account).put("password", password).toString();
		params.put("data", new JSONObject().put("internal", StringUtils.encryptDES(internal, key)).put("ts", "1").toString());
		HttpUtils.post(context, HttpUtils.baseurl + "/app/userLogin.do", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				reply.set(response);
			}
		});
		waitFor(() -> reply.get() != null);
		// The decrypted user serves as the failure message below, so a refused login shows what
		// the server said. 1000 is the only result taken as success.
		JSONObject user = new JSONObject(StringUtils.decryptDES(reply.get().getString("internal"), key));
		assertTrue(user.toString(), reply.get().getInt("result") == 1000);
		context.getSharedPreferences("jsjp_info", Context.MODE_PRIVATE).edit().putString("userId", user.getString("userId"))
				.putString("userName", user.getString("userName")).putString("userIcon", user.getString("userIcon")).commit();
	}
}
