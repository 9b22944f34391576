// Stand-in for the forum server: mod=portal (news categories, lists, detail, comments, favorites,
// search). State: "portal_categories", "portal_articles", "portal_comments", "portal_favorites".
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

class PortalApi implements StubServer.Area {

	private final StubServer s;

	PortalApi(StubServer s) {
		this.s = s;
	}

	@Override
	public Object handle(Req r) throws Exception {
		String action = r.get("do");
		if (action == null) { // NewsCategoryRequest: every category, keyed by catid
			JSONObject cats = new JSONObject();
			for (JSONObject c : s.all("portal_categories")) cats.put(c.getString("catid"), c);
			return cats;
		}
		switch (action) {
			case "list": {
				String catid = r.get("catid"), tag = r.get("tags[]");
				List<JSONObject> out = new ArrayList<>();
				for (JSONObject a : articles()) {
					if ((catid == null || catid.equals(a.getString("catid")))
							&& (tag == null || tag.isEmpty() || hasTag(a, Integer.parseInt(tag)))) {
						out.add(item(a, r.num("maxpicsnum", 99)));
					}
				}
				return StubServer.page(out, r);
			}
			case "search": {
				String key = r.need("keyword").toLowerCase();
				List<JSONObject> out = new ArrayList<>();
				for (JSONObject a : articles()) {
					if ((a.getString("title") + " " + a.optString("summary")).toLowerCase().contains(key)) {
						out.add(item(a, 99));
					}
				}
				return StubServer.page(out, r);
			}
			case "detail": {
				JSONObject a = article(r);
				a.put("viewnum", a.optInt("viewnum") + 1);
				JSONObject art = new JSONObject().put("aid", a.getString("aid")).put("catid", a.getString("catid"))
						.put("title", a.getString("title")).put("summary", a.optString("summary"))
						.put("author", a.optString("author")).put("from", a.optString("from"))
						.put("dateline", a.getString("dateline")).put("viewnum", a.getString("viewnum"))
						.put("commentnum", String.valueOf(comments(a).size()));
				JSONObject data = new JSONObject().put("article", art);
				JSONArray pages = a.optJSONArray("content");
				if (pages == null) {
					art.put("contents", "1");
					data.put("content", new JSONObject().put("content", a.optString("content")));
				} else {
					art.put("contents", String.valueOf(pages.length()));
					JSONArray contents = new JSONArray();
					for (int i = 0; i < pages.length(); i++) {
						contents.put(new JSONObject().put("content", pages.getString(i)));
					}
					data.put("contents", contents);
				}
				return data;
			}
			case "comment": {
				List<JSONObject> out = new ArrayList<>();
				for (JSONObject c : comments(article(r))) {
					out.add(new JSONObject().put("cid", c.getString("cid")).put("aid", c.getString("aid"))
							.put("uid", c.getString("uid")).put("username", c.optString("username"))
							.put("avatar", s.url("uc_server/avatar.php?uid=" + c.getString("uid") + "&size=middle"))
							.put("message", c.getString("message")).put("dateline", c.getString("dateline")));
				}
				return StubServer.page(out, r);
			}
			case "commentcp": {
				JSONObject u = r.login(), a = article(r);
				JSONObject c = new JSONObject().put("cid", s.nextId("portal_comments", "cid"))
						.put("aid", a.getString("aid")).put("uid", u.getString("uid"))
						.put("username", u.getString("username")).put("message", r.need("message"))
						.put("dateline", String.valueOf(StubServer.now()));
				s.list("portal_comments").put(c);
				return c;
			}
			case "favorite":
				return favorite(r);
			default:
				throw new Fail("bad_do", "未知的操作: " + action);
		}
	}

	private Object favorite(Req r) throws JSONException {
		JSONObject u = r.login();
		String op = String.valueOf(r.get("op"));
		if (op.equals("list")) {
			List<JSONObject> favs = new ArrayList<>();
			for (JSONObject f : s.all("portal_favorites")) {
				JSONObject a = s.find("portal_articles", "aid", f.getString("aid"));
				if (u.getString("uid").equals(f.getString("uid")) && a != null) {
					favs.add(0, new JSONObject().put("favid", f.getString("favid")).put("id", a.getString("aid"))
							.put("title", a.getString("title")).put("description", a.optString("summary"))
							.put("dateline", f.getString("dateline")));
				}
			}
			return StubServer.page(favs, r);
		}
		String aid = article(r).getString("aid");
		JSONObject fav = null;
		for (JSONObject f : s.all("portal_favorites")) {
			if (u.getString("uid").equals(f.getString("uid")) && aid.equals(f.getString("aid"))) fav = f;
		}
		if (op.equals("add")) {
			if (fav != null) throw new Fail("favorite_repeat", "您已收藏过这篇文章");
			fav = new JSONObject().put("favid", s.nextId("portal_favorites", "favid")).put("uid", u.getString("uid"))
					.put("aid", aid).put("dateline", String.valueOf(StubServer.now()));
			s.list("portal_favorites").put(fav);
			return fav;
		}
		if (op.equals("del")) {
			if (fav == null) throw new Fail("favorite_missing", "您没有收藏这篇文章");
			s.remove("portal_favorites", fav);
			return "取消收藏成功";
		}
		throw new Fail("bad_op", "未知的操作: " + op);
	}

	/** The article named by aid, or a refusal. */
	private JSONObject article(Req r) {
		JSONObject a = s.find("portal_articles", "aid", r.need("aid"));
		if (a == null) throw new Fail("article_not_found", "文章不存在");
		return a;
	}

	/** Articles, newest first. */
	private List<JSONObject> articles() {
		List<JSONObject> all = s.all("portal_articles");
		all.sort((a, b) -> Long.compare(b.optLong("dateline"), a.optLong("dateline")));
		return all;
	}

	/** An article's comments, newest first. */
	private List<JSONObject> comments(JSONObject a) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject c : s.all("portal_comments")) {
			if (a.optString("aid").equals(c.optString("aid"))) out.add(0, c);
		}
		return out;
	}

	private static boolean hasTag(JSONObject a, int tag) {
		JSONArray tags = a.optJSONArray("tags");
		for (int i = 0; tags != null && i < tags.length(); i++) {
			if (tags.optInt(i) == tag) return true;
		}
		return false;
	}

	/** One list item: full picture URLs (pic is the first one's thumbnail), only the tags it has (as 1). */
	private JSONObject item(JSONObject a, int maxPics) throws JSONException {
		JSONArray pics = new JSONArray(), src = a.optJSONArray("pics");
		for (int i = 0; src != null && i < src.length() && i < maxPics; i++) pics.put(s.url(src.getString(i)));
		JSONObject tags = new JSONObject();
		for (int t = 1; t <= 8; t++) if (hasTag(a, t)) tags.put(String.valueOf(t), 1);
		long dateline = a.getLong("dateline");
		return new JSONObject().put("aid", a.getString("aid")).put("catid", a.getString("catid"))
				.put("title", a.getString("title")).put("summary", a.optString("summary"))
				.put("pic", pics.length() > 0 ? pics.getString(0) + ".thumb.jpg" : "").put("pics", pics)
				.put("dateline", StubServer.date(dateline, "yyyy-MM-dd HH:mm")).put("timestamp", String.valueOf(dateline))
				.put("viewnum", String.valueOf(a.optInt("viewnum"))).put("commentnum", String.valueOf(comments(a).size()))
				.put("tags", tags);
	}
}
