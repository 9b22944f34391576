// Stand-in for the forum server: mod=post (do=newthread, do=reply), multipart text parts and image
// parts image0, image1, ...; images are kept in StubServer.uploads and listed in the post's imagelist.
// State: "threads" and "posts" (see ThreadApi).
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

class PostApi implements StubServer.Area {

	private final StubServer s;

	PostApi(StubServer s) {
		this.s = s;
	}

	@Override
	public Object handle(Req r) throws Exception {
		String action = String.valueOf(r.get("do"));
		JSONObject u = r.login();
		long now = StubServer.now();
		JSONObject t;
		switch (action) {
			case "newthread": {
				String fid = r.need("fid"), subject = r.need("subject");
				boolean reward = "3".equals(r.get("special"));
				if (reward && r.num("rewardprice", 0) <= 0) throw new Fail("reward_price_invalid", "悬赏金额必须大于0");
				t = new JSONObject().put("tid", s.nextId("threads", "tid")).put("fid", fid).put("subject", subject)
						.put("author", u.getString("username")).put("authorid", u.getString("uid"))
						.put("dateline", now).put("lastpost", now).put("lastposter", u.getString("username"))
						.put("replies", 0).put("views", 0).put("displayorder", 0)
						.put("special", reward ? 3 : 0).put("price", reward ? r.num("rewardprice", 0) : 0);
				JSONObject p = post(r, u, t, 1);
				s.list("threads").put(t);
				return new JSONObject().put("tid", t.getString("tid")).put("pid", p.getString("pid"));
			}
			case "reply": {
				t = s.find("threads", "tid", r.need("tid"));
				if (t == null) throw new Fail("thread_not_found", "主题不存在或已被删除");
				int position = 0;
				for (JSONObject p : s.all("posts")) {
					if (t.getString("tid").equals(p.optString("tid"))) position = Math.max(position, p.optInt("position"));
				}
				JSONObject p = post(r, u, t, position + 1);
				t.put("replies", t.optInt("replies") + 1).put("lastpost", now).put("lastposter", u.getString("username"));
				if (!u.getString("uid").equals(t.getString("authorid"))) { // the thread's author is told; a question's asker under reward
					NoticeApi.add(s, t.getString("authorid"), "3".equals(t.optString("special")) ? "reward" : "post", u,
							u.getString("username") + " 回复了您的帖子 " + t.getString("subject") + " 查看", t.getString("tid"));
				}
				return new JSONObject().put("tid", t.getString("tid")).put("pid", p.getString("pid"));
			}
			default:
				throw new Fail("bad_do", "未知的操作: " + action);
		}
	}

	/** Adds a post to the thread, keeping its uploaded images. */
	private JSONObject post(Req r, JSONObject u, JSONObject t, int position) throws JSONException {
		String message = r.need("message"), pid = s.nextId("posts", "pid");
		List<String> names = new ArrayList<>(r.files.keySet());
		names.sort((a, b) -> Integer.compare(index(a), index(b)));
		JSONArray images = new JSONArray();
		for (String name : names) {
			String path = "data/attachment/forum/" + pid + "_" + images.length() + ".jpg";
			s.uploads.put("/" + path, r.files.get(name));
			images.put(path);
		}
		JSONObject p = new JSONObject().put("pid", pid).put("tid", t.getString("tid")).put("first", position == 1 ? 1 : 0)
				.put("author", u.getString("username")).put("authorid", u.getString("uid")).put("message", message)
				.put("dateline", StubServer.now()).put("position", position).put("imagelist", images);
		s.list("posts").put(p);
		return p;
	}

	private static int index(String part) {
		try {
			return Integer.parseInt(part.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}
}
