// Stand-in for the forum server: mod=thread do=me (MinePostRequest): my threads, newest first; with
// type=reply the threads I replied to, with my replies in "posts". "forumnames" names the forums
// (circles or question forums) of the listed threads. State: "threads", "posts", "groups", "forums".
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Req;

class MineThreadApi implements StubServer.Area {

	private final StubServer s;

	MineThreadApi(StubServer s) {
		this.s = s;
	}

	@Override
	public Object handle(Req r) throws Exception {
		String uid = r.login().getString("uid");
		boolean replies = "reply".equals(r.get("type"));
		List<JSONObject> threads = new ArrayList<>();
		for (JSONObject t : s.all("threads")) {
			boolean mine = false;
			for (JSONObject p : ThreadApi.posts(s, t.getString("tid"))) {
				mine |= uid.equals(p.getString("authorid")) && (replies ? p.optInt("first") == 0 : p.optInt("first") == 1);
			}
			if (mine) threads.add(t);
		}
		threads.sort((a, b) -> Long.compare(b.optLong("dateline"), a.optLong("dateline")));
		JSONObject page = StubServer.page(threads, r);
		JSONArray list = page.getJSONArray("list"), out = new JSONArray(), posts = new JSONArray();
		JSONObject forums = new JSONObject();
		for (int i = 0; i < list.length(); i++) {
			JSONObject t = list.getJSONObject(i), f = s.find("groups", "fid", t.getString("fid"));
			if (f == null) f = s.find("forums", "fid", t.getString("fid"));
			if (f != null) forums.put(f.getString("fid"), new JSONObject().put("fid", f.getString("fid")).put("name", f.getString("name")));
			out.put(new JSONObject().put("tid", t.getString("tid")).put("fid", t.getString("fid")).put("subject", t.getString("subject"))
					.put("dbdateline", t.getString("dateline")).put("authorid", t.getString("authorid")).put("author", t.getString("author")));
			for (JSONObject p : ThreadApi.posts(s, t.getString("tid"))) {
				if (replies && p.optInt("first") == 0 && uid.equals(p.getString("authorid"))) {
					posts.put(new JSONObject().put("pid", p.getString("pid")).put("tid", p.getString("tid"))
							.put("message", p.getString("message")).put("dateline", p.getString("dateline")));
				}
			}
		}
		return page.put("list", out).put("forumnames", forums).put("posts", posts);
	}
}
