/*
 * Stand-in for the app's backend (not the real service): the call signalling that NativeCalls and
 * CallAlerts use, kept in memory. A call is made by POST /calls and lives in State.calls; the
 * history, the heartbeat (Api) and the audio relay (StubServer.Relay) read the same calls.
 *
 * Each member has an inbox of signals, read by GET /calls/signals?after=cursor; a poll drops what
 * the cursor acknowledges. A signal a member posts for a call goes to the other member's inbox with
 * id, call_id, from and at added; it moves the call: the first offer rings it (and is kept for
 * GET /calls/{key} while it rings), the answer makes it "connecting", decline, busy and hangup end
 * it ("rejected", "missed" or "ended"), and the undelivered signals of an ended call are dropped.
 * The server itself ends a call that rang 45 s unanswered ("missed", a "cancel" to both sides) or
 * whose heartbeat stopped for 40 s ("ended", a "hangup" to both). POST /calls/{key}/relay tells
 * the other side to move to the relay too. Probe signals (POST /calls/probe/{peer}) only pass
 * through the inbox and are dropped after 30 s.
 */
package com.priletro.stub;

import static com.priletro.stub.State.*;

import com.priletro.stub.StubServer.Err;
import com.priletro.stub.StubServer.Req;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

final class Calls {
    static final long RING = 45_000, SILENT = 40_000, PROBE = 30_000;

    final State S;
    final Map<Long, List<JSONObject>> inbox = new HashMap<>();
    final Map<String, JSONObject> offers = new HashMap<>();
    final Set<String> relayed = new HashSet<>();
    long seq;

    Calls(State state) { S = state; }

    static void routes(StubServer s) {
        Calls c = new Calls(s.state);
        s.api("POST", "/calls", c::create);
        s.api("GET", "/calls/signals", c::poll);
        s.api("POST", "/calls/probe/{}", c::probe);
        s.api("GET", "/calls/{}", c::get);
        s.api("GET", "/calls/{}/ice", c::ice);
        s.api("POST", "/calls/{}/signals", c::signal);
        s.api("POST", "/calls/{}/relay", c::relay);
    }

    Object create(Req r) throws Exception {
        User me = r.me();
        JSONObject body = r.body();
        User peer = S.visible(me.id, body.getLong("peer_id"));
        expire();
        if (live(me.id) != null) throw new Err(409, "You are already in a call.");
        if (live(peer.id) != null) throw new Err(409, peer.name() + " is in another call.");
        Call call = new Call(S.token(), me.id, peer.id);
        call.mode = "video".equals(body.optString("mode")) ? "video" : "audio";
        S.calls.put(call.key, call);
        return S.callJson(call, me.id);
    }

    Object get(Req r) throws Exception {
        User me = r.me();
        expire();
        Call call = mine(r, me);
        JSONObject json = S.callJson(call, me.id);
        JSONObject offer = offers.get(call.key);
        if (offer != null && call.callee == me.id && call.state.equals("ringing")) set(json, "offer", offer);
        return json;
    }

    Object ice(Req r) throws Exception {
        User me = r.me();
        expire();
        Call call = open(r, me);
        // STUN on this stub's own host; nothing answers it, and the WebRTC stand-in does not use it.
        String host = r.exchange.getRequestHeaders().getFirst("Host");
        return o("ice_servers", new JSONArray().put(o("urls", new JSONArray().put("stun:" + host))), "call_id", call.key);
    }

