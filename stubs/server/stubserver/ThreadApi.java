// Stand-in for the forum server: mod=thread (do=list: a forum's threads; no do, with tid: the thread
// and its posts; do=favorite: op=add, del, list). State: "threads" (tid, fid, subject, author,
// authorid, dateline, lastpost, lastposter, replies, views, displayorder, special, price), "posts"
// (pid, tid, first, author, authorid, message, dateline, position, imagelist = paths on this server)
// and "thread_favorites" (favid, uid, tid, dateline).
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

class ThreadApi implements StubServer.Area {

	private final StubServer s;

	ThreadApi(StubServer s) {
		this.s = s;
	}

	@Override
	public Object handle(Req r) throws Exception {
		String action = r.get("do");
		if (action == null) return detail(r);
		switch (action) {
			case "list": {
				String fid = r.need("fid");
				List<JSONObject> out = new ArrayList<>();
				for (JSONObject t : s.all("threads")) {
					if (fid.equals(t.getString("fid"))) out.add(item(t));
				}
				// pinned first, then the latest activity
				out.sort((a, b) -> a.optInt("displayorder") != b.optInt("displayorder")
						? b.optInt("displayorder") - a.optInt("displayorder") : Long.compare(b.optLong("lastpost"), a.optLong("lastpost")));
				return StubServer.page(out, r);
			}
			case "favorite":
				return favorite(r);
			default:
				throw new Fail("bad_do", "未知的操作: " + action);
		}
	}

	/** The thread with one page of its posts; count is the number of replies. */
	private Object detail(Req r) throws JSONException {
		JSONObject t = thread(r);
		List<JSONObject> posts = posts(t.getString("tid"));
		JSONObject page = StubServer.page(posts, r);
		if (page.getInt("start") == 0) t.put("views", t.optInt("views") + 1);
		JSONArray list = page.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) list.put(i, view(list.getJSONObject(i)));
		return page.put("count", posts.size() - 1).put("thread", t).put("posts", page.remove("list"));
	}

	private Object favorite(Req r) throws JSONException {
		String uid = r.login().getString("uid"), op = String.valueOf(r.get("op"));
		if (op.equals("list")) {
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject f : s.all("thread_favorites")) {
				JSONObject t = s.find("threads", "tid", f.getString("tid"));
				if (uid.equals(f.getString("uid")) && t != null) {
					out.add(0, new JSONObject().put("favid", f.getString("favid")).put("id", t.getString("tid"))
							.put("idtype", "tid").put("title", t.getString("subject"))
							.put("description", "").put("dateline", f.getString("dateline")));
				}
			}
			return StubServer.page(out, r);
		}
		String tid = thread(r).getString("tid");
		JSONObject fav = null;
		for (JSONObject f : s.all("thread_favorites")) {
			if (uid.equals(f.getString("uid")) && tid.equals(f.getString("tid"))) fav = f;
		}
		if (op.equals("add")) {
			if (fav != null) throw new Fail("favorite_repeat", "您已收藏过该帖子");
			fav = new JSONObject().put("favid", s.nextId("thread_favorites", "favid")).put("uid", uid)
					.put("tid", tid).put("dateline", String.valueOf(StubServer.now()));
			s.list("thread_favorites").put(fav);
			return fav;
		}
		if (op.equals("del")) {
			if (fav == null) throw new Fail("favorite_missing", "您没有收藏该帖子");
			s.remove("thread_favorites", fav);
			return "取消收藏成功";
		}
		throw new Fail("bad_op", "未知的操作: " + op);
	}

	/** The thread named by tid, or a refusal. */
	private JSONObject thread(Req r) {
		JSONObject t = s.find("threads", "tid", r.need("tid"));
		if (t == null) throw new Fail("thread_not_found", "主题不存在或已被删除");
		return t;
	}

	/** A thread's posts: the first post, then the replies by time (a best answer moves up by its time). */
	static List<JSONObject> posts(StubServer s, String tid) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject p : s.all("posts")) if (tid.equals(p.optString("tid"))) out.add(p);
		out.sort((a, b) -> a.optInt("first") != b.optInt("first") ? b.optInt("first") - a.optInt("first")
				: a.optLong("dateline") != b.optLong("dateline") ? Long.compare(a.optLong("dateline"), b.optLong("dateline"))
				: a.optInt("position") - b.optInt("position"));
		return out;
	}

	private List<JSONObject> posts(String tid) {
		return posts(s, tid);
	}

	static String avatar(StubServer s, String uid) {
		return s.url("uc_server/avatar.php?uid=" + uid + "&size=middle");
	}

	private String avatar(String uid) {
		return avatar(s, uid);
	}

	/** One thread list item. */
	private JSONObject item(JSONObject t) throws JSONException {
		return new JSONObject(t.toString()).put("avatar", avatar(t.getString("authorid")));
	}

	/** One post as sent: full image URLs. */
	private JSONObject view(JSONObject p) throws JSONException {
		JSONObject o = new JSONObject(p.toString()).put("avatar", avatar(p.getString("authorid")));
		JSONArray images = new JSONArray(), src = p.optJSONArray("imagelist");
		for (int i = 0; src != null && i < src.length(); i++) images.put(s.url(src.getString(i)));
		return o.put("imagelist", src == null ? null : images);
	}
}
