/*
 * Tests the app's call flows end to end. Each test first runs chatWithBen to open Ana's chat with
 * Ben in the app. Ben is then played by posting call requests and signals (SDP offers and answers,
 * ICE candidates, hangups) to the stub server and by polling his signal inbox. Assertions check
 * what the screen shows (the call screen, the banner, the mini window, the incoming prompt and the
 * history) and the state the server records for the call. Steps tied to timers, such as the
 * heartbeat and the relay fallback, advance the main looper's fake clock instead of waiting in
 * real time.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.net.URI;
import java.time.Duration;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Calls between Ana, on the app, and Ben, played by requests to the stub server. */
public class CallsTest extends AppHarness {
    /**
     * Only chatWithBen sets these fields, so each test calls it first; Ana is the member shown in
     * the app, and Ben acts only through requests.
     */
    NativeApi ana, ben;
    long anaId, benId;

    /** Ana and Ben have matched; Ana is logged in with Ben's chat open. */
    private void chatWithBen() throws Exception {
        ana = member("Ana", "Female");
        ben = member("Ben", "Male");
        anaId = id(ana); benId = id(ben);
        match(ana, ben);
        // The microphone, camera and own-calls permissions are granted before login, so starting
        // or answering a call does not stop at a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.MANAGE_OWN_CALLS);
        logIn("Ana");
        tap("Messages");
        tap("Ben");
        // The ☎ button belongs to Ben's chat screen, so it showing means the chat has finished
        // opening.
        until("Ben's chat", () -> find("☎") != null);
    }

    /** Waits for a signal of that type in Ben's inbox. */
    private JSONObject signal(String type) {
        // A one-element array lets the lambda given to until hand back the match, because a
        // captured local must be effectively final.
        JSONObject[] found = new JSONObject[1];
        until("a " + type + " for Ben", () -> {
            try {
                // The inbox is fetched again on every poll, and the loop overwrites found[0], so
                // when the type occurs more than once the last match in the array wins.
                JSONArray signals = ben.get("/calls/signals?after=0").getJSONArray("signals");
                for (int i = 0; i < signals.length(); i++) if (type.equals(signals.getJSONObject(i).optString("type"))) found[0] = signals.getJSONObject(i);
            } catch (Exception e) { throw new AssertionError(e); }
            return found[0] != null;
        });
        return found[0];
    }

    /** Ben's side of the call: an SDP offer or answer, with a video section for a video call. */
    private static JSONObject sdp(String type, boolean video) throws Exception {
        // A minimal SDP with one audio section, plus a second section with mid 1 for video; both
        // sections carry the same ICE credentials.
        String sdp = "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=ice-ufrag:benufrag\r\na=ice-pwd:benpassword\r\na=sendrecv\r\n"
                + (video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=ice-ufrag:benufrag\r\na=ice-pwd:benpassword\r\na=sendrecv\r\n" : "");
        return new JSONObject().put("type", type).put("sdp", sdp);
    }

    private static JSONObject candidate() throws Exception {
        // The candidate names mid "0" and line index 0, which is the audio section that every
        // sdp() result contains.
        return new JSONObject().put("type", "candidate").put("candidate", new JSONObject()
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50999 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0));
    }

    private void benSends(String key, JSONObject message) throws Exception { ben.request("/calls/" + key + "/signals", "POST", message); }

    /**
     * Reads the call's state as the server keeps it; the tests expect ringing, connecting, ended
     * or rejected.
     */
    private String serverState(String key) throws Exception { return ben.get("/calls/" + key).getString("state"); }

    /** Ben calls Ana through the server; returns the call's key. */
    private String benCalls(boolean video) throws Exception {
        // The server creates the call and returns its key first, because every signal, including
        // the offer, is posted under that key.
        String key = ben.request("/calls", "POST", new JSONObject().put("peer_id", anaId).put("mode", video ? "video" : "audio")).getString("call_id");
        benSends(key, sdp("offer", video));
        return key;
    }

    /** Ben answers Ana's call and sends his candidate; waits until the call screen shows the timer. */
    private String benAnswers(boolean video) throws Exception {
        // Ana's app posts the offer when she starts the call, and Ben answers under the call_id
        // that the offer carries.
        JSONObject offer = signal("offer");
        String key = offer.getString("call_id");
        benSends(key, sdp("answer", video));
        // The candidate gives ICE a pair to check; without one the call does not connect directly,
        // as the relay test shows.
        benSends(key, candidate());
        untilTimer();
        return key;
    }