    Object signal(Req r) throws Exception {
        User me = r.me();
        expire();
        Call call = open(r, me);
        JSONObject message = r.body();
        String type = message.getString("type");
        boolean caller = call.caller == me.id, restart = message.optBoolean("restart"), ringing = call.state.equals("ringing");
        switch (type) {
            case "offer":
                if (!restart && (!caller || !ringing || offers.containsKey(call.key))) throw new Err(409, "The call has already been offered.");
                if (!restart) set(message, "mode", call.mode, "full_name", me.name());
                break;
            case "answer":
                if (!restart) {
                    if (caller || !ringing) throw new Err(409, "The call is not ringing.");
                    call.state = "connecting";
                    call.connected = now();
                }
                break;
            case "candidate":
                break;
            case "decline": case "busy": case "hangup":
                end(call, ringing ? (caller || type.equals("busy") ? "missed" : "rejected") : "ended");
                break;
            default:
                throw new Err(422, "Unknown signal type.");
        }
        JSONObject delivered = deliver(call.peerOf(me.id), call, me.id, message);
        if (type.equals("offer") && !restart) offers.put(call.key, delivered);
        return o("ok", true);
    }

    Object relay(Req r) throws Exception {
        User me = r.me();
        expire();
        Call call = open(r, me);
        if (relayed.add(call.key)) deliver(call.peerOf(me.id), call, me.id, o("type", "relay", "reason", r.body().optString("reason")));
        return o("ok", true);
    }

    Object probe(Req r) throws Exception {
        User me = r.me();
        User peer = S.visible(me.id, r.id(0));
        JSONObject message = r.body();
        if (message.optString("probe").isEmpty()) throw new Err(422, "Missing probe id.");
        set(message, "id", ++seq, "from", me.id, "at", now());
        box(peer.id).add(message);
        return o("ok", true);
    }

    Object poll(Req r) throws Exception {
        User me = r.me();
        expire();
        long after;
        try { after = Long.parseLong(r.q("after", "0")); } catch (NumberFormatException e) { throw new Err(422, "Bad cursor."); }
        // A cursor from before this server started counts from the beginning.
        if (after > seq) after = 0;
        long acknowledged = after, now = now();
        List<JSONObject> box = box(me.id);
        box.removeIf(m -> m.optLong("id") <= acknowledged || m.has("probe") && now - m.optLong("at") > PROBE);
        JSONArray signals = new JSONArray();
        long cursor = after;
        for (JSONObject m : box) { signals.put(m); cursor = Math.max(cursor, m.optLong("id")); }
        return o("signals", signals, "cursor", cursor);
    }

    /** Ends calls that rang unanswered too long, or whose heartbeat went quiet. */
    void expire() throws Exception {
        long now = now();
        for (Call call : S.calls.values()) {
            if (call.ended > 0) continue;
            boolean ringing = call.state.equals("ringing");
            if (ringing ? now - call.created > RING : now - Math.max(call.beat, call.connected) > SILENT) {
                end(call, ringing ? "missed" : "ended");
                JSONObject notice = o("type", ringing ? "cancel" : "hangup");
                deliver(call.caller, call, call.callee, notice);
                deliver(call.callee, call, call.caller, notice);
            }
        }
    }

    void end(Call call, String state) {
        call.state = state;
        call.ended = now();
        offers.remove(call.key);
        for (List<JSONObject> box : inbox.values()) box.removeIf(m -> call.key.equals(m.optString("call_id")));
    }

    JSONObject deliver(long to, Call call, long from, JSONObject message) throws Exception {
        JSONObject m = set(new JSONObject(message.toString()), "id", ++seq, "call_id", call.key, "from", from, "at", now());
        box(to).add(m);
        return m;
    }

    List<JSONObject> box(long user) { return inbox.computeIfAbsent(user, u -> new ArrayList<>()); }

    Call live(long user) {
        for (Call call : S.calls.values()) if (call.ended == 0 && call.peerOf(user) > 0) return call;
        return null;
    }

    Call mine(Req r, User me) {
        Call call = S.calls.get(r.param(0));
        if (call == null || call.peerOf(me.id) == 0) throw new Err(404, "Call not found.");
        return call;
    }

    Call open(Req r, User me) {
        Call call = mine(r, me);
        if (call.ended > 0) throw new Err(409, "Call ended.");
        return call;
    }
}
