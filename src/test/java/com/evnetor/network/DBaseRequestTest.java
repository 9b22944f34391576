package com.evnetor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.TestUtil;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DBaseRequest's envelope: success goes to parseResponse, failure and a missing flag to the error listener. */
@RunWith(RobolectricTestRunner.class)
public class DBaseRequestTest {
    private HttpServer server;
    private String reply;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Object send(String body) throws Exception {
        reply = body;
        final AtomicReference<Object> result = new AtomicReference<>();
        DBaseRequest request = new DBaseRequest("http://127.0.0.1:" + server.getAddress().getPort(), "/app.php",
                null, error -> result.set(error)) {
            @Override
            protected void parseResponse(JSONObject response, DBaseModel model, Response.Listener listener) {
                result.set(model);
            }
        };
        NetworkEngine.getEngine(RuntimeEnvironment.getApplication()).addToRequestQueue(request);
        TestUtil.waitUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void successReachesParseResponseWithTheData() throws Exception {
        DBaseModel model = (DBaseModel) send("{\"success\":true,\"code\":\"0\",\"data\":{\"a\":1}}");
        assertTrue(model.isSuccess());
        assertEquals(1, new JSONObject(model.getData()).getInt("a"));
    }

    @Test
    public void failureGivesTheServersMessage() throws Exception {
        VolleyError error = (VolleyError) send("{\"success\":false,\"code\":\"1\",\"data\":\"密码错误\"}");
        assertEquals("密码错误", error.getMessage());
    }

    @Test
    public void missingSuccessGivesTheMessageOrAPlainError() throws Exception {
        assertEquals("维护中", ((VolleyError) send("{\"message\":\"维护中\"}")).getMessage());
        assertEquals("未标识请求是否成功", ((VolleyError) send("{}")).getMessage());
        assertNull(((VolleyError) send("not json")).networkResponse);
    }
}
