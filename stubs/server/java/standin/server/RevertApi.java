/*
 * Part of the stand-in backend (see StandInServer): revertInfo, the comments and replies that
 * learners write. refType "2" is a comment on a question of the bank (refId = its id), "1" a reply
 * to a question of the question centre (refId = its questionId); revertId names the comment that a
 * reply answers. They are kept in the data section "replies".
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

class RevertApi {

	static void register(final StandInServer server) {
		server.on("revertInfo", call -> {
			JSONObject user = call.user();
			String text = call.in.optString("commendText").trim();
			if (text.isEmpty()) throw new StandInServer.Refusal("内容不能为空");
			JSONArray replies = server.data.getJSONArray("replies");
			JSONObject reply = new JSONObject()
					.put("id", String.valueOf(replies.length() + 1))
					.put("refType", call.in.optString("refType"))
					.put("refId", call.in.optString("refId"))
					.put("revertId", call.in.optString("revertId"))
					.put("content", text)
					.put("img", new JSONArray(call.in.optString("img", "[]").isEmpty() ? "[]" : call.in.optString("img", "[]")))
					.put("userId", user.getString("id"))
					.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			synchronized (replies) {
				replies.put(reply);
			}
			return reply;
		});
	}
}