    /**
     * The pattern wants Ben's name followed directly by an mm:ss text among the '|'-joined texts,
     * such as "|Ben|00:03|".
     */
    private void untilTimer() { until("the call timer", () -> texts().matches(".*\\|Ben\\|\\d\\d:\\d\\d\\|.*")); }

    /**
     * Goes through the back dispatcher the way the system back gesture does, then lets the
     * resulting screen change settle.
     */
    private void back() { activity.getOnBackPressedDispatcher().onBackPressed(); settle(); }

    @Test
    public void audioCallFromTheChatRingsIsAnsweredAndEndsFromTheApp() throws Exception {
        chatWithBen();
        tap("☎");
        assertTrue(texts(), texts().contains("|Ben|Calling…|Mute|Speaker|End|"));
        JSONObject offer = signal("offer");
        assertEquals("audio", offer.getString("mode"));
        // The offer has arrived but Ben has not answered yet, so the server still has the call
        // ringing.
        assertEquals("ringing", serverState(offer.getString("call_id")));
        String key = benAnswers(false);
        // The timer already shows in the app at this point, yet after Ben's answer the server's
        // state reads connecting.
        assertEquals("connecting", serverState(key));

        tap("End");
        // Tapping End must put a hangup into Ben's inbox, after which the server marks the call
        // ended.
        signal("hangup");
        assertEquals("ended", serverState(key));
        until("the call screen to close", () -> find("Mute") == null);
        // activity.calls.call is null whenever no call is active.
        assertNull(activity.calls.call);
    }

    @Test
    public void muteSpeakerMinimizeAndRestoreDuringAnAudioCall() throws Exception {
        chatWithBen();
        tap("☎");
        benAnswers(false);
        // The call is held before the toggles, so each check below reads the tracks of the same
        // call object.
        NativeCalls.State call = activity.calls.call;

        tap("Mute");
        assertNotNull(find("Unmute"));
        // Mute has to disable the microphone track itself, not only relabel the button.
        assertFalse(call.mic.enabled());
        tap("Unmute");
        assertTrue(call.mic.enabled());

        tap("Speaker");
        assertNotNull(find("Earpiece"));
        assertTrue(activity.calls.speakerEnabled);

        // Back minimises the call to a banner instead of ending it; the expected banner reads, for
        // example, "Audio call · Ben · 00:12|Return|End|".
        back();
        until("the call banner", () -> texts().matches(".*Audio call · Ben · \\d\\d:\\d\\d\\|Return\\|End\\|.*"));
        assertNull(find("Mute"));
        tap("Return");
        assertNotNull(find("Mute"));
        assertNull(find("Return"));
    }

