// Stand-in for the forum server: mod=user do=notice op=list (view=system: system notices;
// view=mypost with type=post or type=reward). State: "notices" ([{id, uid, type: system|post|reward,
// note, authorid, author, dateline, isnew, from_id, from_idtype}]); a listed notice is read after.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

class NoticeApi implements StubServer.Area {

	private final StubServer s;

	NoticeApi(StubServer s) {
		this.s = s;
	}

	@Override
	public Object handle(Req r) throws Exception {
		String uid = r.login().getString("uid"), op = String.valueOf(r.get("op"));
		if (!op.equals("list")) throw new Fail("bad_op", "未知的操作: " + op);
		String type = "system".equals(r.get("view")) ? "system" : r.need("type");
		List<JSONObject> mine = new ArrayList<>();
		for (JSONObject n : s.all("notices")) {
			if (uid.equals(n.getString("uid")) && type.equals(n.getString("type"))) mine.add(0, n);
		}
		JSONObject page = StubServer.page(mine, r);
		JSONArray list = page.getJSONArray("list");
		JSONObject byId = new JSONObject(); // the list goes as an object keyed by id, newest first
		for (int i = 0; i < list.length(); i++) {
			JSONObject n = list.getJSONObject(i);
			byId.put(n.getString("id"), view(n));
			n.put("isnew", "0");
		}
		return page.put("list", byId);
	}

	private static JSONObject view(JSONObject n) throws JSONException {
		return new JSONObject().put("id", n.getString("id")).put("uid", n.getString("uid")).put("type", n.getString("type"))
				.put("new", n.optString("isnew", "0")).put("authorid", n.optString("authorid", "0"))
				.put("author", n.optString("author")).put("note", n.getString("note")).put("dateline", n.getString("dateline"))
				.put("from_id", n.optString("from_id", "0")).put("from_idtype", n.optString("from_idtype"))
				.put("from_num", "1").put("category", "system".equals(n.getString("type")) ? "system" : "mypost")
				.put("style", "").put("rowid", "");
	}

	/** Adds an unread notice for uid from the given user about a thread. */
	static void add(StubServer s, String uid, String type, JSONObject from, String note, String tid) throws JSONException {
		s.list("notices").put(new JSONObject().put("id", s.nextId("notices", "id")).put("uid", uid).put("type", type)
				.put("note", note).put("authorid", from.getString("uid")).put("author", from.getString("username"))
				.put("dateline", String.valueOf(StubServer.now())).put("isnew", "1").put("from_id", tid).put("from_idtype", "tid"));
	}
}
