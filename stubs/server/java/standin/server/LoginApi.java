/*
 * Part of the stand-in backend (see StandInServer): authentication, the province, city and
 * enterprise lists, and logging in.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

class LoginApi {

	static void register(final StandInServer server) {
		// central and province authentication: a new session, its key encrypted with AUTH_KEY
		server.on("apps/appAuthenticateAction", call -> server.newSession(call.exchange));
		server.on("provinceList", call -> {
			JSONArray provinces = new JSONArray();
			JSONArray all = server.data.getJSONArray("provinces");
			for (int i = 0; i < all.length(); i++) {
				// every province's server is this one; the app appends /jpv2
				provinces.put(new JSONObject(all.getJSONObject(i).toString()).put("address", server.url()));
			}
			return provinces;
		});
		server.on("cityList", call -> areas(server.where("cities", "dept", call.in.optString("dept"))));
		server.on("enterpriseList", call -> areas(server.data.getJSONArray("enterprises")));
		server.on("getSafeEducation", call -> areas(server.data.getJSONArray("safeEducation")));
		server.on("userLogin", call -> {
			JSONArray found = server.where("users", "account", call.in.optString("account"));
			if (found.length() == 0 || !found.getJSONObject(0).getString("password").equals(call.in.optString("password"))) {
				throw new StandInServer.Refusal("账号或密码错误");
			}
			if (call.session == null) throw new StandInServer.Refusal(StandInServer.RELOGIN, "请重新登录");
			JSONObject user = found.getJSONObject(0);
			// a login on another client ends this learner's earlier ones: those sessions keep their key only
			for (StandInServer.Session other : server.sessions.values()) if (other.user == user) other.user = null;
			call.session.user = user;
			return new JSONObject().put("userId", user.getString("id")).put("userName", user.getString("userName"))
					.put("userIcon", user.getString("userIcon"));
		});
	}

	private static JSONArray areas(JSONArray items) throws Exception {
		JSONArray areas = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			areas.put(new JSONObject().put("areaName", items.getJSONObject(i).getString("areaName"))
					.put("areaId", items.getJSONObject(i).getString("areaId")));
		}
		return areas;
	}
}
