// Stand-in for the forum server: mod=user (login, register, update, space), the uc_server avatar
// upload and avatar.php. Users live in state "users".
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

class UserApi implements StubServer.Area {

	/** Profile fields every user reply carries, as strings. */
	static final String[] PROFILE = {"gender", "birthyear", "birthmonth", "birthday", "affectivestatus",
			"lookingfor", "height", "bloodtype", "weight", "nationality", "resideprovince", "residecity",
			"residedist", "bio", "field1", "field2", "mobile", "avatarstatus"};
	/** Fields do=update may change (UserUpdateRequest, PhotoSyncRequest). */
	static final String[] EDITABLE = {"field1", "field2", "mobile", "gender", "birthyear", "birthmonth",
			"birthday", "affectivestatus", "lookingfor", "bio", "resideprovince", "residecity", "avatarstatus"};

	private final StubServer s;

	UserApi(StubServer s) {
		this.s = s;
	}

	@Override
	public Object handle(Req r) throws Exception {
		String action = String.valueOf(r.get("do"));
		switch (action) {
			case "login": {
				JSONObject u = s.find("users", "username", r.need("username"));
				if (u == null || !u.optString("password").equals(r.get("password"))) {
					throw new Fail("login_invalid", "用户名或密码错误");
				}
				token(u);
				return view(u, true);
			}
			case "register": {
				String name = r.need("username"), password = r.need("password");
				if (s.find("users", "username", name) != null) throw new Fail("username_taken", "该用户名已被注册");
				JSONObject u = new JSONObject().put("uid", s.nextId("users", "uid")).put("username", name)
						.put("password", password).put("email", r.p.containsKey("email") ? r.get("email") : "")
						.put("gender", "0").put("avatarstatus", "0").put("regdate", StubServer.now());
				s.list("users").put(u);
				token(u);
				return view(u, true);
			}
			case "update": {
				JSONObject u = r.login();
				for (String f : EDITABLE) {
					if (r.p.containsKey(f)) u.put(f, r.get(f));
				}
				return view(u, false);
			}
			case "space": {
				JSONObject u = s.find("users", "uid", r.need("uid"));
				if (u == null) throw new Fail("user_not_found", "用户不存在");
				return view(u, false);
			}
			default:
				throw new Fail("bad_do", "未知的操作: " + action);
		}
	}

	/** The user's token, made at first login or register. */
	String token(JSONObject u) {
		if (u == null) return null;
		try {
			if (u.optString("token").isEmpty()) u.put("token", StubServer.newToken());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return u.optString("token");
	}

	/** The user as the app reads it; own=true adds token, password and email (login, register). */
	JSONObject view(JSONObject u, boolean own) throws JSONException {
		String uid = u.getString("uid");
		JSONObject o = new JSONObject().put("uid", uid).put("username", u.getString("username"))
				.put("avatar", s.url("uc_server/avatar.php?uid=" + uid + "&size=middle"));
		if (own) {
			o.put("token", u.getString("token")).put("password", u.getString("password"))
					.put("email", u.optString("email"));
		}
		for (String f : PROFILE) o.put(f, u.optString(f));
		return o;
	}

	/** POST /uc_server/app.php, multipart uid + uploadedfile: keeps the picture as the user's avatar. */
	Object upload(Req r) throws Exception {
		String uid = r.need("uid");
		if (s.find("users", "uid", uid) == null) throw new Fail("user_not_found", "用户不存在");
		byte[] file = r.files.get("uploadedfile");
		if (file == null || file.length == 0) throw new Fail("no_file", "没有上传图片");
		s.uploads.put("/avatar/" + uid, file);
		return s.url("uc_server/avatar.php?uid=" + uid + "&size=middle");
	}

	/** GET /uc_server/avatar.php?uid=..&size=..: the uploaded picture, or a plain default one. */
	byte[] avatar(Req r) {
		byte[] file = s.uploads.get("/avatar/" + r.get("uid"));
		return file != null ? file : StubServer.png(0);
	}
}
