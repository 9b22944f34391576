// Stand-in for the forum server's mod=post do=newthread, as PostNewRequest sends it (multipart token,
// fid, subject, message). New threads live in state "threads".
package stubserver;

import org.json.JSONObject;

import stubserver.StubServer.Req;

class PostNewThreadApi implements StubServer.Area {

	private final StubServer s;

	PostNewThreadApi(StubServer s) {
		this.s = s;
	}

	@Override
	public Object handle(Req r) throws Exception {
		JSONObject u = r.login();
		String tid = s.nextId("threads", "tid");
		s.list("threads").put(new JSONObject().put("tid", tid).put("fid", r.need("fid")).put("subject", r.need("subject"))
				.put("author", u.getString("username")).put("authorid", u.getString("uid"))
				.put("dateline", StubServer.now()).put("message", r.need("message")));
		return new JSONObject().put("tid", tid);
	}
}
