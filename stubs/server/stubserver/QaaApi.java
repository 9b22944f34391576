// Stand-in for the forum server's questions and answers: mod=forum (the forums under a group),
// mod=thread do=search (reward questions, and keyword searches: keyword in the subject or first
// post, fid or fids[] from the URL) and do=bestanswer. State: "forums", "threads", "posts".
// A reward question has special "3"; its price is the reward, made negative once solved.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

class QaaApi implements StubServer.Area {

	private final StubServer s;

	QaaApi(StubServer s) {
		this.s = s;
	}

	@Override
	public Object handle(Req r) throws Exception {
		if ("forum".equals(r.get("mod"))) { // QaaCategoryRequest: the group with its forums
			JSONObject group = s.find("forums", "fid", r.need("gid"));
			if (group == null) throw new Fail("forum_not_found", "版块不存在");
			JSONArray forums = new JSONArray();
			for (JSONObject f : s.all("forums")) {
				if (group.getString("fid").equals(f.optString("fup"))) {
					forums.put(new JSONObject().put("fid", f.getString("fid")).put("name", f.getString("name")));
				}
			}
			return new JSONArray().put(new JSONObject().put("fid", group.getString("fid"))
					.put("name", group.getString("name")).put("forums", forums));
		}
		if ("search".equals(r.get("do"))) { // QaaListRequest and the searches: newest first; price -1 solved, 1 unsolved
			String special = r.get("special"), fid = r.get("fid"), fids = r.get("fids[]"), price = r.get("price");
			String key = r.get("keyword") == null ? null : r.need("keyword").toLowerCase();
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject t : s.all("threads")) {
				int p = t.optInt("price");
				if ((special == null || special.equals(t.optString("special")))
						&& (fid == null || fid.equals(t.getString("fid")))
						&& (fids == null || Arrays.asList(fids.split(",")).contains(t.getString("fid")))
						&& (key == null || matches(t, key))
						&& (price == null || (Integer.parseInt(price) < 0 ? p <= 0 : p > 0))) {
					out.add(new JSONObject(t.toString()).put("avatar", ThreadApi.avatar(s, t.getString("authorid"))));
				}
			}
			out.sort((a, b) -> Long.compare(b.optLong("dateline"), a.optLong("dateline")));
			return StubServer.page(out, r);
		}
		// do=bestanswer: the asker marks another user's reply; it then sorts right after the question
		JSONObject u = r.login(), t = s.find("threads", "tid", r.need("tid")), p = s.find("posts", "pid", r.need("pid"));
		if (t == null || p == null || !t.getString("tid").equals(p.getString("tid")) || "1".equals(p.optString("first"))) {
			throw new Fail("post_not_found", "回复不存在");
		}
		if (!u.getString("uid").equals(t.getString("authorid"))) throw new Fail("no_permission", "只有提问者可以选择最佳答案");
		if (!"3".equals(t.optString("special")) || t.optInt("price") <= 0) throw new Fail("reward_solved", "该问题已解决");
		if (u.getString("uid").equals(p.getString("authorid"))) throw new Fail("reward_self", "不能设置自己的回复为最佳答案");
		t.put("price", String.valueOf(-t.optInt("price")));
		NoticeApi.add(s, p.getString("authorid"), "reward", u, "您在悬赏提问 " + t.getString("subject") + " 中的回答被选为最佳答案 查看", t.getString("tid"));
		p.put("dateline", String.valueOf(ThreadApi.posts(s, t.getString("tid")).get(0).optLong("dateline") + 1));
		return p.getString("pid");
	}

	/** The keyword (lower case) is in the thread's subject or its first post. */
	private boolean matches(JSONObject t, String key) throws JSONException {
		List<JSONObject> posts = ThreadApi.posts(s, t.getString("tid"));
		String first = posts.isEmpty() ? "" : posts.get(0).optString("message");
		return (t.getString("subject") + " " + first).toLowerCase().contains(key);
	}
}
