/*
 * Runs the API client against a local HTTP server that records each request and answers with
 * either the request path or an error built from the path and query. Tests cover which origins are
 * accepted, how paths are mapped under /api with a bearer token, and how error statuses become
 * Failure exceptions. They also check that background work keeps the origin and token it was
 * submitted with.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeApiTest {
    private HttpServer server;
    private String origin;
    /** Each request as "METHOD path Authorization". */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before public void start() throws Exception {
        // Port 0 lets the system pick a free port, and origin is later built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            String path = exchange.getRequestURI().getPath();
            // "/api/status/" is 12 characters long, so /api/status/401 answers with status 401,
            // parsed from characters 12 to 15.
            int status = path.startsWith("/api/status/") ? Integer.parseInt(path.substring(12, 15)) : 200;
            String detail = exchange.getRequestURI().getQuery();
            // getQuery decodes the query, so ?Session%20expired becomes the detail "Session
            // expired". With no query, the detail is an empty array instead of a string.
            byte[] body = (status == 200 ? "{\"path\":\"" + path + "\"}" : "{\"detail\":" + (detail == null ? "[]" : "\"" + detail + "\"") + "}").getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void stop() { server.stop(0); }

    @Test public void originMustBeHttpsOrALocalHostWithoutAPath() {
        assertTrue(NativeApi.validOrigin("https://chat.example.org"));
        assertTrue(NativeApi.validOrigin("http://127.0.0.1:8080"));
        assertTrue(NativeApi.validOrigin("http://localhost:8080"));
        assertFalse(NativeApi.validOrigin("http://chat.example.org"));
        assertFalse(NativeApi.validOrigin("https://chat.example.org/"));
        assertFalse(NativeApi.validOrigin("https://chat.example.org/api"));
        assertFalse(NativeApi.validOrigin("https://chat.example.org?x=1"));
        assertFalse(NativeApi.validOrigin("https://user@chat.example.org"));
        assertFalse(NativeApi.validOrigin("not a url"));
    }

    @Test public void requestGoesUnderApiWithTheBearerToken() throws Exception {
        NativeApi api = new NativeApi(origin);
        assertEquals("/api/me", api.get("/me").getString("path"));
        api.token = "t1";
        api.request("/chat/4/messages", "POST", new JSONObject().put("message", "hi"));
        // With no token set, the header is absent and getFirst returns null, which is recorded as
        // the text null.
        assertEquals("GET /api/me null", seen.get(0));
        assertEquals("POST /api/chat/4/messages Bearer t1", seen.get(1));
    }

    @Test public void serverErrorBecomesAFailureWithItsDetail() {
        NativeApi api = new NativeApi(origin);
        NativeApi.Failure failure = assertThrows(NativeApi.Failure.class, () -> api.get("/status/401?Session%20expired"));
        assertEquals(401, failure.status);
        assertEquals("Session expired", failure.getMessage());
        // A 422 without a string detail falls back to a generic message about the form fields.
        assertEquals("Please check the form fields.", assertThrows(NativeApi.Failure.class, () -> api.get("/status/422")).getMessage());
    }

    @Test public void workKeepsTheOriginAndTokenOfItsSubmitter() throws Exception {
        NativeApi api = new NativeApi(origin);
        api.token = "old";
        Future<String[]> task = api.work.submit(() -> {
            // The pause gives the test time to change origin and token before the task sends its
            // request.
            Thread.sleep(200);
            return new String[] {api.get("/me").getString("path"), api.sessionToken()};
        });
        api.origin = "http://127.0.0.1:1";
        api.token = "new";
        assertEquals("old", task.get()[1]);
        // The task's request reached this server carrying the old token, so it used the origin and
        // token in force when it was submitted.
        assertEquals("GET /api/me Bearer old", seen.get(0));
        // Once the task is done, scope holds nothing on the test thread.
        assertNull(api.scope.get());
        api.pool.shutdown();
    }
}
