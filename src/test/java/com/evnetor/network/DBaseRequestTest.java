/*
 * Runs DBaseRequest against a local JDK HttpServer on a free port. Each test sets the server's
 * reply body, status and delay through fields, and hits counts every request that arrives, retries
 * included. send queues an anonymous DBaseRequest through NetworkEngine; its parseResponse and its
 * error listener both store into one reference, so the result is either the DBaseModel or the
 * VolleyError. The last test uses the stub server instead, swaps three of its areas for one
 * malformed reply and puts them back in a finally block.
 */
package com.evnetor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.TestUtil;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;
import com.evnetor.network.model.DUser;
import com.evnetor.network.request.ChatNotificationRequest;
import com.evnetor.network.request.FriendSearchRequest;
import com.evnetor.network.request.LoginRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * DBaseRequest's envelope: success goes to parseResponse, failure and a missing flag to the error
 * listener, as does a reply that parseResponse cannot read; a slow reply is waited for and a failing
 * server is tried once more.
 */
@RunWith(RobolectricTestRunner.class)
public class DBaseRequestTest {
    private HttpServer server;
    /**
     * The handler reads reply, status and delay on each request, so a test sets them before
     * sending.
     */
    private String reply;
    private int status = 200;
    private long delay;
    /**
     * Atomic because the server's handler thread increments it while the test thread reads it.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The one context "/" catches every path, including /app.php.
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupted sleep is wrapped in
                // one.
                throw new IOException(e);
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, which differs for the
            // Chinese replies.
            ex.sendResponseHeaders(status, out.length);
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
        // The success listener is null because results come through parseResponse; the error
        // listener stores the VolleyError itself.
        DBaseRequest request = new DBaseRequest("http://127.0.0.1:" + server.getAddress().getPort(), "/app.php",
                null, error -> result.set(error)) {
            @Override
            protected void parseResponse(JSONObject response, DBaseModel model, Response.Listener listener) {
                result.set(model);
            }
        };
        NetworkEngine.getEngine(RuntimeEnvironment.getApplication()).addToRequestQueue(request);
        // Whichever callback fires first fills the reference, and that ends the wait.
        TestUtil.waitUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void successReachesParseResponseWithTheData() throws Exception {
        DBaseModel model = (DBaseModel) send("{\"success\":true,\"code\":\"0\",\"data\":{\"a\":1}}");
        assertTrue(model.isSuccess());
        // The data object comes back as a string from getData and is parsed again to read it.
        assertEquals(1, new JSONObject(model.getData()).getInt("a"));
    }

    @Test
    public void failureGivesTheServersMessage() throws Exception {
        // When success is false, the data string becomes the error's message.
        VolleyError error = (VolleyError) send("{\"success\":false,\"code\":\"1\",\"data\":\"密码错误\"}");
        assertEquals("密码错误", error.getMessage());
    }

    @Test
    public void missingSuccessGivesTheMessageOrAPlainError() throws Exception {
        // With no success flag, a message field becomes the error text, an empty object gets a
        // fixed text, and a body that is not JSON still reaches the error listener, with no
        // networkResponse.
        assertEquals("维护中", ((VolleyError) send("{\"message\":\"维护中\"}")).getMessage());
        assertEquals("未标识请求是否成功", ((VolleyError) send("{}")).getMessage());
        assertNull(((VolleyError) send("not json")).networkResponse);
    }

    @Test
    public void aSlowReplyIsWaitedForAndAServerThatKeepsFailingIsTriedTwice() throws Exception {
        delay = 3000; // longer than Volley's default timeout, within the request's own
        assertTrue(send("{\"success\":true,\"code\":\"0\",\"data\":{}}") instanceof DBaseModel);
        // Exactly one hit shows the slow reply was not retried; getAndSet also resets the count
        // for the second half.
        assertEquals(1, hits.getAndSet(0));
        delay = 0;
        status = 401;
        assertTrue(send("{}") instanceof VolleyError);
        // Two hits for one send: the 401 reply is answered by exactly one retry.
        assertEquals(2, hits.get());
    }

    /** Sends one of the app's requests to the stand-in server; returns "ok" or the error. */
    private static Object answer(BiFunction<Response.Listener, Response.ErrorListener, Request> make) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        // The success listener stores "ok" and the error listener stores the error itself, so the
        // return value tells the two apart.
        NetworkEngine.getEngine(RuntimeEnvironment.getApplication()).addToRequestQueue(make.apply(r -> result.set("ok"), result::set));
        TestUtil.waitUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void aReplyThatCannotBeReadReachesTheErrorListener() throws Exception {
        StubServer stub = StubServer.start();
        // The areas map is read by reflection and copied, so the finally block can restore the
        // original handlers for later tests.
        Map<String, StubServer.Area> areas = ReflectionHelpers.getField(stub, "areas"), saved = new HashMap<>(areas);
        // a login lacking all but uid and token, a chat page lacking "page", a user lacking "username"
        StubServer.Area bad = r -> new JSONObject("{uid:'9',token:'x',count:'1',perpage:10,start:0,list:{'1':{uid:'9'}}}");
        // The same malformed reply serves login, private-message and user-search requests.
        for (String mod : new String[] {"user", "user.pm", "user.search"}) stub.area(mod, bad);
        DUser user = new DUser();
        user.setId("1");
        user.setToken("t0");
        // A current user with token t0 exists beforehand, so the test can see whether the failed
        // login changed it.
        DUser.setCurrentUser(user);
        try {
            assertTrue(answer((ok, err) -> new LoginRequest("demo", "123456", ok, err)) instanceof ParseError);
            assertEquals("t0", DUser.getCurrentUser().getToken()); // not half overwritten
            // Each of the three requests must end in a ParseError rather than a success.
            assertTrue(answer((ok, err) -> new ChatNotificationRequest(null, "1", "10", null, ok, err)) instanceof ParseError);
            assertTrue(answer((ok, err) -> new FriendSearchRequest("1", "10", null, null, null, null, null, ok, err)) instanceof ParseError);
        } finally {
            areas.putAll(saved);
        }
    }

}