    @Test
    public void videoCallWithCameraAndMiniWindowEndsFromBensSide() throws Exception {
        chatWithBen();
        // The video call button is found by its content description, since tap only matches texts.
        tapDescribed("Video call");
        JSONObject offer = signal("offer");
        assertEquals("video", offer.getString("mode"));
        // A video call's offer has to include a video section.
        assertTrue(offer.getString("sdp").contains("m=video"));
        String key = benAnswers(true);
        NativeCalls.State call = activity.calls.call;
        // Both the remote and the local video views must be on screen once the call connects.
        assertTrue(call.remote.isShown());
        assertTrue(call.local.isShown());

        tap("Camera off");
        assertNotNull(find("Camera on"));
        assertFalse(call.camera.enabled());
        tap("Camera on");
        assertTrue(call.camera.enabled());

        back();
        // For a video call, back shows a mini window whose texts read, for example, "|Ben ·
        // 00:07|End|↗|"; tapping ↗ brings back the full call screen.
        until("the mini window", () -> texts().matches(".*\\|Ben · \\d\\d:\\d\\d\\|End\\|↗\\|.*"));
        assertNull(find("Mute"));
        tap("↗");
        assertNotNull(find("Mute"));

        // A hangup from Ben ends the call in the app with the toast "Call ended." (with a full
        // stop).
        benSends(key, new JSONObject().put("type", "hangup"));
        until("the call to end", () -> find("Mute") == null);
        assertEquals("Call ended.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.calls.call);
    }

    @Test
    public void incomingCallIsAnsweredThenTheHeartbeatEndsItOn404() throws Exception {
        chatWithBen();
        String key = benCalls(false);
        until("the incoming call", () -> texts().contains("|Ben|Incoming audio call|Decline|Answer|"));
        // While a call is ringing, back is refused with a toast and the prompt stays open.
        back();
        assertEquals("Answer or decline the incoming call.", ShadowToast.getTextOfLatestToast());

        tap("Answer");
        // Answering posts an answer signal to Ben, and the server's state moves to connecting.
        signal("answer");
        assertEquals("connecting", serverState(key));
        benSends(key, candidate());
        untilTimer();

        // The server no longer knows the call: the next heartbeat gets 404.
        synchronized (server.state) { server.state.calls.remove(key); }
        // Eleven seconds of fake main-looper time let at least one heartbeat run. The 404 it gets
        // ends the call with "Call ended", which has no full stop, unlike the hangup case.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        until("the call to end", () -> find("Mute") == null);
        assertEquals("Call ended", ShadowToast.getTextOfLatestToast());
        assertNull(activity.calls.call);
    }

    @Test
    public void incomingCallIsDeclined() throws Exception {
        chatWithBen();
        String key = benCalls(true);
        until("the incoming call", () -> texts().contains("|Ben|Incoming video call|Decline|Answer|"));
        tap("Decline");
        signal("decline");
        // Declining a video call that Ben started posts a decline, and the server records the call
        // as rejected.
        assertEquals("rejected", serverState(key));
        assertNull(find("Answer"));
        assertNull(activity.calls.call);
    }

    @Test
    public void answeredCallWithoutDirectMediaMovesToTheRelay() throws Exception {
        chatWithBen();
        String key = benCalls(false);
        tap("Answer");
        signal("answer");
        // No candidate from Ben: ICE stays in CHECKING, and after 15 s the relay takes over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // The relay signal that reaches Ben carries the reason "fallback".
        assertEquals("fallback", signal("relay").getString("reason"));
        // Ben joins the relay over a WebSocket at the server's origin, with the leading http
        // swapped for ws. His first message identifies him by token and names Ana as the peer
        // along with the call key.
        WebSocketClient relay = new WebSocketClient(new URI(server.origin().replaceFirst("^http", "ws") + "/api/calls/audio-relay")) {
            @Override public void onOpen(ServerHandshake handshake) { send(MainActivity.obj("token", ben.token, "peer", anaId, "call_id", key).toString()); }
            @Override public void onMessage(String message) {}
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception e) {}
        };
        // connectBlocking waits for the handshake and returns false if the connection fails.
        assertTrue(relay.connectBlocking());
        try {
            until("the relay to connect", () -> activity.calls.call.relaying);
            untilTimer();
        } finally {
            // The socket is closed in finally so it does not outlive a failed wait.
            relay.closeBlocking();
        }
    }

    @Test
    public void callHistoryShowsTheCallsAndAnEntryCanBeDeleted() throws Exception {
        chatWithBen();
        String key = benCalls(false);
        until("the incoming call", () -> find("Answer") != null);
        tap("Decline");
        signal("decline");
        // ‹ leaves the chat for the conversation list.
        tap("‹");
        tap("Profile");
        tap("Call history");
        // The history row for Ben gives direction, mode and outcome, and a newline follows them
        // within the same text.
        until("the history", () -> texts().contains("|Call history|Ben|incoming · audio · rejected\n"));
        tap("‹ My profile");
        tap("Messages");
        tap("Ben");
        until("the call entry in the chat", () -> find("☎ Voice call · Declined") != null);

        View entry = find("☎ Voice call · Declined");
        while (!entry.isLongClickable()) entry = (View) entry.getParent();
        entry.performLongClick();
        settle();
        answer("Delete for me");
        answer("Delete");
        until("the entry to go", () -> find("☎ Voice call · Declined") == null);
        // Delete for me empties only Ana's call history; Ben still has his one call.
        assertEquals(0, ana.get("/calls/history?limit=100").getJSONArray("calls").length());
        assertEquals(1, ben.get("/calls/history?limit=100").getJSONArray("calls").length());
    }

    /** Taps the shown view with that content description. */
    private void tapDescribed(String description) {
        // The search starts at the activity's decor view, so views inside a dialog are not
        // searched.
        View view = described(activity.getWindow().getDecorView(), description);
        assertNotNull(description, view);
        view.performClick();
        settle();
    }

    private static View described(View view, String description) {
        if (!view.isShown()) return null;
        // String.valueOf turns a missing content description into the text "null" instead of
        // throwing.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        // The search is depth first with children in order, and the first hit wins; hidden
        // subtrees are cut off by the isShown check.
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) { View found = described(group.getChildAt(i), description); if (found != null) return found; }
        return null;
    }
}
