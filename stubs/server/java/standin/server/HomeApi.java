/*
 * Part of the stand-in backend (see StandInServer): the home screen (the learner's course plans and
 * the exercise categories, the question bank's version, the advert), and the settings: changing the
 * password, the learners' feedback (kept in the data section "feedback") and the app's newest version.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

class HomeApi {

	static void register(final StandInServer server) {
		server.on("homePage", call -> new JSONObject()
				.put("plan", server.where("plans", "userId", call.user().getString("id")))
				.put("cattype", server.data.getJSONArray("catypes")));
		server.on("loadExamVerson", call -> server.data.getJSONArray("bankVersion").getJSONObject(0));
		server.on("loginPageAdvert", call -> server.data.getJSONArray("adverts").getJSONObject(0));
		server.on("modifyPassWord", call -> {
			JSONObject user = call.user();
			synchronized (user) {
				if (!user.getString("password").equals(call.in.optString("oldPassWord"))) {
					throw new StandInServer.Refusal("原密码错误");
				}
				user.put("password", call.in.optString("newPassWord"));
			}
			return new JSONObject();
		});
		server.on("mailForServer", call -> {
			JSONObject mail = new JSONObject().put("userId", call.user().getString("id"))
					.put("userMessage", call.in.optString("userMessage")).put("userTel", call.in.optString("userTel"))
					.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			JSONArray feedback = server.data.getJSONArray("feedback");
			synchronized (feedback) {
				feedback.put(mail);
			}
			return mail;
		});
		server.on("checkAppVersion", call -> {
			JSONArray found = server.where("appVersions", "versonType", call.in.optString("versonType"));
			if (found.length() == 0) throw new StandInServer.Refusal("暂无版本信息");
			// the app downloads appurl as it stands, so it goes out with the server's address
			JSONObject newest = found.getJSONObject(found.length() - 1);
			return new JSONObject(newest.toString()).put("appurl", server.url() + newest.getString("appurl"));
		});
	}
}
