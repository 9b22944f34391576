// Stand-in for the forum server (Discuz-like app.php) that the app talks to; tests only.
// HTTP, body parsing, the {"success","code","data"} envelope, state loading and dispatch by mod.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	/** One area of the server, picked by the mod param; returns the envelope's data. */
	public interface Area {
		Object handle(Req r) throws Exception;
	}

	/** A refusal: answered as success=false with the message as data. */
	public static class Fail extends RuntimeException {
		final String code;

		public Fail(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One request: text params (query, form or multipart) and uploaded files. */
	public static class Req {
		public final Map<String, String> p = new HashMap<>();
		public final Map<String, byte[]> files = new HashMap<>();
		final StubServer s;

		Req(StubServer s) {
			this.s = s;
		}

		public String get(String key) {
			return p.get(key);
		}

		public String need(String key) {
			String v = p.get(key);
			if (v == null || v.trim().isEmpty()) throw new Fail("bad_param", "缺少参数: " + key);
			return v.trim();
		}

		public int num(String key, int def) {
			try {
				return Integer.parseInt(p.get(key).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		/** The token's user, or null. */
		public JSONObject user() {
			String token = p.get("token");
			return token == null || token.isEmpty() ? null : s.find("users", "token", token);
		}

		/** The token's user; refuses when the token is missing or unknown. */
		public JSONObject login() {
			JSONObject u = user();
			if (u == null) throw new Fail("not_loggedin", "请先登录");
			return u;
		}
	}

	private static StubServer running;

	/** The server's own address, e.g. http://127.0.0.1:18080 (no trailing slash). */
	public final String base;
	/** The whole changing state, as loaded from data.json. */
	public JSONObject state;
	/** Uploaded files by path, e.g. /avatar/1. */
	public final Map<String, byte[]> uploads = new HashMap<>();
	private final Map<String, Area> areas = new HashMap<>();
	private final UserApi users = new UserApi(this);
	private HttpServer http;

	private StubServer(String base) {
		this.base = base.replaceAll("/+$", "");
		areas.put("user", users);
		areas.put("portal", new PortalApi(this));
		areas.put("group", new GroupApi(this));
		areas.put("thread", new ThreadApi(this));
		areas.put("post", new PostApi(this));
		areas.put("forum", new QaaApi(this));
		areas.put("thread.search", new QaaApi(this));
		areas.put("thread.bestanswer", new QaaApi(this));
		areas.put("user.search", new FriendApi(this));
		areas.put("user.friend", areas.get("user.search"));
		areas.put("user.pm", new PmApi(this));
		areas.put("user.notice", new NoticeApi(this));
		areas.put("thread.me", new MineThreadApi(this));
	}

	public static synchronized StubServer start() {
		if (running == null) {
			StubServer s = new StubServer(System.getProperty("evnetor.server", "http://127.0.0.1:18080"));
			s.reset();
			URI uri = URI.create(s.base);
			try {
				s.http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), 0);
			} catch (IOException e) {
				throw new IllegalStateException("stub server cannot listen on " + s.base, e);
			}
			s.http.createContext("/", s::exchange);
			s.http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4)); // a slow client holds up no other
			s.http.start();
			running = s;
		}
		return running;
	}

	/** Reloads the seed state from stubs/server/data.json and drops uploads. */
	public synchronized void reset() {
		try {
			state = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot load stubs/server/data.json", e);
		}
		uploads.clear();
	}

	public void stop() {
		synchronized (StubServer.class) {
			if (http != null) http.stop(0);
			http = null;
			if (running == this) running = null;
		}
	}

	/** Lets a later area register itself for a mod, or for one do of a mod ("mod.do"). */
	public synchronized void area(String mod, Area area) {
		areas.put(mod, area);
	}

	/** A token for the named user, as login would give it; for tests that skip the login screen. */
	public synchronized String tokenFor(String username) {
		return users.token(find("users", "username", username));
	}

	// ---- helpers for the areas ----

	/** A full URL for a path relative to the server (absolute URLs are kept). */
	public String url(String path) {
		return path.isEmpty() || path.startsWith("http") ? path : base + "/" + path.replaceFirst("^/+", "");
	}

	public JSONArray list(String key) {
		JSONArray a = state.optJSONArray(key);
		if (a == null) {
			a = new JSONArray();
			try {
				state.put(key, a);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return a;
	}

	/** The first object in state[key] whose field equals value, or null. */
	public JSONObject find(String key, String field, String value) {
		for (JSONObject o : all(key)) {
			if (value != null && value.equals(o.optString(field, null))) return o;
		}
		return null;
	}

	public List<JSONObject> all(String key) {
		JSONArray a = list(key);
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) out.add(a.optJSONObject(i));
		return out;
	}

	/** Removes the given object (by identity) from state[key]. */
	public void remove(String key, JSONObject o) throws JSONException {
		JSONArray kept = new JSONArray();
		for (JSONObject x : all(key)) if (x != o) kept.put(x);
		state.put(key, kept);
	}

	/** One more than the largest numeric field in state[key], as a string. */
	public String nextId(String key, String field) {
		long max = 0;
		for (JSONObject o : all(key)) max = Math.max(max, Long.parseLong(o.optString(field, "0")));
		return String.valueOf(max + 1);
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static String date(long unix, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(unix * 1000));
	}

	public static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The page the request asks for (page or start, perpage; 20 per page by default). */
	public static JSONObject page(List<JSONObject> all, Req r) throws JSONException {
		int per = r.num("perpage", 20);
		if (per <= 0) per = 20;
		int start = r.p.containsKey("start") ? r.num("start", 0) : (r.num("page", 1) - 1) * per;
		start = Math.max(0, start);
		JSONArray list = new JSONArray();
		for (int i = start; i < all.size() && i < start + per; i++) list.put(all.get(i));
		return new JSONObject().put("count", String.valueOf(all.size())).put("perpage", per)
				.put("start", start).put("list", list);
	}

	/** A small solid PNG whose colour comes from the seed. */
	public static byte[] png(int seed) {
		int w = 64, h = 48, rgb = 0x404040 | (seed * 0x9E3779B1 & 0xBFBFBF);
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		byte[] buf = new byte[raw.length + 64];
		int n = d.deflate(buf);
		d.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", Arrays.copyOf(buf, n));
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int len = data.length;
		long c = crc.getValue();
		out.writeBytes(new byte[] {(byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len});
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}

	// ---- HTTP ----

	private void exchange(HttpExchange ex) {
		try {
			Req r = parse(ex);
			URI uri = ex.getRequestURI(); // a path starting "//" parses as an authority
			String path = ((uri.getAuthority() == null ? "" : "/" + uri.getAuthority()) + uri.getPath()).replaceAll("/+", "/");
			synchronized (this) {
				route(ex, path, r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String path, Req r) throws Exception {
		String json = "application/json; charset=utf-8";
		if (path.equals("/app.php")) {
			String mod = r.get("mod");
			// an area may take one do of a mod ("thread.search") apart from the rest of the mod
			Area area = mod == null ? null : areas.getOrDefault(mod + "." + r.get("do"), areas.get(mod));
			send(ex, 200, json, envelope(area == null ? x -> {
				throw new Fail("bad_mod", "未知的模块: " + mod);
			} : area, r));
		} else if (path.equals("/uc_server/app.php")) {
			send(ex, 200, json, envelope(users::upload, r));
		} else if (path.equals("/uc_server/avatar.php")) {
			byte[] pic = users.avatar(r);
			send(ex, 200, pic[0] == (byte) 0xFF ? "image/jpeg" : "image/png", pic);
		} else if (path.equals("/m/AndroidUpdate.txt")) {
			JSONObject v = new JSONObject(state.getJSONObject("version").toString());
			v.put("downloadURL", url(v.getString("downloadURL")));
			send(ex, 200, json, v.toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/about.html")) {
			send(ex, 200, "text/html; charset=utf-8", state.getString("about").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/im/router/rest")) {
			send(ex, 200, json, ImApi.handle(this, r).toString().getBytes(StandardCharsets.UTF_8));
		} else if (uploads.containsKey(path)) {
			send(ex, 200, "application/octet-stream", uploads.get(path));
		} else if (path.startsWith("/static/") && path.matches(".*\\.png(\\.thumb\\.jpg)?")) {
			send(ex, 200, "image/png", png(path.replace(".thumb.jpg", "").hashCode()));
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private byte[] envelope(Area area, Req r) throws JSONException {
		JSONObject env = new JSONObject();
		try {
			Object data = area.handle(r);
			env.put("success", true).put("code", "0").put("data", data);
		} catch (Fail f) {
			env.put("success", false).put("code", f.code).put("data", f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			env.put("success", false).put("code", "error").put("data", "服务器错误: " + e);
		}
		return env.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	private Req parse(HttpExchange ex) throws IOException {
		Req r = new Req(this);
		form(r, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int b = type.indexOf("boundary=");
		if (type.startsWith("multipart/") && b >= 0) {
			multipart(r, body, type.substring(b + 9).replaceAll("[\";].*$|^\"", ""));
		} else {
			form(r, new String(body, StandardCharsets.UTF_8));
		}
		return r;
	}

	/** a=1&b=2& (Volley leaves a trailing '&'); a repeated list key (k[]) keeps its values joined by ','. */
	private static void form(Req r, String s) {
		if (s == null) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			k = URLDecoder.decode(k, StandardCharsets.UTF_8);
			v = URLDecoder.decode(v, StandardCharsets.UTF_8);
			r.p.put(k, k.endsWith("[]") && r.p.containsKey(k) ? r.p.get(k) + "," + v : v);
		}
	}

	/** Text parts become params, parts with a filename become files. */
	private static void multipart(Req r, byte[] body, String boundary) {
		String all = new String(body, StandardCharsets.ISO_8859_1), dash = "--" + boundary;
		int at = all.indexOf(dash);
		while (at >= 0) {
			int headStart = at + dash.length();
			if (all.startsWith("--", headStart)) break;
			int headEnd = all.indexOf("\r\n\r\n", headStart);
			int next = all.indexOf("\r\n" + dash, headEnd);
			if (headEnd < 0 || next < 0) break;
			String head = all.substring(headStart, headEnd);
			byte[] data = all.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			String name = match(head, "[; ]name=\"([^\"]*)\"", null);
			if (name != null) {
				name = new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				if (head.contains("filename=")) r.files.put(name, data);
				else r.p.put(name, new String(data, Charset.forName(match(head, "(?i)charset=([\\w-]+)", "UTF-8"))));
			}
			at = next + 2;
		}
	}

	private static String match(String s, String regex, String def) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.find() ? m.group(1) : def;
	}
}
