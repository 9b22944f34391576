// Stand-in for the forum server's posting, as far as questions need it: mod=post do=newthread (with
// special=3 and rewardprice for a question) and mod=thread with tid (a thread with its posts, in
// dateline order). State: "threads", "posts". To be reconciled with the circles' ThreadApi/PostApi.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

class QaaPostApi implements StubServer.Area {

	private final StubServer s;

	QaaPostApi(StubServer s) {
		this.s = s;
	}

	static String avatar(StubServer s, String uid) {
		return s.url("uc_server/avatar.php?uid=" + uid + "&size=middle");
	}

	/** The thread's posts, the question first, then by dateline. */
	static List<JSONObject> posts(StubServer s, JSONObject t) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject p : s.all("posts")) if (t.getString("tid").equals(p.getString("tid"))) out.add(p);
		out.sort((a, b) -> a.optInt("first") != b.optInt("first") ? b.optInt("first") - a.optInt("first")
				: Long.compare(a.optLong("dateline"), b.optLong("dateline")));
		return out;
	}

	@Override
	public Object handle(Req r) throws Exception {
		if ("post".equals(r.get("mod"))) { // PostNewRequest
			JSONObject u = r.login();
			String fid = r.need("fid"), subject = r.need("subject"), message = r.need("message");
			String special = "3".equals(r.get("special")) ? "3" : "0";
			int price = special.equals("3") ? r.num("rewardprice", 0) : 0;
			if (special.equals("3") && price <= 0) throw new Fail("reward_price_invalid", "悬赏金额必须大于0");
			String tid = s.nextId("threads", "tid"), now = String.valueOf(StubServer.now());
			s.list("threads").put(new JSONObject().put("tid", tid).put("fid", fid).put("subject", subject)
					.put("author", u.getString("username")).put("authorid", u.getString("uid")).put("dateline", now)
					.put("lastpost", now).put("replies", "0").put("views", "0").put("displayorder", "0")
					.put("special", special).put("price", String.valueOf(price)));
			s.list("posts").put(new JSONObject().put("pid", s.nextId("posts", "pid")).put("tid", tid).put("first", "1")
					.put("author", u.getString("username")).put("authorid", u.getString("uid"))
					.put("message", message).put("dateline", now).put("position", "1").put("imagelist", new JSONArray()));
			return tid;
		}
		// PostDetailRequest: count is the number of replies
		JSONObject t = s.find("threads", "tid", r.need("tid"));
		if (t == null) throw new Fail("thread_not_found", "帖子不存在");
		t.put("views", String.valueOf(t.optInt("views") + 1));
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject p : posts(s, t)) all.add(new JSONObject(p.toString()).put("avatar", avatar(s, p.getString("authorid"))));
		JSONObject page = StubServer.page(all, r);
		return page.put("count", all.size() - 1).put("posts", page.remove("list")).put("thread", t);
	}
}
