// Stand-in for the messaging gateway (POST /im/router/rest, method taobao.openim.users.add).
// Added users live in state "im_users".
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Req;

class ImApi {

	static JSONObject handle(StubServer s, Req r) throws JSONException {
		if (!"taobao.openim.users.add".equals(r.get("method"))) {
			return error("isv.invalid-method", "不支持的方法: " + r.get("method"));
		}
		JSONArray infos;
		try {
			String raw = String.valueOf(r.get("userinfos")).trim();
			infos = raw.startsWith("[") ? new JSONArray(raw) : new JSONArray().put(new JSONObject(raw));
		} catch (JSONException e) {
			return error("isv.invalid-parameter:userinfos", "userinfos 格式错误");
		}
		JSONArray ok = new JSONArray(), failed = new JSONArray(), why = new JSONArray();
		for (int i = 0; i < infos.length(); i++) {
			JSONObject info = infos.getJSONObject(i);
			String id = info.optString("userid");
			if (id.isEmpty()) {
				failed.put(id);
				why.put("userid is empty");
			} else if (s.find("im_users", "userid", id) != null) {
				failed.put(id);
				why.put("data exist");
			} else {
				s.list("im_users").put(info);
				ok.put(id);
			}
		}
		JSONObject res = new JSONObject().put("uid_succ", new JSONObject().put("string", ok))
				.put("uid_fail", new JSONObject().put("string", failed))
				.put("fail_msg", new JSONObject().put("string", why));
		return new JSONObject().put("openim_users_add_response", res);
	}

	private static JSONObject error(String subCode, String subMsg) throws JSONException {
		return new JSONObject().put("error_response", new JSONObject().put("code", "40")
				.put("msg", "Invalid arguments").put("sub_code", subCode).put("sub_msg", subMsg));
	}
}
