/*
 * Stand-in for the app's backend (not the real service): a small in-memory server for local runs
 * and tests. The app's API lives under origin + "/api", the update files at the origin root, and
 * the audio relay WebSocket at /api/calls/audio-relay on the same origin (NativeAudioRelay builds
 * its ws:// address from the origin), so HTTP and WebSocket must share one port.
 *
 * Design (the simplest that works): com.sun.net.httpserver cannot upgrade a connection and
 * Java-WebSocket's server cannot answer plain HTTP, so both run on internal free loopback ports and
 * a tiny TCP front on the public loopback port reads each connection's first request head and pipes
 * the connection, unchanged, to the WebSocket server when it asks for "Upgrade: websocket" and to
 * the HTTP server otherwise.
 *
 * Start: the README's "Stub backend" command. Port: first argument, else -Dstub.port, else 8787;
 * 0 takes any free port. Routes: Api.routes; more files add theirs with route/api from a static
 * method called in routes() below.
 */
package com.priletro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    public interface Handler { Object handle(Req r) throws Exception; }
    /** Ends a request with this status and {"detail": message}, the error shape NativeApi reads. */
    public static final class Err extends RuntimeException {
        public final int status;
        public Err(int status, String detail) { super(detail); this.status = status; }
    }
    /** A non-JSON answer (photo, file, APK, HTML page). */
    public static final class Raw {
        final String type; final byte[] data;
        public Raw(String type, byte[] data) { this.type = type; this.data = data; }
    }
    record Route(String method, String[] parts, Handler handler) {}

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final Pattern UPGRADE = Pattern.compile("(?im)^upgrade:\\s*websocket");
    public final State state = new State();
    private final List<Route> routes = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub"); t.setDaemon(true); return t; });
    private ServerSocket front;
    private HttpServer http;
    private Relay relay;

    private void routes() {
        Api.routes(this);
        Calls.routes(this);
    }

    public void route(String method, String path, Handler handler) { routes.add(new Route(method, path.split("/"), handler)); }
    /** Registers origin + "/api" + path; "{}" in a path matches one segment, read back with Req.param/id. */
    public void api(String method, String path, Handler handler) { route(method, "/api" + path, handler); }
    public int port() { return front.getLocalPort(); }
    public String origin() { return "http://127.0.0.1:" + port(); }

    public StubServer start(int port) throws Exception {
        routes();
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
        relay = new Relay(this);
        relay.start();
        relay.started.await(10, TimeUnit.SECONDS);
        front = new ServerSocket(port, 50, LOOPBACK);
        Thread accept = new Thread(this::accept, "stub-front");
        accept.start();
        return this;
    }

    public void stop() throws Exception {
        front.close();
        http.stop(0);
        relay.stop(1000);
        pool.shutdownNow();
    }

    private void accept() {
        while (!front.isClosed()) {
            try { Socket client = front.accept(); pool.execute(() -> pipe(client)); } catch (IOException e) { if (front.isClosed()) return; }
        }
    }

    /** Reads the first request head, then copies bytes both ways between the client and the chosen server. */
    private void pipe(Socket client) {
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b, run = 0; run < 4 && head.size() < 65536 && (b = in.read()) != -1; ) {
                head.write(b);
                run = b == '\r' || b == '\n' ? run + 1 : 0;
            }
            boolean ws = UPGRADE.matcher(head.toString(StandardCharsets.ISO_8859_1)).find();
            try (Socket server = new Socket(LOOPBACK, ws ? relay.getPort() : http.getAddress().getPort())) {
                client.setTcpNoDelay(true); server.setTcpNoDelay(true);
                server.getOutputStream().write(head.toByteArray());
                pool.execute(() -> copy(in, server));
                copy(server.getInputStream(), client);
            }
        } catch (IOException ignored) {}
    }

    private static void copy(InputStream in, Socket to) {
        try { in.transferTo(to.getOutputStream()); to.shutdownOutput(); } catch (IOException ignored) {}
    }

    private void serve(HttpExchange x) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            Object result;
            try {
                Req req = match(x, body);
                synchronized (state) { result = req.handler.handle(req); }
            } catch (Exception e) {
                // Err carries its status; a malformed body (JSON, number, base64) is a 422.
                status = e instanceof Err err ? err.status : e instanceof JSONException || e instanceof IllegalArgumentException ? 422 : 500;
                result = State.o("detail", e instanceof Err ? e.getMessage() : "Request failed: " + e);
            }
            if (result instanceof Raw raw) { type = raw.type; out = raw.data; }
            else out = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            x.getResponseBody().write(out);
        } finally {
            x.close();
        }
    }

    private Req match(HttpExchange x, byte[] body) {
        String[] parts = x.getRequestURI().getRawPath().split("/");
        boolean pathFound = false;
        for (Route route : routes) {
            if (route.parts.length != parts.length) continue;
            List<String> params = new ArrayList<>();
            int i = 0;
            for (; i < parts.length; i++) {
                if (route.parts[i].equals("{}")) params.add(URLDecoder.decode(parts[i], StandardCharsets.UTF_8));
                else if (!route.parts[i].equals(parts[i])) break;
            }
            if (i < parts.length) continue;
            pathFound = true;
            if (route.method.equals(x.getRequestMethod())) return new Req(this, x, route.handler, params, body);
        }
        throw pathFound ? new Err(405, "Method not allowed.") : new Err(404, "Not found.");
    }

    /** One request: path parameters, query, JSON body and the signed-in member. */
    public static final class Req {
        public final StubServer server; public final State state; public final HttpExchange exchange;
        final Handler handler; final List<String> params; final byte[] raw; final Map<String, String> query = new HashMap<>();
        Req(StubServer server, HttpExchange exchange, Handler handler, List<String> params, byte[] raw) {
            this.server = server; this.state = server.state; this.exchange = exchange; this.handler = handler; this.params = params; this.raw = raw;
            String q = exchange.getRequestURI().getRawQuery();
            for (String pair : q == null ? new String[0] : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        public String param(int i) { return params.get(i); }
        public long id(int i) {
            try { return Long.parseLong(params.get(i)); } catch (NumberFormatException e) { throw new Err(404, "Not found."); }
        }
        public String q(String key, String fallback) { return query.getOrDefault(key, fallback); }
        public int limit() { try { return Math.max(1, Integer.parseInt(q("limit", "100"))); } catch (NumberFormatException e) { return 100; } }
        public JSONObject body() throws JSONException { return raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8)); }
        public String token() {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        }
        public State.Session session() {
            State.Session s = state.sessions.get(token());
            if (s == null || !state.users.containsKey(s.user)) throw new Err(401, "Not authenticated.");
            return s;
        }
        /** The signed-in member; 401 without a live session. */
        public State.User me() { return state.users.get(session().user); }
        /** The member whose id is path parameter i, as the signed-in member may see them (404 if gone or blocked). */
        public State.User member(int i) { return state.visible(me().id, id(i)); }
        public String origin() { return "http://" + exchange.getRequestHeaders().getFirst("Host"); }
    }

    /**
     * /api/calls/audio-relay: the first text frame {"token","peer","call_id"} must name a live call
     * of this member with that peer; when both sides are in, both get {"type":"ready"} and binary
     * frames pass through unchanged. A close on one side closes the other.
     */
    static final class Relay extends WebSocketServer {
        final StubServer server; final CountDownLatch started = new CountDownLatch(1);
        final Map<String, Map<Long, WebSocket>> sides = new HashMap<>();
        Relay(StubServer server) { super(new InetSocketAddress(LOOPBACK, 0)); this.server = server; setReuseAddr(true); }

        @Override public void onStart() { started.countDown(); }
        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {}
        @Override public void onError(WebSocket conn, Exception e) {}
        @Override public void onMessage(WebSocket conn, String text) {
            if (text.equals("ping")) { conn.send("pong"); return; }
            if (conn.getAttachment() != null) return;
            synchronized (server.state) {
                State.Session session; State.Call call; long peer;
                try {
                    JSONObject auth = new JSONObject(text);
                    session = server.state.sessions.get(auth.optString("token"));
                    call = server.state.calls.get(auth.optString("call_id"));
                    peer = auth.optLong("peer");
                } catch (JSONException e) { conn.close(1008, "Bad auth frame"); return; }
                if (session == null || call == null || call.ended > 0 || peer == 0 || call.peerOf(session.user) != peer) { conn.close(1008, "Not allowed"); return; }
                conn.setAttachment(new Object[]{call.key, session.user});
                Map<Long, WebSocket> side = sides.computeIfAbsent(call.key, key -> new HashMap<>());
                WebSocket old = side.put(session.user, conn);
                if (old != null) old.close(1000, "Replaced");
                if (side.size() == 2) for (WebSocket w : side.values()) w.send("{\"type\":\"ready\"}");
            }
        }
        @Override public void onMessage(WebSocket conn, ByteBuffer frame) {
            WebSocket other = partner(conn);
            if (other != null && other.isOpen()) other.send(frame);
        }
        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Object[] a = conn.getAttachment();
            if (a == null) return;
            WebSocket other = partner(conn);
            synchronized (server.state) {
                Map<Long, WebSocket> side = sides.get((String) a[0]);
                if (side != null && side.remove((Long) a[1], conn) && side.isEmpty()) sides.remove((String) a[0]);
            }
            if (other != null) other.close(1000, "Peer left");
        }
        WebSocket partner(WebSocket conn) {
            Object[] a = conn.getAttachment();
            if (a == null) return null;
            synchronized (server.state) {
                Map<Long, WebSocket> side = sides.get((String) a[0]);
                if (side == null || side.get((Long) a[1]) != conn) return null;
                for (Map.Entry<Long, WebSocket> e : side.entrySet()) if (!e.getKey().equals(a[1])) return e.getValue();
            }
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8787"));
        StubServer server = new StubServer().start(port);
        System.out.println("Stub backend (stand-in for the app's backend) listening on " + server.origin());
        new CountDownLatch(1).await();
    }
}
