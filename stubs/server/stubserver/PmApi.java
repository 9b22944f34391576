// Stand-in for the forum server: mod=user do=pm (chat sessions, one conversation, sending).
// State: "pms" ([{pmid, from, to, message, dateline, isnew}]; isnew "1" until the receiver reads it).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

class PmApi implements StubServer.Area {

	private final StubServer s;

	PmApi(StubServer s) {
		this.s = s;
	}

	@Override
	public Object handle(Req r) throws Exception {
		JSONObject me = r.login();
		String uid = me.getString("uid"), op = r.get("op");
		if (op == null) return sessions(r, uid);
		switch (op) {
			case "list": { // MessageListRequest: page 1 holds the newest messages, oldest first within a page
				String other = r.need("uid");
				List<JSONObject> talk = new ArrayList<>();
				for (JSONObject m : s.all("pms")) {
					if (between(m, uid, other)) {
						talk.add(new JSONObject().put("pmid", m.getString("pmid")).put("authorid", m.getString("from"))
								.put("author", name(m.getString("from"))).put("message", m.getString("message"))
								.put("dateline", m.getString("dateline")));
						if (uid.equals(m.getString("to"))) m.put("isnew", "0");
					}
				}
				int per = Math.max(1, r.num("perpage", 20)), n = talk.size();
				int page = Math.max(0, r.num("start", 0)) / per + 1, end = n - (page - 1) * per;
				JSONArray list = new JSONArray();
				for (int i = Math.max(0, end - per); i < end; i++) list.put(talk.get(i));
				return new JSONObject().put("count", String.valueOf(n)).put("perpage", per).put("page", page).put("list", list);
			}
			case "send": {
				String to = r.need("uid"), message = r.need("message");
				if (s.find("users", "uid", to) == null) throw new Fail("user_not_found", "用户不存在");
				if (to.equals(uid)) throw new Fail("self", "不能给自己发消息");
				String pmid = s.nextId("pms", "pmid");
				s.list("pms").put(new JSONObject().put("pmid", pmid).put("from", uid).put("to", to).put("message", message)
						.put("dateline", String.valueOf(StubServer.now())).put("isnew", "1"));
				return new JSONObject().put("pmid", pmid);
			}
			default:
				throw new Fail("bad_op", "未知的操作: " + op);
		}
	}

	/** ChatNotificationRequest: one row per partner, latest first; "new" counts the unread sent to me. */
	private JSONObject sessions(Req r, String uid) throws JSONException {
		Map<String, List<JSONObject>> byPartner = new LinkedHashMap<>();
		for (JSONObject m : s.all("pms")) {
			String other = uid.equals(m.getString("from")) ? m.getString("to") : uid.equals(m.getString("to")) ? m.getString("from") : null;
			if (other == null) continue;
			if (!byPartner.containsKey(other)) byPartner.put(other, new ArrayList<JSONObject>());
			byPartner.get(other).add(m);
		}
		List<JSONObject> rows = new ArrayList<>();
		for (Map.Entry<String, List<JSONObject>> e : byPartner.entrySet()) {
			List<JSONObject> talk = e.getValue();
			JSONObject first = talk.get(0), last = talk.get(talk.size() - 1);
			int unread = 0;
			for (JSONObject m : talk) if (uid.equals(m.getString("to")) && "1".equals(m.optString("isnew"))) unread++;
			String from = last.getString("from"), summary = last.getString("message");
			rows.add(new JSONObject().put("plid", first.getString("pmid")).put("uid", uid).put("new", String.valueOf(unread))
					.put("authorid", from).put("dateline", last.getString("dateline")).put("subject", summary)
					.put("message", summary).put("msgfromid", from).put("msgfrom", name(from))
					.put("msgtoid", e.getKey()).put("tousername", name(e.getKey())).put("pmid", last.getString("pmid"))
					.put("pmnum", String.valueOf(talk.size())).put("pmtype", "1").put("lastauthorid", from)
					.put("lastauthor", name(from)).put("lastsummary", summary).put("lastdateline", last.getString("dateline")));
		}
		rows.sort((a, b) -> Long.compare(b.optLong("pmid"), a.optLong("pmid")));
		JSONObject page = StubServer.page(rows, r);
		return page.put("page", page.getInt("start") / page.getInt("perpage") + 1);
	}

	private static boolean between(JSONObject m, String a, String b) throws JSONException {
		String from = m.getString("from"), to = m.getString("to");
		return from.equals(a) && to.equals(b) || from.equals(b) && to.equals(a);
	}

	private String name(String uid) throws JSONException {
		JSONObject u = s.find("users", "uid", uid);
		return u == null ? "" : u.getString("username");
	}
}
