/*
 * Part of the stand-in backend (see StandInServer): the personal centre of a learner (request
 * field userId). personCentreInfo: name, head, the details kept in the data section "userInfo" and
 * the current course (the first plan not finished); personCentreHisCourse: the learner's plans;
 * personCentreQuetion: typeId 1 the learner's questions, 2 the questions the learner follows,
 * 3 others following the learner's questions, 0 all three; personCentreComment: typeId 5 the
 * learner's comments and replies, 6 others' replies to them, 4 both. Lists go newest first, PAGE
 * to a page (pageNum from 1).
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class PersonalApi {
	static final int PAGE = 10;

	static void register(final StandInServer server) {
		server.on("personCentreInfo", call -> {
			JSONObject user = learner(server, call);
			JSONObject info = server.where("userInfo", "userId", user.getString("id")).optJSONObject(0);
			JSONArray plans = server.where("plans", "userId", user.getString("id"));
			JSONObject current = null;
			StringBuilder courses = new StringBuilder();
			for (int i = 0; i < plans.length(); i++) {
				JSONObject plan = plans.getJSONObject(i);
				if (current == null && plan.getInt("nowStudyTime") < plan.getInt("targetStudyTime")) current = plan;
				courses.append(i > 0 ? "、" : "").append(plan.getString("planName"));
			}
			return new JSONObject().put("UserName", user.getString("userName")).put("ImageURL", user.getString("userIcon"))
					.put("UserSchool", info == null ? "" : info.optString("school"))
					.put("UserRegion", info == null ? "" : info.optString("region"))
					.put("Tel", info == null ? "" : info.optString("tel"))
					.put("DredgeCourse", courses.toString())
					.put("persentCourse", current == null ? "" : current.getString("planName"))
					.put("persentTime", current == null ? "" : current.getString("nowStudyTime"))
					.put("goalTime", current == null ? "" : current.getString("targetStudyTime"));
		});
		server.on("personCentreHisCourse", call -> {
			JSONArray plans = server.where("plans", "userId", learner(server, call).getString("id"));
			if (plans.length() == 0) throw new StandInServer.Refusal("暂无历史课程");
			return plans;
		});
		server.on("personCentreQuetion", call -> {
			String id = learner(server, call).getString("id"), type = call.in.optString("typeId");
			List<JSONObject> items = new ArrayList<>();
			JSONArray questions = server.data.getJSONArray("questions");
			synchronized (questions) {
				for (int i = 0; i < questions.length(); i++) {
					JSONObject q = questions.getJSONObject(i);
					JSONArray focus = q.getJSONArray("focusUserIds");
					boolean mine = q.getString("userId").equals(id);
					if (mine && type.matches("0|1")) items.add(question(server, q, "我的提问", id));
					if (!mine && focus.toString().contains("\"" + id + "\"") && type.matches("0|2")) {
						items.add(question(server, q, "我关注的提问", q.getString("userId")));
					}
					for (int j = 0; mine && type.matches("0|3") && j < focus.length(); j++) {
						items.add(question(server, q, "他人关注了我的提问", focus.getString(j)));
					}
				}
			}
			return page(items, "questList", call.in.optInt("pageNum", 1));
		});
		server.on("personCentreComment", call -> {
			String id = learner(server, call).getString("id"), type = call.in.optString("typeId");
			List<JSONObject> items = new ArrayList<>();
			JSONArray replies = server.data.getJSONArray("replies");
			synchronized (replies) {
				for (int i = 0; i < replies.length(); i++) {
					JSONObject r = replies.getJSONObject(i);
					JSONObject answered = server.where("replies", "id", r.getString("revertId")).optJSONObject(0);
					JSONObject q = server.where("questions", "questionId", r.getString("refId")).optJSONObject(0);
					String subject = answered != null ? answered.getString("content")
							: r.getString("refType").equals("1") && q != null ? q.getString("content") : "题库试题（" + r.getString("refId") + "）";
					String kind = r.getString("userId").equals(id) ? "我的评论"
							: answered != null && answered.getString("userId").equals(id) ? "他人回复我的评论" : null;
					if (kind == null || !type.matches(kind.equals("我的评论") ? "4|5" : "4|6")) continue;
					JSONObject who = user(server, r.getString("userId"));
					items.add(new JSONObject().put("questionTime", r.getString("time")).put("revertContent", r.getString("content"))
							.put("questionName", subject).put("commentType", kind)
							.put("commentUserID", who.getString("id")).put("commentUserName", who.getString("userName"))
							.put("headImageURL", who.getString("userIcon")));
				}
			}
			return page(items, "questionList", call.in.optInt("pageNum", 1));
		});
	}

	/** The learner whose centre is asked for (userId), for a logged-in caller. */
	private static JSONObject learner(StandInServer server, StandInServer.Call call) throws Exception {
		call.user();
		JSONObject user = user(server, call.in.optString("userId"));
		if (user == null) throw new StandInServer.Refusal("该学员不存在");
		return user;
	}

	private static JSONObject user(StandInServer server, String id) throws Exception {
		return server.where("users", "id", id).optJSONObject(0);
	}

	/** A question as the centre lists it; who is the learner that the row shows (asker or follower). */
	private static JSONObject question(StandInServer server, JSONObject q, String typeName, String who) throws Exception {
		JSONObject user = user(server, who);
		return new JSONObject().put("questionId", q.getString("questionId")).put("questionType", q.getString("typeId"))
				.put("questionTime", q.getString("time")).put("questionName", q.getString("content"))
				.put("questionTypeName", typeName).put("ImageArray", q.getJSONArray("img"))
				.put("questionUserID", who).put("questionUserName", user == null ? "" : user.getString("userName"))
				.put("headImageURL", user == null ? "" : user.getString("userIcon"));
	}

	/** Page pageNum of the items, newest first, with the total count. */
	private static JSONObject page(List<JSONObject> items, String name, int pageNum) throws Exception {
		items.sort((a, b) -> b.optString("questionTime").compareTo(a.optString("questionTime")));
		JSONArray list = new JSONArray();
		for (int i = (pageNum - 1) * PAGE; i >= 0 && i < Math.min(items.size(), pageNum * PAGE); i++) list.put(items.get(i));
		return new JSONObject().put(name, list).put("totalCount", items.size());
	}
}
