/*
 * Part of the stand-in backend (see StandInServer): practice and exams. loadExam publishes the
 * question bank (data "bank", image and video paths made full addresses) and gives its examFileUrl;
 * getTestPaperInfo makes the mock exam of a category from data "papers" and the bank;
 * revertInfoForExamQuery pages the comments on a bank question (data "replies", refType "2");
 * startTestPaper draws a paper of random bank questions (kept in "testpapers"), for a plan's formal exam
 * of the plan's size and time; saveTestPaper
 * scores a formal exam's answers against the bank and keeps the result in "testResults".
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PracticeApi {
	static final int PAGE_SIZE = 10;
	/** The paper's score field for each examType: 0 single choice, 1 multiple choice, 2 true or false. */
	static final String[] SCORES = { "radioScore", "checkboxScore", "decideScore" };

	static void register(final StandInServer server) {
		server.on("loadExam", call -> {
			call.user();
			JSONArray exams = new JSONArray(server.data.getJSONArray("bank").toString());
			for (int i = 0; i < exams.length(); i++) {
				for (String field : new String[] { "img", "embed" }) {
					JSONObject exam = exams.getJSONObject(i);
					if (!exam.getString(field).isEmpty()) exam.put(field, server.url() + exam.getString(field));
				}
			}
			server.publish("/exam/bank.json", new JSONObject().put("exams", exams).toString().getBytes(StandardCharsets.UTF_8));
			return new JSONObject().put("examFileUrl", server.url() + "/exam/bank.json");
		});
		server.on("getTestPaperInfo", call -> {
			call.user();
			JSONArray papers = server.where("papers", "catType", call.in.opt("catType"));
			if (papers.length() == 0) throw new StandInServer.Refusal("暂无模拟考试");
			JSONObject paper = new JSONObject(papers.getJSONObject(0).toString());
			JSONArray exams = server.where("bank", "catypeId", paper.get("catType")), ids = new JSONArray();
			int score = 0;
			for (int i = 0; i < exams.length(); i++) {
				ids.put(exams.getJSONObject(i).get("id"));
				score += paper.getInt(SCORES[exams.getJSONObject(i).getInt("examType")]);
			}
			return paper.put("exam", ids).put("score", score);
		});
		server.on("revertInfoForExamQuery", call -> {
			call.user();
			JSONArray replies = server.data.getJSONArray("replies"), list = new JSONArray();
			int skip = (call.in.optInt("pageNum", 1) - 1) * PAGE_SIZE;
			synchronized (replies) {
				for (int i = 0; i < replies.length() && list.length() < PAGE_SIZE; i++) {
					JSONObject reply = replies.getJSONObject(i);
					if (!reply.getString("refType").equals("2") || !reply.getString("refId").equals(call.in.optString("examId"))
							|| skip-- > 0) continue;
					JSONObject row = author(server, new JSONObject(), "user", reply).put("commentId", reply.get("id"))
							.put("content", reply.get("content")).put("time", reply.get("time"));
					JSONObject answered = server.where("replies", "id", reply.getString("revertId")).optJSONObject(0);
					if (answered != null) {
						author(server, row, "replyUser", answered).put("replyId", reply.get("id")).put("replyContent", answered.get("content"));
					}
					list.put(row);
				}
			}
			return new JSONObject().put("commentList", list);
		});
		server.on("startTestPaper", call -> {
			JSONObject user = call.user();
			JSONArray bank = server.data.getJSONArray("bank"), papers = server.data.getJSONArray("testpapers");
			List<Object> ids = new ArrayList<>();
			for (int i = 0; i < bank.length(); i++) ids.add(bank.getJSONObject(i).get("id"));
			Collections.shuffle(ids);
			int count = call.in.optInt("examCount");
			JSONObject paper = new JSONObject().put("userId", user.getString("id")).put("examScore", call.in.optInt("examScore"));
			if (call.in.has("personPlanId")) { // the formal exam of a plan: its size and time are the plan's
				JSONArray plans = server.where("plans", "personPlanId", call.in.getString("personPlanId"));
				if (plans.length() == 0 || !plans.getJSONObject(0).getString("userId").equals(user.getString("id"))) {
					throw new StandInServer.Refusal("没有此学习计划");
				}
				count = plans.getJSONObject(0).getInt("examCount");
				paper.put("personPlanId", call.in.getString("personPlanId")).put("testTime", String.valueOf(plans.getJSONObject(0).getInt("testTime")));
			}
			paper.put("examIdList", new JSONArray(ids.subList(0, Math.min(ids.size(), count))));
			synchronized (papers) {
				papers.put(paper.put("testpaperId", "T" + (papers.length() + 1)));
			}
			return new StandInServer.Plain(paper);
		});
		server.on("saveTestPaper", call -> {
			JSONObject user = call.user();
			JSONObject answers = call.in.getJSONObject("annswers");
			JSONArray examIdList = new JSONArray(call.in.getString("examIdList")), results = server.data.getJSONArray("testResults");
			int right = 0;
			for (int i = 0; i < examIdList.length(); i++) {
				JSONObject exam = server.where("bank", "id", examIdList.get(i)).optJSONObject(0);
				StringBuilder correct = new StringBuilder();
				for (int j = 0; exam != null && j < exam.getJSONArray("answers").length(); j++) {
					JSONObject option = exam.getJSONArray("answers").getJSONObject(j);
					if (option.getInt("isAnswer") == 1) correct.append(option.get("id")).append('#');
				}
				if (exam != null && correct.toString().equals(answers.optString(String.valueOf(examIdList.get(i))))) right++;
			}
			int score = examIdList.length() == 0 ? 0 : right * 100 / examIdList.length();
			synchronized (results) {
				results.put(new JSONObject().put("testpaperId", call.in.optString("testpaperId")).put("userId", user.getString("id"))
						.put("examIdList", examIdList).put("answers", answers).put("testTime", call.in.optString("testTime")).put("score", score));
			}
			return new JSONObject().put("message", "考试结果已保存，得分" + score + "分");
		});
	}

	/** Puts the learner who wrote a reply as <prefix>Id, <prefix>Name and <prefix>Img. */
	private static JSONObject author(StandInServer server, JSONObject row, String prefix, JSONObject reply) throws Exception {
		JSONObject user = server.where("users", "id", reply.getString("userId")).getJSONObject(0);
		return row.put(prefix + "Id", user.get("id")).put(prefix + "Name", user.get("userName")).put(prefix + "Img", user.get("userIcon"));
	}
}
