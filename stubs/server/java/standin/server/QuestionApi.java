/*
 * Part of the stand-in backend (see StandInServer): the question centre. Its boards (data "boards"),
 * the tips sections (data "helpTypes"), the questions (data "questions": typeId "0" are the tips,
 * whose subTypeId names the section, "1" course exchange, "2" other questions), focusing and reporting
 * them, asking one (saveQuestion) and one question with its replies (questionDetail). The replies
 * themselves are written through revertInfo (RevertApi, refType "1").
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

class QuestionApi {
	static final int PAGE_SIZE = 10;

	static void register(final StandInServer server) {
		server.on("exchangeBar", call -> {
			call.user();
			JSONArray boards = new JSONArray(server.data.getJSONArray("boards").toString());
			for (int i = 0; i < boards.length(); i++) {
				JSONArray questions = server.where("questions", "typeId", boards.getJSONObject(i).getString("typeId"));
				int count = 0;
				for (int j = 0; j < questions.length(); j++) count += replies(server, questions.getJSONObject(j)).length();
				boards.getJSONObject(i).put("count", String.valueOf(count));
			}
			return new JSONObject().put("boardInfo", boards);
		});
		server.on("appHelpInfo", call -> {
			JSONObject user = call.user();
			JSONArray types = server.data.getJSONArray("helpTypes"), help = new JSONArray();
			for (int i = 0; i < types.length(); i++) {
				JSONObject type = types.getJSONObject(i);
				help.put(new JSONObject(type.toString()).put("questionInfo", page(server, user, "0", type.getString("questionType"), 1)));
			}
			return new JSONObject().put("helpInfo", help);
		});
		server.on("questionInfo", call -> new JSONObject().put("questionInfo", page(server, call.user(),
				call.in.optString("typeId"), call.in.optString("subTypeId"), call.in.optInt("pageNum", 1))));
		server.on("foucsQuestion", call -> {
			String userId = call.user().getString("id");
			JSONArray focus = find(server, call.in.optString("refId")).getJSONArray("focusUserIds");
			synchronized (focus) {
				int at = indexOf(focus, userId);
				if (call.in.optInt("controlType") == 0 && at < 0) focus.put(userId);
				if (call.in.optInt("controlType") == 1 && at >= 0) focus.remove(at);
				return new JSONObject().put("status", indexOf(focus, userId) >= 0).put("questionFocus", focus.length());
			}
		});
		server.on("personReport", call -> {
			String userId = call.user().getString("id");
			JSONArray report = find(server, call.in.optString("quesId")).getJSONArray("reportUserIds");
			synchronized (report) {
				if (indexOf(report, userId) < 0) report.put(userId);
			}
			return new JSONObject().put("isReport", true);
		});
		server.on("saveQuestion", call -> {
			JSONObject user = call.user();
			String content = call.in.optString("content").trim(), typeId = call.in.optString("typeId");
			if (content.isEmpty()) throw new StandInServer.Refusal("问题内容不能为空");
			if (!typeId.matches("[012]")) throw new StandInServer.Refusal("请选择问题类型");
			JSONArray questions = server.data.getJSONArray("questions");
			synchronized (questions) {
				String id = "Q" + (questions.length() + 1);
				JSONArray photos = call.in.optJSONArray("img"), img = new JSONArray();
				for (int i = 0; photos != null && i < photos.length(); i++) {
					String path = "/files/" + id + "_" + i + ".jpg";
					server.publish(path, Base64.getMimeDecoder().decode(photos.getString(i)));
					img.put(path);
				}
				questions.put(new JSONObject().put("questionId", id).put("userId", user.getString("id")).put("typeId", typeId)
						.put("subTypeId", typeId.equals("0") ? "07" : "").put("content", content).put("img", img)
						.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))
						.put("focusUserIds", new JSONArray()).put("reportUserIds", new JSONArray()));
				return new JSONObject().put("questionId", id);
			}
		});
		server.on("questionDetail", call -> {
			JSONObject question = find(server, call.in.optString("questionId"));
			JSONObject detail = view(server, call.user(), question);
			JSONArray replies = replies(server, question), replys = new JSONArray();
			for (int i = 0; i < replies.length(); i++) {
				JSONObject reply = replies.getJSONObject(i), by = server.where("users", "id", reply.getString("userId")).getJSONObject(0);
				replys.put(new JSONObject().put("userName", by.getString("userName")).put("userIcon", by.getString("userIcon"))
						.put("content", reply.getString("content")).put("time", reply.getString("time")));
			}
			return detail.put("replys", replys);
		});
	}

	/** One page of the questions of a type (and section, when given), newest first, as the learner sees them. */
	private static JSONArray page(StandInServer server, JSONObject user, String typeId, String subTypeId, int pageNum) throws Exception {
		JSONArray all = server.where("questions", "typeId", typeId), page = new JSONArray();
		int skip = (pageNum - 1) * PAGE_SIZE;
		for (int i = all.length() - 1; i >= 0 && page.length() < PAGE_SIZE; i--) {
			JSONObject question = all.getJSONObject(i);
			if (!subTypeId.isEmpty() && !question.getString("subTypeId").equals(subTypeId)) continue;
			if (skip-- > 0) continue;
			page.put(view(server, user, question));
		}
		return page;
	}

	private static JSONObject view(StandInServer server, JSONObject user, JSONObject question) throws Exception {
		JSONArray asker = server.where("users", "id", question.getString("userId"));
		JSONArray focus = question.getJSONArray("focusUserIds");
		return new JSONObject().put("questionId", question.getString("questionId"))
				.put("questionType", question.getString("typeId"))
				.put("questionText", question.getString("content"))
				.put("questionResult", question.optString("result"))
				.put("questionImage", question.getJSONArray("img"))
				.put("questionTime", question.getString("time"))
				.put("userName", asker.length() > 0 ? asker.getJSONObject(0).getString("userName") : "官方")
				.put("userIcon", asker.length() > 0 ? asker.getJSONObject(0).getString("userIcon") : "")
				.put("isAttention", indexOf(focus, user.getString("id")) >= 0)
				.put("questionFocus", focus.length())
				.put("isReport", indexOf(question.getJSONArray("reportUserIds"), user.getString("id")) >= 0)
				.put("questionReply", replies(server, question).length());
	}

	private static JSONArray replies(StandInServer server, JSONObject question) throws Exception {
		JSONArray all = server.where("replies", "refId", question.getString("questionId")), replies = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("refType").equals("1")) replies.put(all.getJSONObject(i));
		}
		return replies;
	}

	private static JSONObject find(StandInServer server, String questionId) throws Exception {
		JSONArray found = server.where("questions", "questionId", questionId);
		if (found.length() == 0) throw new StandInServer.Refusal("问题不存在");
		return found.getJSONObject(0);
	}

	private static int indexOf(JSONArray ids, String id) {
		for (int i = 0; i < ids.length(); i++) if (ids.optString(i).equals(id)) return i;
		return -1;
	}
}
