// Stand-in for the forum server: mod=user do=search (members who joined the friend module) and
// do=friend (requests, accepting, ignoring, lists). State: "friends" ([{uid, fuid}], one record
// each way) and "friend_requests" ([{uid: asked, fuid: asking, dateline, note}]).
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

class FriendApi implements StubServer.Area {

	private final StubServer s;
	private final UserApi users;

	FriendApi(StubServer s) {
		this.s = s;
		users = new UserApi(s);
	}

	@Override
	public Object handle(Req r) throws Exception {
		return "search".equals(r.get("do")) ? search(r) : friend(r);
	}

	/** FriendSearchRequest: equal fields, a birthyear range; "list" keyed by uid; isfriend only for friends. */
	private JSONObject search(Req r) throws JSONException {
		JSONObject me = r.user();
		int minYear = r.num("birthyear[min]", 1), maxYear = r.num("birthyear[max]", 9999);
		boolean ranged = r.p.containsKey("birthyear[min]") || r.p.containsKey("birthyear[max]");
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject u : s.all("users")) {
			int year = u.optInt("birthyear", 0);
			if (same(r, u, "field1") && same(r, u, "gender") && same(r, u, "resideprovince") && same(r, u, "residecity")
					&& (!ranged || year >= minYear && year <= maxYear)) {
				JSONObject o = users.view(u, false).put("email", u.optString("email"));
				if (me != null && link(me.getString("uid"), u.getString("uid")) != null) o.put("isfriend", "1");
				found.add(o);
			}
		}
		JSONObject page = StubServer.page(found, r);
		JSONArray list = page.getJSONArray("list");
		JSONObject byUid = new JSONObject();
		for (int i = 0; i < list.length(); i++) byUid.put(list.getJSONObject(i).getString("uid"), list.get(i));
		return page.put("list", byUid);
	}

	private static boolean same(Req r, JSONObject u, String field) {
		return r.get(field) == null || r.get(field).equals(u.optString(field));
	}

	private Object friend(Req r) throws JSONException {
		String me = r.login().getString("uid"), op = String.valueOf(r.get("op"));
		List<JSONObject> out = new ArrayList<>();
		switch (op) {
			case "add": { // a request to uid, or accepting the one uid sent
				JSONObject other = other(r, me);
				String uid = other.getString("uid");
				if (link(me, uid) != null) throw new Fail("already_friend", "你们已经是好友了");
				JSONObject asked = request(me, uid);
				if (asked != null) {
					s.remove("friend_requests", asked);
					s.list("friends").put(new JSONObject().put("uid", me).put("fuid", uid));
					s.list("friends").put(new JSONObject().put("uid", uid).put("fuid", me));
					return "friend";
				}
				if (request(uid, me) != null) throw new Fail("request_sent", "已经发送过好友请求，请等待验证");
				s.list("friend_requests").put(new JSONObject().put("uid", uid).put("fuid", me)
						.put("dateline", String.valueOf(StubServer.now())).put("note", r.p.containsKey("note") ? r.get("note") : ""));
				return "request";
			}
			case "ignore": { // refuses uid's request, or ends the friendship with uid
				String uid = other(r, me).getString("uid");
				JSONObject[] gone = {request(me, uid), link(me, uid), link(uid, me)};
				String[] keys = {"friend_requests", "friends", "friends"};
				boolean any = false;
				for (int i = 0; i < gone.length; i++) {
					if (gone[i] != null) s.remove(keys[i], gone[i]);
					any |= gone[i] != null;
				}
				if (!any) throw new Fail("not_friend", "对方不是你的好友");
				return "ignore";
			}
			case "list": // MineFriendListRequest
				for (JSONObject f : s.all("friends")) {
					if (me.equals(f.getString("uid"))) {
						JSONObject u = s.find("users", "uid", f.getString("fuid"));
						out.add(new JSONObject().put("uid", u.getString("uid")).put("username", u.getString("username"))
								.put("avatar", s.url("uc_server/avatar.php?uid=" + u.getString("uid") + "&size=middle")));
					}
				}
				return StubServer.page(out, r);
			case "request": // FriendNotificationRequest: requests waiting for me, newest first
				for (JSONObject q : s.all("friend_requests")) {
					if (me.equals(q.getString("uid"))) {
						out.add(0, new JSONObject(q.toString())
								.put("fusername", s.find("users", "uid", q.getString("fuid")).getString("username")));
					}
				}
				return StubServer.page(out, r);
			default:
				throw new Fail("bad_op", "未知的操作: " + op);
		}
	}

	private JSONObject other(Req r, String me) {
		JSONObject u = s.find("users", "uid", r.need("uid"));
		if (u == null) throw new Fail("user_not_found", "用户不存在");
		if (me.equals(r.get("uid"))) throw new Fail("self", "不能加自己为好友");
		return u;
	}

	private JSONObject link(String uid, String fuid) throws JSONException {
		for (JSONObject f : s.all("friends")) {
			if (uid.equals(f.getString("uid")) && fuid.equals(f.getString("fuid"))) return f;
		}
		return null;
	}

	/** The request from fuid waiting for uid, or null. */
	private JSONObject request(String uid, String fuid) throws JSONException {
		for (JSONObject q : s.all("friend_requests")) {
			if (uid.equals(q.getString("uid")) && fuid.equals(q.getString("fuid"))) return q;
		}
		return null;
	}
}
