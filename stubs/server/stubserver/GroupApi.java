// Stand-in for the forum server: mod=group (circle categories, lists, search, my circles, join, out, create).
// State: "group_categories" (fid, name, displayorder) and "groups" (fid, fup = category fid, name,
// description, icon, banner, founderuid, foundername, dateline, members = uids); a circle's thread
// count comes from "threads".
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

class GroupApi implements StubServer.Area {

	private final StubServer s;

	GroupApi(StubServer s) {
		this.s = s;
	}

	@Override
	public Object handle(Req r) throws Exception {
		String action = r.get("do");
		if (action == null) { // CircleCategoryRequest: the categories, keyed by fid, under "first"
			JSONObject first = new JSONObject();
			for (JSONObject c : s.all("group_categories")) first.put(c.getString("fid"), c);
			return new JSONObject().put("first", first);
		}
		switch (action) {
			case "list": {
				String gid = r.need("gid");
				JSONObject u = r.user();
				List<JSONObject> out = new ArrayList<>();
				for (JSONObject g : s.all("groups")) {
					if (gid.equals(g.getString("fup"))) out.add(item(g, u));
				}
				return StubServer.page(out, r);
			}
			case "search": { // CircleSearchRequest: the keyword in name or description
				String key = r.need("keyword").toLowerCase();
				JSONObject u = r.user();
				List<JSONObject> out = new ArrayList<>();
				for (JSONObject g : s.all("groups")) {
					if ((g.getString("name") + " " + g.getString("description")).toLowerCase().contains(key)) out.add(item(g, u));
				}
				return StubServer.page(out, r);
			}
			case "my": {
				String uid = r.login().getString("uid");
				boolean manager = "manager".equals(r.get("op"));
				List<JSONObject> out = new ArrayList<>();
				for (JSONObject g : s.all("groups")) {
					boolean founder = uid.equals(g.getString("founderuid"));
					if (manager ? founder : !founder && isMember(g, uid)) out.add(item(g, null));
				}
				return StubServer.page(out, r);
			}
			case "join": {
				JSONObject u = r.login(), g = group(r);
				if (isMember(g, u.getString("uid"))) throw new Fail("group_has_joined", "您已经加入了这个圈子");
				g.getJSONArray("members").put(u.getString("uid"));
				return new JSONObject().put("fid", g.getString("fid"));
			}
			case "out": {
				JSONObject u = r.login(), g = group(r);
				String uid = u.getString("uid");
				if (uid.equals(g.getString("founderuid"))) throw new Fail("group_exit_founder", "圈主不能退出自己的圈子");
				if (!isMember(g, uid)) throw new Fail("group_not_joined", "您还没有加入这个圈子");
				JSONArray kept = new JSONArray(), members = g.getJSONArray("members");
				for (int i = 0; i < members.length(); i++) {
					if (!uid.equals(members.getString(i))) kept.put(members.getString(i));
				}
				g.put("members", kept);
				return new JSONObject().put("fid", g.getString("fid"));
			}
			case "create": {
				JSONObject u = r.login();
				String parent = r.need("parentid"), name = r.need("name"), description = r.need("descriptionnew");
				if (s.find("group_categories", "fid", parent) == null) throw new Fail("group_category_missing", "请选择圈子分类");
				if (s.find("groups", "name", name) != null) throw new Fail("group_name_exists", "该圈子名称已经存在");
				String fid = nextFid();
				JSONObject g = new JSONObject().put("fid", fid).put("fup", parent).put("name", name)
						.put("description", description).put("icon", "static/group_" + fid + ".png")
						.put("banner", "static/group_" + fid + "_banner.png").put("founderuid", u.getString("uid"))
						.put("foundername", u.getString("username")).put("dateline", StubServer.now())
						.put("members", new JSONArray().put(u.getString("uid")));
				s.list("groups").put(g);
				return new JSONObject().put("fid", fid);
			}
			default:
				throw new Fail("bad_do", "未知的操作: " + action);
		}
	}

	/** The circle named by fid, or a refusal. */
	private JSONObject group(Req r) {
		JSONObject g = s.find("groups", "fid", r.need("fid"));
		if (g == null) throw new Fail("group_not_found", "圈子不存在");
		return g;
	}

	private static boolean isMember(JSONObject g, String uid) {
		JSONArray members = g.optJSONArray("members");
		for (int i = 0; members != null && i < members.length(); i++) {
			if (uid.equals(members.optString(i))) return true;
		}
		return false;
	}

	/** Circles and categories share the forum ids. */
	private String nextFid() {
		return String.valueOf(Math.max(Long.parseLong(s.nextId("groups", "fid")), Long.parseLong(s.nextId("group_categories", "fid"))));
	}

	/** One list item; joined (1/0) only when the user is given. */
	private JSONObject item(JSONObject g, JSONObject u) throws JSONException {
		String fid = g.getString("fid");
		int threads = 0;
		for (JSONObject t : s.all("threads")) if (fid.equals(t.optString("fid"))) threads++;
		JSONObject o = new JSONObject().put("fid", fid).put("fup", g.getString("fup")).put("name", g.getString("name"))
				.put("description", g.getString("description")).put("threads", String.valueOf(threads))
				.put("membernum", String.valueOf(g.getJSONArray("members").length()))
				.put("icon", g.getString("icon")).put("banner", g.getString("banner"))
				.put("founderuid", g.getString("founderuid")).put("foundername", g.getString("foundername"));
		if (u != null) o.put("joined", isMember(g, u.getString("uid")) ? 1 : 0);
		return o;
	}
}
