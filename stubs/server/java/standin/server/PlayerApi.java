/*
 * Part of the stand-in backend (see StandInServer): the course player. courseTree gives a plan's
 * course tree from the data section "courseTrees" (keyed by personPlanId; a node's ware is a video
 * path under serverIP or "test|<question ids>", hour its class hours) and makes that plan the
 * session's current one. checkPlanNode works on the current plan: isModify "0" only checks it, "1"
 * records the learned node chapterId (class hours, and the next node to learn), "2" marks the plan
 * done after the formal exam. faceVerify checks the photo of the face check.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class PlayerApi {

	static void register(final StandInServer server) {
		final Map<String, String> current = new ConcurrentHashMap<>(); // session id -> personPlanId
		server.on("courseTree", call -> {
			String id = call.in.optString("personPlanId");
			plan(server, call, id);
			JSONArray tree = server.data.getJSONObject("courseTrees").optJSONArray(id);
			if (tree == null) throw new StandInServer.Refusal("该计划还没有课程");
			current.put(call.session.id, id);
			return tree;
		});
		server.on("checkPlanNode", call -> {
			call.user();
			String id = current.get(call.session.id);
			if (id == null) throw new StandInServer.Refusal("请先打开学习计划");
			JSONObject plan = plan(server, call, id);
			JSONArray tree = server.data.getJSONObject("courseTrees").getJSONArray(id);
			int total = 0;
			for (int i = 0; i < tree.length(); i++) total += tree.getJSONObject(i).getInt("hour");
			synchronized (plan) {
				if (call.in.optString("isModify").equals("1")) {
					JSONObject node = find(tree, "id", call.in.optString("chapterId"));
					if (node == null || node.getString("ware").isEmpty()) throw new StandInServer.Refusal("没有此章节");
					JSONObject at = find(tree, "id", plan.get("lastChapterId"));
					if (at == null || node.getInt("sn") >= at.getInt("sn")) {
						plan.put("nowStudyTime", Math.min(total, plan.getInt("nowStudyTime") + node.getInt("hour")));
						JSONObject next = node, course = null;
						for (int i = 0; i < tree.length(); i++) {
							JSONObject o = tree.getJSONObject(i);
							int sn = o.getInt("sn");
							if (sn > node.getInt("sn") && (next == node || sn < next.getInt("sn"))) next = o;
						}
						for (JSONObject p = next; p != null; p = find(tree, "id", p.get("pId"))) course = p;
						plan.put("lastChapterId", next.getInt("id")).put("lastChapterName", next.getString("name"))
								.put("lastCourseName", course.getString("name"));
					}
				} else if (call.in.optString("isModify").equals("2")) {
					if (plan.getInt("nowStudyTime") < total) throw new StandInServer.Refusal("课程尚未学完");
					plan.put("lastPlanCode", 1);
				}
				return new JSONObject(plan.toString());
			}
		});
		server.on("faceVerify", call -> {
			call.user();
			if (Base64.getMimeDecoder().decode(call.in.optString("imageBase64Str")).length == 0) {
				return new JSONObject().put("code", "01").put("errorMessage", "没有拍到照片，请重新拍照");
			}
			return new JSONObject().put("code", "00").put("message", "人脸验证成功");
		});
	}

	/** The learner's own plan of that id. */
	private static JSONObject plan(StandInServer server, StandInServer.Call call, String id) throws Exception {
		String userId = call.user().getString("id");
		JSONArray found = server.where("plans", "personPlanId", id);
		if (found.length() == 0 || !found.getJSONObject(0).getString("userId").equals(userId)) {
			throw new StandInServer.Refusal("没有此学习计划");
		}
		return found.getJSONObject(0);
	}

	private static JSONObject find(JSONArray tree, String field, Object value) throws Exception {
		for (int i = 0; i < tree.length(); i++) {
			if (String.valueOf(tree.getJSONObject(i).get(field)).equals(String.valueOf(value))) return tree.getJSONObject(i);
		}
		return null;
	}
}
